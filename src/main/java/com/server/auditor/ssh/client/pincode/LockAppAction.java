/*
 * Marks the app as locked in the shared preferences and opens PinScreenActivity with ACTION_ENTER
 * to demand the code. Implementing Function0 lets callers run it as a no-argument function through
 * invoke, which returns Unit.
 */
package com.server.auditor.ssh.client.pincode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

final class LockAppAction extends Lambda implements kotlin.jvm.functions.Function0 {
    LockAppAction(SharedPreferences sharedPreferences, Context context) {
        super(0);
        this.preferences = sharedPreferences;
        this.context = context;
    }

    public final void lockApp() {
        SharedPreferences sharedPreferences = preferences;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(AppLockManager.KEY_APP_LOCKED, true);
        edit.apply();
        // The application context plus FLAG_ACTIVITY_NEW_TASK allows starting the screen from a
        // non-activity context; CLEAR_TOP reuses a screen already on the stack.
        Intent intent = new Intent(context.getApplicationContext(), PinScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(AppLockManager.ACTION_ENTER);
        context.getApplicationContext().startActivity(intent);
    }

    @Override
    public java.lang.Object invoke() {
        lockApp();
        return Unit.INSTANCE;
    }

    private final SharedPreferences preferences;
    private final Context context;
}
