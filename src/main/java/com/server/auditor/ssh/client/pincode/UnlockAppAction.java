/*
 * Marks the app as unlocked and records the current time as the unlock time in one edit, which
 * lockIfExpired later adds the timeout to. invoke runs it as a no-argument function returning
 * Unit.
 */
package com.server.auditor.ssh.client.pincode;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class UnlockAppAction extends Lambda implements kotlin.jvm.functions.Function0 {
    public final void unlockApp() {
        SharedPreferences sharedPreferences = preferences;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(AppLockManager.KEY_APP_LOCKED,false);
        edit.putLong(AppLockManager.KEY_APP_UNLOCK_TIME, System.currentTimeMillis());
        edit.apply();
    }

    @Override
    public java.lang.Object invoke() {
        unlockApp();
        return Unit.INSTANCE;
    }

    UnlockAppAction(SharedPreferences sharedPreferences) {
        super(0);
        this.preferences = sharedPreferences;
    }

    private final SharedPreferences preferences;
}
