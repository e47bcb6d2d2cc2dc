/*
 * Holds a lifecycle-scoped boolean, false at creation; SubscriptionBillingManager sets it true
 * when a purchase must wait for login.
 */
package com.server.auditor.ssh.client.billing;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;

public class BillingStateViewModel extends ViewModel {

    private MutableLiveData<Boolean> state;

    public BillingStateViewModel() {
        state = new MutableLiveData<>();
        state.setValue(false);
    }

    public MutableLiveData<Boolean> getState() {
        return state;
    }
}
