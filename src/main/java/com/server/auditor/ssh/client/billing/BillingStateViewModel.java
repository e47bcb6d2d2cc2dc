package com.server.auditor.ssh.client.billing;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.n;

public class BillingStateViewModel extends ViewModel {

    private n<Boolean> state;

    public BillingStateViewModel() {
        state = new n<>();
        // Starts false. sendSubscriptionUpdate sets it true when a purchase waits for login.
        state.b(false);
    }

    public n<Boolean> getState() {
        return state;
    }
}
