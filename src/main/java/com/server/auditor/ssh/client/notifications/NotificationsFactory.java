package com.server.auditor.ssh.client.notifications;

import android.app.Activity;
import android.content.Context;

/**
 * Push messaging is not part of this build: the manager handed out has no token.
 */
public final class NotificationsFactory {

    private NotificationsFactory() {
    }

    public static PushTokenManager create(Context context) {
        return new NoPushTokenManager();
    }

    /** Empty token (the server then gets an empty push header); nothing to register. */
    private static final class NoPushTokenManager implements PushTokenManager {

        @Override
        public String getToken() {
            return "";
        }

        @Override
        public boolean checkPlayServices(Activity activity) {
            return false;
        }

        @Override
        public void register(Activity activity) {
        }
    }
}
