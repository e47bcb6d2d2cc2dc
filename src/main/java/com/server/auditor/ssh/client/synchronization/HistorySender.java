package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.content.Intent;

import com.server.auditor.ssh.client.app.AppSettings;

import timber.log.Timber;

/**
 * Uploads the local connection history to the account, when logged in with sync on.
 */
public class HistorySender {

    private final Context mContext;

    public HistorySender(Context context) {
        mContext = context.getApplicationContext();
    }

    public void startHistorySend() {
        AppSettings settings = AppSettings.getInstance();
        if (!settings.isLoggedIn() || !settings.isSyncEnabled()) {
            return;
        }
        Intent intent = new Intent(mContext, HistorySyncService.class);
        intent.setAction(HistorySyncService.HISTORY_SEND_ACTION);
        try {
            mContext.startService(intent);
        } catch (IllegalStateException e) {
            // Android 8+ refuses services started while the app is in the background.
            Timber.w(e, "History upload not started");
        }
    }
}
