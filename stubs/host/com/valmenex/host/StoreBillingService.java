// Stands in for the app store's in-app billing service that BillingProcessor binds (IInAppBillingService: intent com.android.vending.billing.InAppBillingService.BIND, package com.android.vending) on the Robolectric host: lists the subscriptions it was given with their prices, holds no purchase, and its buy screen is only ever left unpaid, so no purchase completes.
package com.valmenex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StoreBillingService extends IInAppBillingService.Stub {

    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Application app;
    private final Currency currency;
    private final Map<String, Double> subscriptions = new LinkedHashMap<>();
    private PendingIntent buyScreen;
    /** The product ids the app asked to buy, in order: each opened the buy screen. */
    public final List<String> buyRequests = new ArrayList<>();

    /** A store that prices in the currency with this ISO 4217 code. */
    public StoreBillingService(Application app, String currencyCode) {
        this.app = app;
        this.currency = Currency.getInstance(currencyCode);
    }

    /** Lists a subscription at this price. */
    public StoreBillingService offerSubscription(String productId, double price) {
        subscriptions.put(productId, price);
        return this;
    }

    /** Binding the billing intent connects to this store, and the package manager resolves that intent. */
    public StoreBillingService register() {
        Intent bind = new Intent(BIND).setPackage(STORE_PACKAGE);
        ComponentName component = new ComponentName(STORE_PACKAGE, StoreBillingService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, this);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = STORE_PACKAGE;
        resolved.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        return this;
    }

    /**
     * The user leaves the buy screen without paying: the activity that opened it gets
     * RESULT_CANCELED with USER_CANCELED, as the store answers.
     */
    public void cancelPurchase(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (buyScreen == null || request == null || !request.intentSender.equals(buyScreen.getIntentSender())) {
            throw new IllegalStateException(activity + " opened no buy screen of this store");
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "subs".equals(type) || "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            // Only subscriptions get details here, and an id asked for with type inapp is never
            // listed, unlike the store, which also prices in-app products.
            Double price = "subs".equals(type) ? subscriptions.get(id) : null;
            if (price != null) {
                NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setCurrency(currency);
                try {
                    details.add(new JSONObject().put("productId", id).put("type", type)
                            .put("price", format.format(price))
                            .put("price_amount_micros", Math.round(price * 1000000))
                            .put("price_currency_code", currency.getCurrencyCode()).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!"subs".equals(type) || !subscriptions.containsKey(sku)) {
            return answer(ITEM_UNAVAILABLE);
        }
        buyRequests.add(sku);
        buyScreen = PendingIntent.getActivity(app, buyRequests.size(),
                new Intent(StoreBillingService.class.getName() + ".BUY").setPackage(STORE_PACKAGE)
                        .putExtra("productId", sku).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", buyScreen);
        return answer;
    }

    /**
     * The oldSkus list is ignored here, so this opens a plain buy screen for sku, unlike the
     * store, which sets up a subscription that replaces the old ones.
     */
    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku,
            String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
            String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    /** No purchase ever completes here, so none is owned. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
            Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }

    /** A call of the interface that no caller here makes. */
    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
