package com.server.auditor.ssh.client.pincode;

import android.content.SharedPreferences;

import d.e.b.k;
import d.l;

final class UnlockAppAction extends k implements d.e.a.a_2 {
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
        return l.a;
    }

    UnlockAppAction(SharedPreferences sharedPreferences) {
        super(0);
        this.preferences = sharedPreferences;
    }

    private final SharedPreferences preferences;
}
