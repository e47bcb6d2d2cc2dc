package com.server.auditor.ssh.client.utils;

import android.content.Context;

import kotlin.Unit;

/**
 * Java entry to the online check in AsyncOnlineChecker.kt. The callback runs on an IO thread.
 */
public final class ConfirmDialogHelper {

    private ConfirmDialogHelper() {
    }

    public interface OnlineCallback {
        void onResult(boolean online);
    }

    public static void asyncOnlineChecker(Context context, final OnlineCallback callback) {
        AsyncOnlineCheckerKt.asyncOnlineChecker(context, online -> {
            callback.onResult(online);
            return Unit.INSTANCE;
        });
    }
}
