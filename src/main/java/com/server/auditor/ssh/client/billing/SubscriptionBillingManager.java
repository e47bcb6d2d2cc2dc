/*
 * Drives subscription buying and syncing for one activity on top of a BillingService created at
 * construction. Purchase, status-check and refresh paths all first test readiness; when the store
 * is not ready they open a subscription web page instead. With a held token and SKU they sync
 * instead of buying: logged-in users update the server directly, others get the token saved and
 * are sent to registration. Buying runs an online check first, then calls the service with the
 * term as SKU. Bus events from AmazonPurchasingListener and the sync layer arrive only between
 * registerListener and unregisterListener.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ConfirmDialogHelper;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsEvents;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;

public class SubscriptionBillingManager {

    private BillingService billingService;
    private Activity activity;

    public SubscriptionBillingManager(Activity activity) {
        this.billingService = BillingServiceFactory.create(activity);
        this.activity = activity;
    }

    public String calculateSavings(String priceMonthly, String priceYearly) {
        // Digits only, so "$4.99" becomes "499"; the ratio stays right only when both prices carry
        // the same number of decimals.
        priceMonthly = priceMonthly.replaceAll("\\D+", "");
        priceYearly = priceYearly.replaceAll("\\D+", "");

        double savings = 0;
        if (!TextUtils.isEmpty(priceMonthly) &&
                !TextUtils.isEmpty(priceYearly)) {
            // Example: monthly "499" and yearly "3999" give 5988 per year and 100 - 66.78 = 33.22,
            // shown as "SAVE 33%" after truncation.
            double yearlyPayments = Double.valueOf(priceMonthly) * 12;
            savings = 100 - (Double.valueOf(priceYearly) / yearlyPayments) * 100;

            return "SAVE " + (int) savings + "%";
        } else {
            // Reached when either price had no digits at all.
            return "SAVE %";
        }
    }

    public void checkSubscriptionStatus() {
        boolean isBillingReady = isBillingReady();

        if (isBillingReady) {
            // Only syncs an existing purchase; unlike purchase, this never starts a new one.
            if (!TextUtils.isEmpty(billingService.getToken()) && !TextUtils.isEmpty(billingService.getSku())) {
                syncSubscription();
            }
        } else {
            navigateToPlayGooglePlay();
        }
    }

    public void handleActivityResult(int requestCode, int responseCode, Intent data) {
        billingService.handleActivityResult(requestCode, responseCode, data);
    }

    public void registerListener(SubscriptionUpdateListener subscriptionUpdateListener) {
        BusProvider.getInstance().register(subscriptionUpdateListener);
        // Registers both the caller's listener and this manager; pair with unregisterListener so
        // the bus drops both.
        BusProvider.getInstance().register(this);
    }

    public void addListener(BillingListener listener) {
        billingService.addListener(listener);
    }

    public void purchase(String term) {
        switch (term) {
            // Only "monthly" and "yearly" are reported; any other term sends no analytics.
            case "monthly":
                AnalyticsManager.getInstance().reportSubscriptionPeriod(AnalyticsEvents.SubscriptionPeriod.MONTHLY);
                break;
            case "yearly":
                AnalyticsManager.getInstance().reportSubscriptionPeriod(AnalyticsEvents.SubscriptionPeriod.YEARLY);
                break;
        }

        boolean isBillingReady = isBillingReady();

        if (isBillingReady) {
            // A held token and SKU mean something was bought already, so it is synced rather than
            // bought again.
            if (!TextUtils.isEmpty(billingService.getToken()) && !TextUtils.isEmpty(billingService.getSku())) {
                syncSubscription();
            } else {
                startPurchase(term);
            }
        } else {
            navigateToPlayGooglePlay();
        }
    }

    public String getSku() {
        return billingService.getSku();
    }

    public String getPriceText(String sku) {
        return billingService.getPriceText(sku);
    }

    public void unregisterListener(SubscriptionUpdateListener subscriptionUpdateListener) {
        BusProvider.getInstance().unregister(subscriptionUpdateListener);
        BusProvider.getInstance().unregister(this);
    }

    public BillingPrice getBillingPrice(String toString) {
        return billingService.getBillingPrice(toString);
    }

    public String getToken() {
        return billingService.getToken();
    }

    public void restore() {
        billingService.restore();
    }

    public boolean isSubscribed() {
        // Guards against a null service before asking it.
        return (billingService != null && billingService.hasActiveSubscription());
    }

    public void refreshSubscription() {
        // Reads token and SKU under the manager's lock, so overlapping refreshes run one at a
        // time.
        synchronized (this) {
            String token = billingService.getToken();
            String sku = billingService.getSku();

            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(sku) && isBillingReady()) {
                syncSubscription();
            }
        }
    }

    /**
     * The return value is discarded by the lambda in purchaseMonthly; a failed online check only
     * shows a toast.
     */
    private Unit handleMonthlyResult(Boolean success) {
        if (success) {
            // The term string is passed as the SKU.
            billingService.purchase("monthly");
        } else {
            showToast(activity.getString(R.string.toast_internet_available));
        }

        return null;
    }

    private Unit handleYearlyResult(Boolean success) {
        if (success) {
            billingService.purchase("yearly");

        } else {
            showToast(activity.getString(R.string.toast_internet_available));
        }

        return null;
    }

    private void sendSubscriptionUpdate(String token, String sku) {
        if (AppSettings.getInstance().isLoggedIn()) {
            AppComponent.getInstance().getSubscriptionService().updateSubscription(activity, token, sku);
        } else {
            // The view model flag is set only when the activity is a FragmentActivity; other
            // activities skip it.
            if (activity instanceof FragmentActivity) {
                BillingStateViewModel viewModel = ViewModelProviders.of(((FragmentActivity) activity)).get(BillingStateViewModel.class);
                viewModel.getState().setValue(true);
            }
            SharedPreferences preferences = AppComponent.getInstance().getPreferences();
            // Saves the purchase so it survives until the user logs in, under the same keys
            // AmazonPurchasingListener uses.
            preferences.edit().putString("sa_pro_purchase_tooken", token).putString("sa_pro_subscription_sku", sku).apply();

            Intent intent = new Intent(activity, LoginActivity.class);
            intent.setAction("sa_action_registration");
            activity.startActivity(intent);
        }
    }

    private void startPurchase(String sku) {
        // The parameter carries a term; any value other than "yearly" or "monthly" does nothing.
        switch (sku) {
            case "yearly":
                purchaseYearly();
                break;
            case "monthly":
                purchaseMonthly();
                break;
        }
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public boolean isBillingReady() {
        // Both the store and the service must report ready.
        return billingService.isStoreAvailable() && billingService.isReady();
    }

    private void syncSubscription() {
        // Re-reads token and SKU from the service, so they can differ from the caller's earlier
        // check.
        if (billingService.hasActiveSubscription() && !TextUtils.isEmpty(billingService.getToken()) && !TextUtils.isEmpty(billingService.getSku())) {
            String token = billingService.getToken();
            String sku = billingService.getSku();
            sendSubscriptionUpdate(token, sku);
        } else if (billingService.hasActiveSubscription() && TextUtils.isEmpty(billingService.getToken()))
            startPurchase("yearly");
    }

    private void purchaseYearly() {
        // Checks connectivity asynchronously first; the purchase starts only from the callback.
        ConfirmDialogHelper.asyncOnlineChecker(activity, success -> {
            handleYearlyResult(success);
        });

    }

    private void purchaseMonthly() {
        ConfirmDialogHelper.asyncOnlineChecker(activity, success -> {
            handleMonthlyResult(success);
        });

    }

    public interface SubscriptionUpdateListener {
        /**
         * Subscribers receive SubscriptionRestoredEvent once registered through registerListener.
         */
        @Subscribe
        void onSubscriptionUpdated(SubscriptionRestoredEvent event);
    }

    @Subscribe
    public void onAmazonTokenUpdate(AmazonPurchasingListener.TokenUpdateEvent event) {
        // Empty tokens are ignored; refreshSubscription still re-checks readiness and SKU.
        if (!TextUtils.isEmpty(event.getToken())) {
            refreshSubscription();
        }
    }

    @Subscribe
    public void onSubscriptionNotUpdated(SubscriptionNotRestoredEvent event) {
        Toast.makeText(activity, R.string.error_restore_subscription, Toast.LENGTH_LONG).show();
    }

    private void navigateToPlayGooglePlay() {
        // Opens a fixed subscription web page through ACTION_VIEW.
        Intent intentToBrowser = new Intent(Intent.ACTION_VIEW);
        intentToBrowser.setData(Uri.parse("https://www.app.example/subscription"));
        activity.startActivity(intentToBrowser);
    }
}
