/*
 * Store-neutral billing contract that SubscriptionBillingManager drives: readiness checks,
 * purchase, restore, and reads of the held token, SKU and prices.
 */
package com.server.auditor.ssh.client.billing;

import android.content.Intent;

public interface BillingService {

    void addListener(BillingListener listener);

    void purchase(String sku);

    /**
     * SubscriptionBillingManager forwards activity results here and ignores the returned flag.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    String getPriceText(String sku);

    BillingPrice getBillingPrice(String toString);

    boolean isReady();

    void restore();

    String getToken();

    String getSku();

    boolean isStoreAvailable();

    boolean hasActiveSubscription();
}
