package com.server.auditor.ssh.client.app.changepassword;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app lock settings (PIN and pattern) that guard revealing stored secrets.
 */
public final class LockSettingsHelper {

    // Preference keys of pincode.AppLockManager.
    private static final String KEY_USE_PIN_CODE = "use_pin_code";
    private static final String KEY_USE_LOCK_PATTERN = "use_lock_pattern";

    private LockSettingsHelper() {
    }

    /** A PIN or a pattern lock is on. */
    public static boolean isScreenLockEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_USE_PIN_CODE, false)
                || isPatternLockEnabled(context);
    }

    public static boolean isLockEnabled(Context context) {
        return isScreenLockEnabled(context);
    }

    public static boolean isPatternLockEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_USE_LOCK_PATTERN, false);
    }
}
