// Stand-in for the Amazon Appstore IAP SDK (not served by any registry): there is no Appstore here.
package com.amazon.device.iap;

public final class PurchasingService {

    private PurchasingService() {
    }

    /**
     * No Appstore is reachable, so no purchase update (and hence no receipt) is ever delivered.
     */
    public static void getPurchaseUpdates(boolean reset) {
    }
}
