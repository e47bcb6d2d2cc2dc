/*
 * Sends a store purchase token and SKU to the sync server on a worker thread, then reports the
 * outcome as a bus event on the main thread. updateSubscription first needs an API key and a
 * non-empty token and SKU. It then builds the request body: the platform comes from a stored
 * Amazon user id, and an analytics session is added when available. A blocking Retrofit call
 * follows. On a 2xx answer, a reload of subscription info is requested before the restored event
 * is posted. Early rejection, error codes and exceptions each end in one not-restored event with a
 * message.
 */
package com.server.auditor.ssh.client.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.AmplitudeSession;
import com.server.auditor.ssh.client.synchronization.api.models.user.EventProperties;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;

import retrofit2.Response;

/**
 * Sends a store purchase (token and SKU) to the sync server, which verifies it with the store and
 * grants the subscription. The result arrives as SubscriptionRestoredEvent or
 * SubscriptionNotRestoredEvent on the main thread; on success the account's subscription info is
 * reloaded. Nothing is granted locally: only the server's answer changes the stored plan.
 */
public class SubscriptionService {

    /**
     * Any stored id makes the platform "amazon", otherwise "google"; the id also goes into the
     * body, null for Google.
     */
    private static final String AMAZON_USER_ID_KEY = "current_amazon_user_id";

    /**
     * Bound to the main looper, so postResult delivers events on the main thread even when called
     * from the worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void updateSubscription(Context context, String token, String sku) {
        // A purchaseSeconds of 0 leaves the session without EventProperties.
        updateSubscription(context, token, sku, 0);
    }

    /**
     * purchaseSeconds is the time from opening the store to the purchase, reported with the
     * analytics session (0 = unknown).
     */
    public void updateSubscription(Context context, final String token, final String sku, int purchaseSeconds) {
        final ApiKey apiKey = AppSettings.getInstance().getApiKey();
        // TextUtils.isEmpty also covers null; this failure makes no network call but still arrives
        // asynchronously through the main handler.
        if (apiKey == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(sku)) {
            postResult(false, "No account or purchase to restore");
            return;
        }
        SharedPreferences preferences = AppComponent.getInstance().getPreferences();
        String amazonUserId = preferences.getString(AMAZON_USER_ID_KEY, null);
        String platform = amazonUserId != null ? "amazon" : "google";
        Long sessionId = AnalyticsManager.getInstance().getSessionId();
        String deviceId = AnalyticsManager.getInstance().getDeviceId();
        AmplitudeSession session = null;
        // The session goes in only when analytics has both ids; e.g. 42 seconds gives
        // EventProperties(42), while 0 or less gives null properties.
        if (sessionId != null && deviceId != null) {
            session = new AmplitudeSession(sessionId, deviceId,
                    purchaseSeconds > 0 ? new EventProperties(purchaseSeconds) : null);
        }
        final RestoreSubscription body = new RestoreSubscription(platform, token, sku, amazonUserId, session,
                context.getPackageName());
        // execute() blocks, so the request runs on its own named thread rather than on the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the apiKey captured before the thread started, not one read at request
                    // time.
                    Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(apiKey).postSubscription(body).execute();
                    // Only 2xx counts as success; e.g. a 402 answer posts "Error code 402".
                    if (response.isSuccessful()) {
                        // Requested before the restored event is posted, so the reload starts
                        // first.
                        AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
                        postResult(true, null);
                    } else {
                        postResult(false, "Error code " + response.code());
                    }
                } catch (Exception e) {
                    // Any exception, including a network failure or a throw from the reload
                    // request, ends as not restored; the message may be null.
                    postResult(false, e.getMessage());
                }
            }
        }, "subscription-update").start();
    }

    private void postResult(final boolean restored, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (restored) {
                    BusProvider.getInstance().post(new SubscriptionRestoredEvent());
                } else {
                    BusProvider.getInstance().post(new SubscriptionNotRestoredEvent(message));
                }
            }
        });
    }
}
