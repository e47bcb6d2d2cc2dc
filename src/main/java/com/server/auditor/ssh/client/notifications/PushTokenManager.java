package com.server.auditor.ssh.client.notifications;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

/**
 * Source of the push token the server gets with logins and device registrations.
 */
public interface PushTokenManager {

    /** The current token; may block, so call it off the main thread. */
    String getToken();

    boolean checkPlayServices(Activity activity);

    void register(Activity activity);

    /** Registers again, so a changed token reaches the store. */
    default void refreshPushToken(Activity activity) {
        register(activity);
    }

    default void onLoginStarted(FragmentActivity activity) {
    }

    default void onScreenShown(FragmentActivity activity) {
    }
}
