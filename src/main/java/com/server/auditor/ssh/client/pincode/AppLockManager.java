package com.server.auditor.ssh.client.pincode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.TermiusApplication;

public final class AppLockManager {
    public final void refreshUnlockTime(Context context) {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (!TextUtils.isEmpty(sharedPreferences.getString(
                AppLockManager.KEY_PIN_SCREEN_INTENT_CODE, ""))
                || !TextUtils.isEmpty(sharedPreferences.getString(
                AppLockManager.KEY_PIN_SCREEN_LOCK_CODE, ""))) {
            if ((sharedPreferences.getBoolean(AppLockManager.KEY_USE_PIN_CODE, false)
                    || sharedPreferences.getBoolean(AppLockManager.KEY_USE_LOCK_PATTERN, false))) {
                if (!sharedPreferences.getBoolean(
                        AppLockManager.KEY_APP_LOCKED, false)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong(AppLockManager.KEY_APP_UNLOCK_TIME, System.currentTimeMillis());
                    editor.apply();
                }
            }

        }
    }

    public final void recordUnlockTime(Context context) {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.getBoolean(
                AppLockManager.KEY_APP_LOCKED, false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(AppLockManager.KEY_APP_UNLOCK_TIME, System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Lock app if it's expired in pin-code settings
     * @param context Context used to read the settings and to start the pin screen
     */
    public final void lockIfExpired(Context context) {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        LockAppAction lockApp = new LockAppAction(sharedPreferences, context);
        UnlockAppAction unlockApp = new UnlockAppAction(sharedPreferences);
        long currentTime = System.currentTimeMillis();
        boolean usePinCode = sharedPreferences.getBoolean(KEY_USE_PIN_CODE, false);
        boolean useLockPattern = sharedPreferences.getBoolean(KEY_USE_LOCK_PATTERN, false);
        int pinCodeTime = sharedPreferences.getInt(KEY_PIN_CODE_TIME, 5);
        boolean intentCodeIsEmpty = TextUtils.isEmpty(sharedPreferences.getString
                (KEY_PIN_SCREEN_INTENT_CODE, ""));
        boolean lockCodeIsEmpty = TextUtils.isEmpty(sharedPreferences.getString(KEY_PIN_SCREEN_LOCK_CODE, ""));
        boolean appLocked = sharedPreferences.getBoolean(KEY_APP_LOCKED, false);
        long unlockTime = sharedPreferences.getLong(KEY_APP_UNLOCK_TIME, 0)
                + pinCodeTime * 60000L;
        // Still unlocked and the timeout has not passed yet
        if (!appLocked && !TermiusApplication.isLockForced() && (currentTime < unlockTime)) {
            unlockApp.invoke();
        } else if (!usePinCode && !useLockPattern) {
            // If neither pin code nor lock pattern is enabled
            unlockApp.invoke();
        } else if (pinCodeTime == PIN_CODE_TIME_DISABLED || intentCodeIsEmpty && lockCodeIsEmpty) {
            // If timeout is "disabled" or no code is stored
            unlockApp.invoke();
        } else {
            // Otherwise lock it
            lockApp.invoke();
        }
    }

    /** Time of the last unlock, in milliseconds. */
    static final String KEY_APP_UNLOCK_TIME = "app_unlock_time";

    /** Code to unlock application. */
    static final String KEY_PIN_SCREEN_INTENT_CODE = "pin_screen_intent_code";
    static final String KEY_PIN_SCREEN_LOCK_CODE = "pin_screen_lock_code";

    /** Action is using to unlock application. */
    static final String ACTION_ENTER = "pin_screen_action_enter";
    /** Action when to show a "set new code" screen. */
    static final String ACTION_SET_CODE = "pin_screen_action_set_code";
    /** Action is using to check current code. */
    static final String ACTION_CHECK_CODE = "pin_screen_action_confirm";
    /** Action is using to set pattern. */
    static final String ACTION_SET_LOCK_PATTERN= "pin_screen_action_set_lock_pattern";

    /** Action is using to change code from settings. */
    static final String ACTION_CHANGE_CODE = "pin_screen_action_change_code";

    /** Under this key we store information about current state of app to show PinScreen or not. */
    static final String KEY_APP_LOCKED = "app_locked";

    /** PIN code timeout setting. */
    static final String KEY_PIN_CODE_TIME = "pin_code_time";

    /** User fingerprint enabled in settings. */
    static final String KEY_TOUCH_ID_ENABLED = "use_touch_id";

    /** User pin enabled in settings. */
    static final String KEY_USE_PIN_CODE = "use_pin_code";

    /** User lock-pattern enabled in settings. */
    static final String KEY_USE_LOCK_PATTERN = "use_lock_pattern";


    /** Timeout value that turns automatic locking off. */
    public static final int PIN_CODE_TIME_DISABLED = 21;
}
