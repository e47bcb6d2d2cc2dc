/*
 * Shows the lock screen in one of two modes chosen in onCreate from the preferences and the
 * launching intent action: a four-digit keypad, or a pattern check delegated to
 * LockPatternActivity, either one optionally joined by a fingerprint dialog. Keypad digits build
 * up in enteredCode, and each time it reaches four characters the click listener routes it by the
 * isConfirmingCode and isSettingNewCode flags and the action to one step of unlocking, first-time
 * setting or changing a code. Codes are hashed with CryptoUtils.sha256Hex before comparing or
 * storing. Unlocking clears KEY_APP_LOCKED, the flag LockAppAction sets.
 */
package com.server.auditor.ssh.client.pincode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.CryptoUtils;
import com.server.auditor.ssh.client.utils.ThemeHelper;

public class PinScreenActivity extends Activity {
    /**
     * Entry i is the (i+1)-th dot; updateDots and resetDotsDelayed both loop over exactly four
     * entries.
     */
    private static final int[] dotImageIds = {
            R.id.imageDot1,
            R.id.imageDot2,
            R.id.imageDot3,
            R.id.imageDot4
    };
    /**
     * Only used to attach the shared listener; the digit comes from the id in the switch, not from
     * the position here.
     */
    private static final int[] buttonIds = {
            R.id.buttonNumPin0,
            R.id.buttonNumPin1,
            R.id.buttonNumPin2,
            R.id.buttonNumPin3,
            R.id.buttonNumPin4,
            R.id.buttonNumPin5,
            R.id.buttonNumPin6,
            R.id.buttonNumPin7,
            R.id.buttonNumPin8,
            R.id.buttonNumPin9
    };

    private SharedPreferences preferences;
    /**
     * Holds the stored hash, or during set and change the pending hash of the first entry, or
     * empty while a new code is awaited.
     */
    private String savedCode;
    /**
     * Raw digits typed so far, kept between 0 and 4 characters because every four-digit attempt is
     * handled and cleared.
     */
    private StringBuilder enteredCode;
    private String action;
    /**
     * True after a first-time code was typed once; the next four digits go to verifyIntentCode.
     */
    private boolean isConfirmingCode;
    /**
     * True after the current code was confirmed in change mode; later entries go to
     * confirmIntentCode.
     */
    private boolean isSettingNewCode;
    private TextView enterYourPinCodeText;

    /**
     * Converts a legacy 4-character code with {@link CryptoUtils#sha256Hex(String)} and stores the result
     * in SharedPrefs.
     * @param code Stored code
     * @return Code to unlock an app
     */
    private String encodeAndStore(String code) {
        // Any other length, including empty or an already hashed value, comes back unchanged, so
        // calling this on each start rewrites the preference at most once.
        if (code.length() == 4) {
            code = CryptoUtils.sha256Hex(code);
            preferences.edit().putString(AppLockManager.KEY_PIN_SCREEN_INTENT_CODE, code).apply();
        }
        return code;
    }

