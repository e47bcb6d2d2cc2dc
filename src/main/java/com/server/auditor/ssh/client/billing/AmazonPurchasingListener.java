/*
 * Receives Amazon in-app purchasing callbacks and copies their results into SharedPreferences and
 * the rest of the app: prices are cached per SKU, the subscription receipt id and SKU are saved,
 * and the Amazon user id is stored. A successful subscription purchase goes to the subscription
 * service when the user is logged in, then the thanks screen opens. A purchase-updates result
 * posts a TokenUpdateEvent on the bus, which SubscriptionBillingManager listens for. receiptId2
 * and sku2 are shared state written by both purchase callbacks. Each callback acts only on the
 * request statuses it names and ignores the rest.
 */
package com.server.auditor.ssh.client.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.updater.ThanksForSubscribing;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.util.Map;

public class AmazonPurchasingListener implements PurchasingListener {

    private Context context;

    /**
     * Returns the last receipt id held by this listener, or null until a purchase or
     * purchase-updates callback sets it.
     */
    public String getReceiptId2() {
        return receiptId2;

    }

    /**
     * Overwritten by onPurchaseResponse and onPurchaseUpdatesResponse, so the value is whichever
     * callback ran last.
     */
    private String receiptId2;
    private String sku2;
    /**
     * Millisecond baseline for the time-to-purchase figure; nothing in this class assigns it.
     */
    private long startTime;

    private SharedPreferences preferences;


    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:

                // The map is keyed by SKU, so a SKU "monthly" is stored under
                // "key_price_for_monthly" as the store's formatted price string.
                final Map<String, Product> productData = response.getProductData();
                SharedPreferences.Editor editor = preferences.edit();
                for (final String key : productData.keySet()) {
                    final Product product = productData.get(key);
                    editor.putString("key_price_for_" + key, product.getPrice());
                }
                // One apply after the loop writes every price in a single batch.
                editor.apply();
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        switch (purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                // Only subscription receipts are handled; other product types leave state
                // unchanged.
                switch (receipt.getProductType()) {
                    case SUBSCRIPTION:

                        receiptId2 = purchaseResponse.getReceipt().getReceiptId();
                        sku2 = purchaseResponse.getReceipt().getSku();
                        String sku = purchaseResponse.getReceipt().getSku();

                        // Two separate preference writes, using the same keys
                        // SubscriptionBillingManager writes before sending the user to
                        // registration.
                        preferences.edit().putString("sa_pro_purchase_tooken", receiptId2).apply();
                        preferences.edit().putString("sa_pro_subscription_sku", sku).apply();

                        if (AppSettings.getInstance().isLoggedIn()) {
                            // Integer division truncates: with startTime 10000 and now 75500, the
                            // result is 65 seconds.
                            int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                            timber.log.Timber.v("purchasingTime");
                            timber.log.Timber.d("Seconds before purchase: " + seconds);
                            AppComponent.getInstance()
                                    .getSubscriptionService()
                                    .updateSubscription(context, receiptId2, sku2, seconds);
                        }

                        // The thanks screen opens whether or not the subscription was sent to the
                        // server.
                        ThanksForSubscribing.start(context);
                        break;
                }

                break;
            case ALREADY_PURCHASED:
                // Assigns the field to itself, so the id stored next is whatever an earlier
                // callback left, possibly null; the SKU saved is a fixed annual string, not one
                // read from a receipt.
                receiptId2 = getReceiptId2();

                preferences.edit().putString("sa_pro_purchase_tooken", receiptId2).apply();
                preferences.edit().putString("sa_pro_subscription_sku", "termius_annual_59.88").apply();

                // Opens the login screen in registration mode.
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setAction("sa_action_registration");

                context.startActivity(intent);

                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
                // Handling stops at the first subscription receipt; receipts of other types are
                // skipped.
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    switch (receipt.getProductType()) {
                        case SUBSCRIPTION:
                            // A receipt with no cancel date is treated as active.
                            if (receipt.getCancelDate() == null) {
                                receiptId2 = receipt.getReceiptId();
                                sku2 = receipt.getSku();

                                // SubscriptionBillingManager.onAmazonTokenUpdate receives this and
                                // refreshes the subscription when the token is non-empty.
                                BusProvider.getInstance().post(new TokenUpdateEvent(receiptId2));

                                return;
                            }
                            // A cancelled first subscription receipt also ends handling, so no
                            // further pages are requested.
                            return;
                        default:
                            break;
                    }
                }

                // The next page is requested only when this page held no subscription receipt;
                // false continues from where the last request ended instead of starting over.
                if (purchaseUpdatesResponse.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }

                break;
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final String userId = userDataResponse.getUserData().getUserId();
                // Stores the Amazon user id for later reads elsewhere.
                preferences.edit().putString("current_amazon_user_id", userId).apply();

                break;
        }
    }

    /**
     * A non-static inner class, so each event keeps a reference to the listener that created it.
     */
    public class TokenUpdateEvent {
        public String getToken() {
            return token;
        }

        private String token;

        public TokenUpdateEvent(String token) {
            this.token = token;
        }
    }
}
