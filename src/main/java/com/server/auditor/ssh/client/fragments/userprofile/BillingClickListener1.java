/*
 * Click listener that holds a SubscriptionBillingManager instead of a fragment, and passes it with
 * the clicked view to a static UserInfoFragment handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

import com.server.auditor.ssh.client.billing.SubscriptionBillingManager;

public final class BillingClickListener1 implements View.OnClickListener {
    /**
     * This is the only state, and it is final, so every click uses the manager given at
     * construction.
     */
    private final SubscriptionBillingManager billingManager;

    public BillingClickListener1(SubscriptionBillingManager subscriptionBillingManager) {
        this.billingManager = subscriptionBillingManager;
    }

    @Override
    public final void onClick(View view) {
        UserInfoFragment.onBillingClickListener1Clicked(this.billingManager, view);
    }
}
