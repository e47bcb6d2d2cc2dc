package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.server.auditor.ssh.client.billing.SubscriptionBillingManager;

/**
 * State shared by the main screen and its drawer header: a counter bumped each time the drawer
 * closes or the content is switched from outside, and the billing manager the header's purchase
 * buttons use.
 */
public class NavHeaderViewModel extends ViewModel {

    private final MutableLiveData<Integer> drawerCounter = new MutableLiveData<>();
    private final MutableLiveData<SubscriptionBillingManager> billingManager = new MutableLiveData<>();

    public MutableLiveData<Integer> getDrawerCounter() {
        return drawerCounter;
    }

    public MutableLiveData<SubscriptionBillingManager> getBillingManagerLiveData() {
        return billingManager;
    }
}
