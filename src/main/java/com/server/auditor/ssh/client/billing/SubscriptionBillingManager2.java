/*
 * Wraps the anjlab BillingProcessor to sell and track Play subscriptions for a monthly and a
 * yearly plan. restore() initializes the processor, and onBillingInitialized then loads owned
 * purchases and notifies the single listener. Only after that do purchase, the price lookups and
 * the token and SKU queries return real data. subscriptionSku holds the plan last requested
 * through purchase, and it is what gets saved when a purchase or an already-owned error arrives. A
 * successful purchase stores the token and SKU in preferences, reports them to the subscription
 * service when the user is logged in, and sets BillingStateViewModel to true.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.updater.ThanksForSubscribing;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.util.List;

public class SubscriptionBillingManager2 implements com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler, BillingService {

    private com.anjlab.android.iab.v3.BillingProcessor iabHelper;
    private Activity activity;
    private BillingListener callback;
    /**
     * Set when the object is built, so the purchase time sent later counts seconds since
     * construction, not since the purchase dialog opened.
     */
    private Long purchaseStartTime = System.currentTimeMillis();

    /**
     * Starts as the annual SKU; purchase() overwrites it with the SKU of the chosen plan.
     */
    private String subscriptionSku = "annual_v4_59.88";

    /**
     * Billing is not initialized here; restore() must be called before purchase or the price
     * methods return useful results.
     */
    SubscriptionBillingManager2(Activity activity) {

        iabHelper = new com.anjlab.android.iab.v3.BillingProcessor(activity,
                "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        this.activity = activity;
    }

    // Called when a product has been purchased.
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        SharedPreferences sharedPref = AppComponent.getInstance().getPreferences();

        // Token and SKU are written before any server call, so they are kept even when the user is
        // signed out.
        sharedPref
                .edit()
                .putString("sa_pro_purchase_tooken", details.purchaseInfo.purchaseData.purchaseToken)
                .putString("sa_pro_subscription_sku", subscriptionSku)
                .apply();

        if (AppSettings.getInstance().isLoggedIn()) {
            // Example: an object constructed at t=0 and a purchase completing at t=45,500 ms gives
            // 45500/1000 = 45 seconds, with the fraction dropped.
            int purchaseTime = (int) ((Long.valueOf(System.currentTimeMillis()) - purchaseStartTime) / 1000);

            AppComponent
                    .getInstance()
                    .getSubscriptionService()
                    .updateSubscription(activity, details.purchaseInfo.purchaseData.purchaseToken, subscriptionSku, purchaseTime);
        }

        // The shared view model state is only updated when the activity is a FragmentActivity;
        // other activities only get the thank-you screen.
        if (activity instanceof FragmentActivity) {
            ViewModelProviders
                    .of(((FragmentActivity) activity))
                    .get(BillingStateViewModel.class)
                    .getState()
                    .setValue(true);
        }

        ThanksForSubscribing.start(activity);
        if (null != callback) callback.onFailure();

    }

    // Called when the purchase history has been restored.
    @Override
    public void onPurchaseHistoryRestored() {
        timber.log.Timber.d("onPurchaseHistoryRestored");
    }

    // Called on a billing error.
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Play Billing response code: item already owned
        if (errorCode == 7) {
            // At this moment it means that purchase is not restored
            String token = getToken();

            // With no owned token, nothing is stored, no event is posted and no screen opens.
            if (TextUtils.isEmpty(token)) return;

            if (null != callback) callback.onFailure();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            sharedPref.edit().putString("sa_pro_purchase_tooken", token).apply();
            sharedPref.edit().putString("sa_pro_subscription_sku", subscriptionSku).apply();

            // Opens the login screen in registration mode after storing the token, and posts
            // SubscriptionNotRestoredEvent with the code in its message, for example "Error code
            // 7".
            Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
            intent.setAction("sa_action_registration");
            BusProvider.getInstance().post(new SubscriptionNotRestoredEvent("Error code " + errorCode));
            activity.startActivity(intent);
        }
    }


    // Called once billing has been initialized.
    @Override
    public void onBillingInitialized() {
        // Owned purchases are fetched before the listener hears of the state change, so getToken
        // and getSku called from the callback see them.
        iabHelper.loadOwnedPurchasesFromGoogle();
        if (null != callback) callback.onStateChanged();
    }

    @Override
    public void purchase(String action) {
        // Calls made before initialization are dropped without notice.
        if (!iabHelper.isInitialized()) return;

        // Any action other than "monthly" or "yearly" changes nothing; the SKU is stored before
        // the flow starts so that onProductPurchased saves the plan the user picked.
        switch (action) {
            case "monthly":
                subscriptionSku = "monthly_v4_6.99";
                // Passes the currently owned subscriptions so the Play flow can replace an
                // existing plan with the new one.
                iabHelper.updateSubscription(activity, iabHelper.listOwnedSubscriptions(), subscriptionSku);
                break;
            case  "yearly":
                subscriptionSku = "annual_v4_59.88";
                iabHelper.updateSubscription(activity, iabHelper.listOwnedSubscriptions(), subscriptionSku);
        }
    }

    @Override
    public String getPriceText(String action) {
        SkuDetails skuDetails = null;
        switch (action) {
            case "monthly":
                skuDetails = iabHelper.getSubscriptionListingDetails("monthly_v4_6.99");
                break;
            case "yearly":
                skuDetails = iabHelper.getSubscriptionListingDetails("annual_v4_59.88");
        }
        // Returns an empty string for an unknown action or when the listing details are not yet
        // available.
        return skuDetails != null ? skuDetails.priceText : "";
    }

    @Override
    public BillingPrice getBillingPrice(String action) {
        SkuDetails skuDetails = null;
        switch (action) {
            case "monthly":
                skuDetails = iabHelper.getSubscriptionListingDetails("monthly_v4_6.99");
                break;
            case "yearly":
                skuDetails = iabHelper.getSubscriptionListingDetails("annual_v4_59.88");
        }
        // Falls back to USD 59.88 with empty text whenever details are missing, including for the
        // monthly action.
        return skuDetails != null ? new BillingPrice(skuDetails.currency, skuDetails.priceValue, skuDetails.priceText) :
                new BillingPrice("USD", 59.88f, "");
    }

    @Override
    public boolean isReady() {
        // Ready requires both initialization and Play support for subscription updates, which
        // purchase relies on.
        return iabHelper.isInitialized() && iabHelper.isSubscriptionUpdateSupported();
    }

    @Override
    public boolean isStoreAvailable() {
        return com.anjlab.android.iab.v3.BillingProcessor.isIabServiceAvailable(activity);
    }

    @Override
    public void addListener(BillingListener callback) {
        this.callback = callback;
    }

    @Override
    public void restore() {
        iabHelper.initialize();
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for results the processor does not consume, leaving them to the activity.
        return !(iabHelper == null) && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getToken() {
        // Returns the token of the first owned subscription that has complete purchase data, or ""
        // when none does; onBillingError treats "" as having no owned purchase.
        for (String sku : iabHelper.listOwnedSubscriptions()) {
            TransactionDetails transaction = iabHelper.getSubscriptionTransactionDetails(sku);
            if (transaction != null && transaction.purchaseInfo != null
                    && transaction.purchaseInfo.purchaseData != null) {
                return transaction.purchaseInfo.purchaseData.purchaseToken;
            }
        }
        return "";
    }

    @Override
    public String getSku() {
        List<String> skus = iabHelper.listOwnedSubscriptions();

        TransactionDetails transaction;

        // With several owned subscriptions only the annual one is consulted, and if it is absent
        // or lacks data the method falls back to subscriptionSku. Example: owned [monthly, annual]
        // returns the annual product ID, while owned [monthly] alone goes through the loop and
        // returns the monthly one.
        if (skus.size() > 1) {
            if (skus.contains("annual_v4_59.88")) {
                transaction = iabHelper.getSubscriptionTransactionDetails("annual_v4_59.88");
                if (transaction != null && transaction.purchaseInfo != null
                        && transaction.purchaseInfo.purchaseData != null) {
                    return transaction.purchaseInfo.purchaseData.productId;
                }
            }
        } else {
            for (String sku : skus) {
                transaction = iabHelper.getSubscriptionTransactionDetails(sku);
                if (transaction != null && transaction.purchaseInfo != null
                        && transaction.purchaseInfo.purchaseData != null) {
                    return transaction.purchaseInfo.purchaseData.productId;
                }
            }
        }
        // With no owned subscriptions this reports the last requested plan, which is the annual
        // SKU until purchase changes it.
        return subscriptionSku;
    }

    @Override
    public boolean hasActiveSubscription() {
        return iabHelper.isInitialized();
    }
}
