package com.server.auditor.ssh.client.utils.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.server.auditor.ssh.client.pincode.PinScreenActivity;

/**
 * Start-up check of the PIN lock. When the PIN lock is on in the settings but no code is stored,
 * the lock never engages; the PIN screen is then opened so the user sets a code again.
 */
public class LoginSetupHelper {

    // Preference keys and the PIN screen action of pincode.AppLockManager.
    private static final String KEY_USE_PIN_CODE = "use_pin_code";
    private static final String KEY_PIN_SCREEN_INTENT_CODE = "pin_screen_intent_code";
    private static final String ACTION_SET_CODE = "pin_screen_action_set_code";

    private static boolean codeMissing;

    /**
     * Reads the lock settings and remembers whether the PIN lock is on without a code.
     */
    public static void prepare(SharedPreferences preferences) {
        codeMissing = preferences.getBoolean(KEY_USE_PIN_CODE, false)
                && TextUtils.isEmpty(preferences.getString(KEY_PIN_SCREEN_INTENT_CODE, ""));
    }

    /**
     * Opens the PIN screen to set a code when prepare found it missing; once per prepare.
     */
    public static void showIfNeeded(Activity activity) {
        if (!codeMissing) {
            return;
        }
        codeMissing = false;
        Intent intent = new Intent(activity, PinScreenActivity.class);
        intent.setAction(ACTION_SET_CODE);
        activity.startActivity(intent);
    }
}
