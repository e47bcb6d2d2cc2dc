/*
 * Lifecycle observer that casts each new value to SubscriptionBillingManager and passes it, with
 * the captured fragment, to a static UserInfoFragment handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.Observer;

import com.server.auditor.ssh.client.billing.SubscriptionBillingManager;

public final class BillingObserver implements Observer {
    private final UserInfoFragment fragment;

    public BillingObserver(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        // A value of any other type throws ClassCastException here, while null passes through the
        // cast unchanged.
        UserInfoFragment.onBillingChanged(this.fragment, (SubscriptionBillingManager) obj);
    }
}