    /**
     * Update dot indicators in UI with 0-4 count
     * @param count How much dots to show
     * @param resetDotsDelayed Reset dots if all are 0
     */
    private void updateDots(int count, boolean resetDotsDelayed) {
        // With resetDotsDelayed true and count 0 it returns on the first pass without touching a
        // dot and leaves hiding to resetDotsDelayed; otherwise count 2 shows dots 1 and 2 and
        // hides 3 and 4.
        for (int i = 0; i < 4; i++) {
            ImageView iw = (ImageView) findViewById(dotImageIds[i]);
            if (resetDotsDelayed && count == 0) {
                // Hide all dots after a short delay
                resetDotsDelayed();
                return;
            }
            if (i < count) {
                iw.setVisibility(View.VISIBLE);
            } else {
                iw.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * True only on API 23 or later when the app setting allows it, the permission is granted, the
     * manager exists, hardware is present, a finger is enrolled and KEY_TOUCH_ID_ENABLED is set.
     */
    private boolean isFingerprintEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if fingerprint is allowed by the app settings
            boolean fingerprintEnabled = AppSettings.getInstance().isFingerprintAllowed();

            // Check if device has permission to use fingerprint
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            boolean haveFingerprintPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;

            if (haveFingerprintPermission) {
                // Check if device supports fingerprint hardware and fingerprints are enrolled
                fingerprintEnabled &= fingerprintManager != null && fingerprintManager.isHardwareDetected()
                        && fingerprintManager.hasEnrolledFingerprints();
            } else {
                fingerprintEnabled = false;
            }

            // Check if user has fingerprint enabled in user settings
            fingerprintEnabled &= preferences.getBoolean(AppLockManager.KEY_TOUCH_ID_ENABLED, false);
            return fingerprintEnabled;
        } else {
            return false;
        }
    }

    /**
     * Hides all dots in UI after 200ms
     */
    private void resetDotsDelayed() {
        // The Handler binds to the calling thread's looper, here the UI thread, so the views are
        // touched there; earlier posts are not cancelled.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 4; i++) {
                    // Reset dots
                    ImageView iw = (ImageView) findViewById(dotImageIds[i]);
                    iw.setVisibility(View.INVISIBLE);
                }
            }
        };
        handler.postDelayed(runnable, 200L);
    }

    /**
     * For each Button there is one common click listener. On each click, we handle different actions
     * based on button id. We'll add value of a button to {@link #enteredCode} and call
     * {@link #updateDots(int, boolean)} to update user view.
     *
     * The Back button removes the last entered value if {@link #enteredCode} contains any.
     * Once 4 symbols are entered, the code is handled according to the current state.
     */
    private void setupKeypad() {
        // One listener serves all ten digits and backspace, so routing depends only on the shared
        // fields, not on which button finished the code.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.buttonNumPin1:
                        enteredCode.append('1');
                        break;
                    case R.id.buttonNumPin2:
                        enteredCode.append('2');
                        break;
                    case R.id.buttonNumPin3:
                        enteredCode.append('3');
                        break;
                    case R.id.buttonNumPin4:
                        enteredCode.append('4');
                        break;
                    case R.id.buttonNumPin5:
                        enteredCode.append('5');
                        break;
                    case R.id.buttonNumPin6:
                        enteredCode.append('6');
                        break;
                    case R.id.buttonNumPin7:
                        enteredCode.append('7');
                        break;
                    case R.id.buttonNumPin8:
                        enteredCode.append('8');
                        break;
                    case R.id.buttonNumPin9:
                        enteredCode.append('9');
                        break;
                    case R.id.buttonNumPin0:
                        enteredCode.append('0');
                        break;
                    case R.id.buttonBackSpace:
                        // Backspace on an empty entry is ignored, so the length cannot go
                        // negative.
                        if (enteredCode.length() > 0) {
                            enteredCode.deleteCharAt(enteredCode.length() - 1);
                        }
                        break;
                }

                // Passing false shows the new count at once; only handlers that finish an attempt
                // ask for the delayed reset.
                updateDots(enteredCode.length(), false);

                // The flags are tested before the action because set and change keep their action
                // for the whole screen; the flags move later entries to the follow-up step.
                if (enteredCode.length() == 4) {
                    if (isConfirmingCode) {
                        verifyIntentCode();
                    } else if (isSettingNewCode) {
                        confirmIntentCode();
                    } else if (AppLockManager.ACTION_SET_CODE.equals(action)
                            || AppLockManager.ACTION_CHANGE_CODE.equals(action)) {
                        handleNewCodeEntry();
                    } else {
                        checkPinCode();
                    }
                }
            }
        };

        for (int buttonId : buttonIds) {
            ((Button) findViewById(buttonId)).setOnClickListener(clickListener);
        }
        ((ImageButton) findViewById(R.id.buttonBackSpace)).setOnClickListener(clickListener);
    }

    /**
     * Method to unlock application with a code, which user enters in pin-code screen
     */
    private void checkPinCode() {
        // savedCode is the stored hash loaded in onCreate. A match clears the lock flag and closes
        // the screen; a mismatch shows the retry text and clears the entry.
        String enteredHashed = CryptoUtils.sha256Hex(enteredCode.toString());
        if (savedCode.equals(enteredHashed)) {
            preferences.edit().putBoolean(AppLockManager.KEY_APP_LOCKED, false).apply();
            finish();
        } else {
            enterYourPinCodeText.setText(R.string.try_again);
            enteredCode.delete(0, enteredCode.length());
            updateDots(enteredCode.length(), false);
        }
    }

    /**
     * For a new code - we need to enter it first, then enter it second time to check if user
     * enter the same code. This method is for a first entering. If a code is already stored,
     * it has to be entered before a new one can be set.
     */
    private void handleNewCodeEntry() {
        // With no stored code, typing 1234 keeps its hash as pending and sets isConfirmingCode.
        // With a stored code, a correct entry empties savedCode and sets isSettingNewCode; a wrong
        // one only shows a toast and clears the entry.
        String enteredHashed = CryptoUtils.sha256Hex(enteredCode.toString());
        if (TextUtils.isEmpty(savedCode)) {
            enterYourPinCodeText.setText(R.string.repeat_code);
            savedCode = enteredHashed;
            updateDots(0, true);
            enteredCode.delete(0, enteredCode.length());
            isConfirmingCode = true;
        } else if (savedCode.equals(enteredHashed)){
            enterYourPinCodeText.setText(R.string.set_new_code);
            enteredCode.delete(0, enteredCode.length());
            savedCode = "";
            updateDots(0, true);
            isSettingNewCode = true;
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_incorrect_code, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.show();
            enteredCode.delete(0, enteredCode.length());
            updateDots(0, true);
        }
    }

    /**
     * For a new code - we need to enter it first, then enter it second time to check if user
     * enter the same code. This method is for a second entering.
     */
    private void verifyIntentCode() {
        // Compares the repeat with the pending hash from handleNewCodeEntry; a match stores it and
        // closes with the RESULT_OK set in onCreate, and a mismatch keeps the pending hash so only
        // the repeat is retried.
        String enteredHashed = CryptoUtils.sha256Hex(enteredCode.toString());
        if (savedCode.equals(enteredHashed)) {
            preferences.edit().putString(AppLockManager.KEY_PIN_SCREEN_INTENT_CODE, enteredHashed).apply();
            finish();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_incorrect_code, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.show();
            enteredCode.delete(0, enteredCode.length());
            updateDots(0, true);
        }
    }

    /**
     * Sets a new code after the current one was confirmed: first entering, then repeating it.
     */
    private void confirmIntentCode() {
        // savedCode was emptied by handleNewCodeEntry, so the first entry here, say 5678, becomes
        // pending; typing 1111 next gives a toast and keeps 5678 pending; typing 5678 stores it
        // and closes.
        String enteredHashed = CryptoUtils.sha256Hex(enteredCode.toString());
        if (TextUtils.isEmpty(savedCode)) {
            enterYourPinCodeText.setText(R.string.repeat_code);
            savedCode = enteredHashed;
            enteredCode.delete(0, enteredCode.length());
            updateDots(0, true);
        } else if (savedCode.equals(enteredHashed)){
            preferences.edit().putString(AppLockManager.KEY_PIN_SCREEN_INTENT_CODE, enteredHashed).apply();
            finish();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.toast_incorrect_code, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 60);
            toast.show();
            enteredCode.delete(0, enteredCode.length());
            updateDots(0, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes match those passed to startActivityForResult in onCreate; any other
        // code or result is ignored and the screen stays up.
        switch (requestCode) {
            case 165: // fingerprint dialog
                // A fingerprint result other than OK leaves the keypad in place as the fallback.
                if (resultCode == RESULT_OK) {
                    preferences.edit().putBoolean(AppLockManager.KEY_APP_LOCKED, false).apply();
                    finish();
                }
                break;
            case 223: // lock pattern check
                switch (resultCode) {
                    case RESULT_OK: {
                        preferences.edit().putBoolean(AppLockManager.KEY_APP_LOCKED, false).apply();
                        finish();
                        break;
                    }
                    // Cancelling the pattern closes this screen and opens the launcher home,
                    // leaving KEY_APP_LOCKED set.
                    case RESULT_CANCELED: {
                        finish();
                        Intent goHome = new Intent(Intent.ACTION_MAIN);
                        goHome.addCategory(Intent.CATEGORY_HOME);
                        goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goHome);
                        break;
                    }
                    case 2: { // lock pattern failed
                        finish();
                        Intent goHome = new Intent(Intent.ACTION_MAIN);
                        goHome.addCategory(Intent.CATEGORY_HOME);
                        goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goHome);
                        Toast.makeText(this, R.string.lock_pattern_error_toast,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only set and check report RESULT_CANCELED so the caller learns no code was set or
        // confirmed; every other action keeps the RESULT_OK from onCreate.
        if (action != null &&
                (action.equals(AppLockManager.ACTION_SET_CODE) ||
                action.equals(AppLockManager.ACTION_CHECK_CODE))) {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so any path that finishes normally reports success to a caller that used
        // startActivityForResult.
        setResult(RESULT_OK);
        action = getIntent().getAction();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The action can force a mode on when the setting is off, so this screen can set the very
        // first code or pattern; if both modes are on the keypad wins.
        boolean usePinCode = (preferences.getBoolean(AppLockManager.KEY_USE_PIN_CODE, false)) ||
                AppLockManager.ACTION_SET_CODE.equals(action);

        boolean useLockPattern = preferences.getBoolean(AppLockManager.KEY_USE_LOCK_PATTERN, false) ||
                AppLockManager.ACTION_SET_LOCK_PATTERN.equals(action);

        // Computed once here and used by both mode branches below.
        boolean fingerPrintEnabled = isFingerprintEnabled();

        // Neither pin code nor lock pattern is used, so the app stays unlocked
        if(!usePinCode && ! useLockPattern) {
            preferences.edit().putBoolean(AppLockManager.KEY_APP_LOCKED, false).apply();
            finish();
        } else if (preferences.getInt(AppLockManager.KEY_PIN_CODE_TIME, 0) ==
                AppLockManager.PIN_CODE_TIME_DISABLED) {
            // Writes the same key as KEY_APP_LOCKED when the timeout holds PIN_CODE_TIME_DISABLED.
            preferences.edit().putBoolean("app_locked", false).apply();
            finish();
        }

        // finish() only asks for the activity to close; onCreate carries on, so the mode branches
        // below still run.
        if (usePinCode) {
            ThemeHelper.applyTheme(this, ThemeHelper.Theme.Default);
            setContentView(R.layout.ssh_pin_code);

            // Loading and converting here means every later comparison uses the hashed form, even
            // for a legacy 4-character value.
            savedCode = preferences.getString(AppLockManager.KEY_PIN_SCREEN_INTENT_CODE, "");
            savedCode = encodeAndStore(savedCode);
            enterYourPinCodeText = (TextView) findViewById(R.id.textInPinScreen);

            isConfirmingCode = false;
            isSettingNewCode = false;
            // In set and change mode with a stored code, the layout's text stays and
            // handleNewCodeEntry first demands that code; the fingerprint dialog is offered only
            // when unlocking.
            if (action != null && (action.equals(AppLockManager.ACTION_SET_CODE)
                    || action.equals(AppLockManager.ACTION_CHANGE_CODE))) {
                if (TextUtils.isEmpty(savedCode)) {
                    enterYourPinCodeText.setText(R.string.set_new_code);
                }
            } else if (fingerPrintEnabled) {
                // Request code 165 brings the dialog's result back to onActivityResult.
                Intent intent = new Intent(this, FingerprintDialogActivity.class);
                startActivityForResult(intent, 165);
            }

            // Must exist before setupKeypad installs the listener that appends to it;
            // updateDots(0, false) hides all dots immediately.
            enteredCode = new StringBuilder();
            updateDots(0, false);
            setupKeypad();
        } else if (useLockPattern) {
            // Only checked for emptiness here; LockPatternActivity does the actual comparison and
            // reports back under request code 223.
            savedCode = preferences.getString(AppLockManager.KEY_PIN_SCREEN_LOCK_CODE, "");
            if (TextUtils.isEmpty(savedCode)) {
                finish();
            }
            final Intent intent = new Intent(
                    LockPatternActivity.ACTION_COMPARE_PATTERN,
                    null,
                    this,
                    LockPatternActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 223);
            // Started without a request code, so this dialog's outcome never reaches
            // onActivityResult.
            if (fingerPrintEnabled) {
                Intent menu_intent = new Intent(PinScreenActivity.this, FingerprintDialogActivity.class);
                startActivity(menu_intent);
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only ENTER and CHANGE_CODE get extra handling; each key still goes on to the superclass.
        if (KeyEvent.KEYCODE_BACK == keyCode && action != null) {
            // Leaving the unlock screen sends the user to the home screen
            if (action.equals(AppLockManager.ACTION_ENTER)) {
                finish();
                Intent goHome = new Intent(Intent.ACTION_MAIN);
                goHome.addCategory(Intent.CATEGORY_HOME);
                goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goHome);
            } else if (action.equals(AppLockManager.ACTION_CHANGE_CODE)) {
                finish();
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Keep the pincode screen out of screenshots and the recent apps preview
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on resume, so FLAG_SECURE is on only while the screen is paused.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
