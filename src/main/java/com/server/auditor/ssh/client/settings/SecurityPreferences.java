/*
 * Runs the security settings section: fingerprint unlock, a PIN code or a lock pattern, the lock
 * timer, identity sync and analytics. A PIN or pattern check box never changes state directly. The
 * change stores a Runnable under a request code and launches a PIN or pattern screen through the
 * IntentLauncher. The host must forward the result to handleActivityResult, which saves any new
 * pattern and runs the stored Runnable only on RESULT_OK. The success actions check one method and
 * uncheck the other. init() and setLauncher() must both run before any change that launches a
 * screen. Options that need pro are greyed out, or they send the user to onboarding.
 */
package com.server.auditor.ssh.client.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.util.Settings;
import com.mnm.seekbarpreference.SeekBarPreference;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.settings.PreferenceSectionBase;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;

public class SecurityPreferences extends PreferenceSectionBase implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private CheckBoxPreference touchIdPreference;
    private CheckBoxPreference pinCodePreference;
    private CheckBoxPreference lockPatternPreference;
    private CheckBoxPreference analyticsPreference;
    private CheckBoxPreference syncIdentitiesPreference;
    private Preference changeCodePreference;
    private SeekBarPreference timerPreference;
    /**
     * Labels from R.array.time_pin_code, indexed by the timer seek bar position 0 to 21, so the
     * array needs at least 22 entries.
     */
    private String timeValues[];

    /**
     * Stays false unless the device runs API 23 or later, the fingerprint permission is granted,
     * and the hardware is present with at least one enrolled fingerprint.
     */
    private boolean touchIdAvailable = false;

    /**
     * Null until setLauncher is called, so a launch before then throws NullPointerException.
     */
    private IntentLauncher launcher;

    // Actions keyed by request code, run once the launched screen returns successfully.
    private SparseArray<Runnable> pendingActions = new SparseArray<>();

    /**
     * Fallback Runnable for request codes that have no stored action, such as 1002 and 1005.
     */
    private void noOp() {};

    /**
     * On success the action is posted to a Handler on the current thread's looper, so it runs
     * after handleActivityResult returns. The entry is removed in every case, so a cancelled
     * screen throws its action away.
     */
    private void runPendingAction(int requestCode, int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            new Handler().post(pendingActions.get(requestCode,this::noOp));
        }
        pendingActions.remove(requestCode);
    }

    /**
     * put replaces any action already stored under the same code. For example, code 1003 is shared
     * by clearing the pattern and changing it, and only the latest one survives.
     */
    private void storePendingAction(int requestCode, Runnable action) {
        pendingActions.put(requestCode, action);
    }

    /**
     * Only the lock-pattern action opens pattern creation. Every other value, including the
     * change-code action, opens PinScreenActivity with the set-code action.
     */
    private void launchPinScreen(String action, int requestCode) {
        if (action.equals("pin_screen_action_set_lock_pattern")) {
            Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, context, LockPatternActivity.class);
            launcher.launch(intent, requestCode);
        } else {
            Intent intent = new Intent(context, PinScreenActivity.class);
            intent.setAction("pin_screen_action_set_code");
            launcher.launch(intent, requestCode);
        }
    }

    /**
     * Uses request 1002, which has no stored action, but handleActivityResult still saves the new
     * pattern for that code.
     */
    private void launchSetLockPattern() {
        launchPinScreen("pin_screen_action_set_lock_pattern", 1002);
    }

    /**
     * Runs after the pattern is confirmed under 1003. Clearing the stored pattern string here
     * keeps hasPinCode-style checks and the box in agreement.
     */
    private void clearLockPattern() {
        lockPatternPreference.setChecked(false);
        preferences
                .edit()
                .putString("pin_screen_lock_code", "")
                .apply();
        updatePinOptions();
    }

    private void selectLockPattern() {
        lockPatternPreference.setChecked(true);
        pinCodePreference.setChecked(false);
        updatePinOptions();
    }

    /**
     * Second step after the PIN is confirmed under 1016: it stores confirmLockPatternSelected for
     * 1001 and then opens pattern creation.
     */
    private void launchLockPatternSetup() {
        storePendingAction(1001, this::confirmLockPatternSelected);
        launchPinScreen("pin_screen_action_set_lock_pattern", 1001);
    }

    /**
     * Drops the stored PIN code, so the newly created pattern is the only lock left.
     */
    private void confirmLockPatternSelected() {
        lockPatternPreference.setChecked(true);
        pinCodePreference.setChecked(false);
        preferences
                .edit()
                .putString("pin_screen_intent_code", "")
                .apply();
        updatePinOptions();
    }

    /**
     * Runs only after the PIN screen confirms under 1006, so switching the PIN off requires the
     * current code.
     */
    private void disablePinCode() {
        pinCodePreference.setChecked(false);
        preferences
                .edit()
                .putString("pin_screen_intent_code", "")
                .apply();
        updatePinOptions();
    }

    /**
     * The pattern box is unchecked only when it is enabled. Unlike selectPinCode, the stored
     * pattern string is left as it is.
     */
    private void enablePinCode() {
        pinCodePreference.setChecked(true);
        if (lockPatternPreference.isEnabled())
            lockPatternPreference.setChecked(false);
        updatePinOptions();
    }

    /**
     * Second step after the pattern is confirmed under 1013: it stores selectPinCode for 1004 and
     * then opens the PIN setup screen.
     */
    private void launchPinSetup() {
        storePendingAction(1004, this::selectPinCode);
        launchPinScreen("pin_screen_action_set_code", 1004);
    }

    /**
     * Clears the stored pattern, so the new PIN becomes the only lock.
     */
    private void selectPinCode() {
        pinCodePreference.setChecked(true);
        lockPatternPreference.setChecked(false);
        preferences
                .edit()
                .putString("pin_screen_lock_code", "")
                .apply();
        updatePinOptions();
    }


    /**
     * Supplied by the host to start a screen for a result. The result must come back through
     * handleActivityResult with the same request code.
     */
    public interface IntentLauncher {
        void launch(Intent intent, int requestCode);
    }

    public SecurityPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    public void init() {
        // Loaded before setupPreferences because updateTimerSummary indexes this array during
        // setup.
        timeValues = context.getResources().getStringArray(R.array.time_pin_code);
        setupPreferences();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        // Both pattern-creation codes save the returned pattern as a string. This happens before
        // runPendingAction, so the action that selects the pattern runs after it is stored.
        // Comparison results under 1003 are not saved here.
        if ((requestCode == 1001 || requestCode == 1002) && resultCode == Activity.RESULT_OK) {
            char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
            preferences.edit().putString("pin_screen_lock_code", String.valueOf(pattern)).apply();
        }

        runPendingAction(requestCode, resultCode);

        // This refresh sees the old check box state; the posted action runs later and refreshes
        // again itself.
        updatePinOptions();

    }

    public void setLauncher(IntentLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Without pro features, onboarding opens with code 106, and the box keeps its old state
        // because false is returned.
        if (preference == touchIdPreference) {
            if (AppSettings.getInstance().hasProFeatures()) {
                touchIdPreference.setChecked((Boolean) newValue);
            } else {
                OnboardingActivity.start((AppCompatActivity) context, 106);
            }
        }

        else if (preference == pinCodePreference) {
            // PIN on while a pattern is active goes through three steps: confirm under 1013, then
            // launchPinSetup, then set the code under 1004, then selectPinCode. With no pattern
            // active, setting the code under 1004 leads straight to enablePinCode.
            if ((Boolean)newValue) {
                if (lockPatternPreference.isChecked()) {
                    storePendingAction(1013, this::launchPinSetup );
                    Intent intent = new Intent(context, PinScreenActivity.class);
                    intent.setAction("pin_screen_action_confirm");
                    launcher.launch(intent, 1013);
                } else {

                    storePendingAction(1004, this::enablePinCode);
                    launchPinScreen("pin_screen_action_set_code", 1004);
                }
            } else {
                // PIN off: the PIN screen confirms under 1006, and then disablePinCode runs.
                storePendingAction(1006, this::disablePinCode);
                Intent intent = new Intent(context, PinScreenActivity.class);
                intent.setAction("pin_screen_action_confirm");
                launcher.launch(intent, 1006);
            }
            updatePinOptions();

        }

        else if (preference == lockPatternPreference) {
            if (AppSettings.getInstance().hasProFeatures()) {
                if ((Boolean) newValue) {
                    // Pattern on while a PIN is active: confirm the PIN under 1016, then create
                    // the pattern under 1001, then confirmLockPatternSelected. With no PIN active,
                    // creating under 1001 leads to selectLockPattern.
                    if (pinCodePreference.isChecked()) {
                        storePendingAction(1016, this::launchLockPatternSetup );
                        Intent intent = new Intent(context, PinScreenActivity.class);
                        intent.setAction("pin_screen_action_confirm");
                        launcher.launch(intent, 1016);
                    } else {
                        storePendingAction(1001, this::selectLockPattern);
                        launchPinScreen("pin_screen_action_set_lock_pattern", 1001);
                    }
                } else {
                    // Pattern off requires comparing the current pattern under 1003 before
                    // clearLockPattern runs.
                    storePendingAction(1003, this::clearLockPattern);
                    Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, context, LockPatternActivity.class);
                    launcher.launch(intent, 1003);
                }
                updatePinOptions();
            } else {
                // Without pro features the box is forced unchecked and onboarding opens with code
                // 112.
                lockPatternPreference.setChecked(false);
                OnboardingActivity.start((AppCompatActivity) context, 112);
            }

        }

        else if (preference == timerPreference) {
            // The seek bar stores the chosen position itself.
            return true;
        }

        else if (preference == syncIdentitiesPreference) {
            if (AppSettings.getInstance().hasProFeatures()) {
                // The box is checked before SASettings is built from the context and sent through
                // the sync service helper.
                syncIdentitiesPreference.setChecked((Boolean) newValue);
                SASettings syncAllIdentities = new SASettings(context);
                AppComponent.getInstance().getSyncServiceHelper().putSettings(syncAllIdentities);
                if ((Boolean)newValue) {
                    ContentValues identityItems = new ContentValues();
                    identityItems.put("status", Integer.valueOf(1));
                    AppComponent.getInstance().getIdentityDBAdapter().markTableAsUpdateFailed();
                }
            } else {
                OnboardingActivity.start((AppCompatActivity)context, 105);
            }

        }

        else if (preference == analyticsPreference) {
             // Mirrors the new value onto the box, since returning false keeps the framework from
             // doing so.
             if ((Boolean)newValue){
                 analyticsPreference.setChecked(true);
             } else {
                 analyticsPreference.setChecked(false);
             }
        }

        // Returning false stops the framework from saving newValue (the timer excepted). The PIN
        // and pattern checkboxes keep their state until a pending action runs on a successful
        // result, and the other branches set their state themselves.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference == changeCodePreference) {
            // PIN active: opens the PIN screen under 1005, which has no stored action. Pattern
            // active: confirm the pattern under 1003, then create a new one under 1002, which
            // handleActivityResult saves.
            if (pinCodePreference.isChecked()) {
                launchPinScreen("pin_screen_action_change_code", 1005);
            } else if (lockPatternPreference.isChecked()) {
                storePendingAction(1003, this::launchSetLockPattern);
                Intent intent = new Intent(context, PinScreenActivity.class);
                intent.setAction("pin_screen_action_confirm");
                launcher.launch(intent, 1003);
            }
        }

        // Refreshes the label and summary from the seek bar's current position.
        if (preference == timerPreference) {
            int which = timerPreference.getCurrentValue();
            timerPreference.setValueText(timeValues[which]);
            updateTimerSummary(which);
        }

        return false;
    }

    private void setupPreferences() {
        touchIdPreference = (CheckBoxPreference) findPreference(R.string.settings_key_touch_id);
        pinCodePreference = (CheckBoxPreference) findPreference(R.string.settings_key_pin_code);
        lockPatternPreference = (CheckBoxPreference) findPreference(R.string.settings_key_lockpattern);
        changeCodePreference = findPreference(R.string.settings_key_change_code);
        timerPreference = (SeekBarPreference) findPreference(R.string.settings_key_pin_code_timer);

        updateTouchId();
        // The PIN box stays checked only if it was checked before and a PIN code is stored.
        pinCodePreference.setChecked(hasPinCode() && pinCodePreference.isChecked());
        updatePinOptions();

        // Wipes the stored codes for any method whose box is unchecked, so the stored codes match
        // the boxes.
        if (!pinCodePreference.isChecked())
            preferences.edit().putString("pin_screen_intent_code", "").apply();

        if (!lockPatternPreference.isChecked())
            preferences.edit().putString("pin_screen_lock_code", "").apply();

        // Without pro features, the pattern box stays in place but is greyed out, and its change
        // handler redirects to onboarding.
        if (AppSettings.getInstance().hasProFeatures()) {
            category.addPreference(lockPatternPreference);
        } else {
            String title = context.getString(R.string.settings_use_lock_pattern_title);
            SpannableString titleText = new SpannableString(title);
            titleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, titleText.length(), 0);
            lockPatternPreference.setTitle(titleText);
            String summary = context.getString(R.string.settings_upgrade_to_pro);
            SpannableString summaryText = new SpannableString(summary);
            // The underline covers the first 18 characters, so the upgrade string must be at least
            // that long or setSpan throws.
            summaryText.setSpan(new UnderlineSpan(), 0, 18, 0);
            summaryText.setSpan(new StyleSpan(Typeface.ITALIC), 0, summaryText.length(), 0);
            summaryText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, summaryText.length(), 0);
            lockPatternPreference.setSummary(summaryText);
        }

        touchIdPreference.setOnPreferenceChangeListener(this);
        pinCodePreference.setOnPreferenceChangeListener(this);
        lockPatternPreference.setOnPreferenceChangeListener(this);
        timerPreference.setOnPreferenceChangeListener(this);
        changeCodePreference.setOnPreferenceClickListener(this);
        timerPreference.setOnPreferenceClickListener(this);

        // Reads the stored seek bar position, defaulting to 5; the range 0 to 21 must match the
        // size of timeValues.
        int which = preferences.getInt(timerPreference.getKey(), 5);
        timerPreference.setDefaultValue(5);
        timerPreference.setMaxValue(21);
        timerPreference.setMinValue(0);
        timerPreference.setMaxLabel(context.getString(R.string.settings_never));
        timerPreference.setMinLabel(context.getString(R.string.settings_immediately));
        updateTimerSummary(which);

        // Moving the seek bar updates the label and summary straight away through setTimerValue.
        timerPreference.setOnSeekBarChangeListener(this::setTimerValue);

        setupSyncIdentities();
        setupAnalytics();

        // Turns on the lock pattern library's auto-save setting.
        Settings.Security.setAutoSavePattern(context, true);
    }

    // Positions 0 and 21 are "immediately" and "never", shown without the time format.
    private void updateTimerSummary(int which) {
        // For example, position 5 places timeValues[5] into the time summary format.
        if (which == 21 || which == 0)
            timerPreference.setSummary(timeValues[which]);
        else
            timerPreference.setSummary(String.format(
                    context.getString(R.string.settings_pin_code_time_summary_format), timeValues[which]));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void updateTouchId() {
        // A result of 0 is PackageManager.PERMISSION_GRANTED. A null manager leaves
        // touchIdAvailable unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            final boolean hasPermission =
                    ContextCompat.checkSelfPermission(
                            context, Manifest.permission.USE_FINGERPRINT) == 0;
            if (hasPermission && manager != null) {
                touchIdAvailable = manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
            }
        }

        // The fingerprint box is added with its title when available, and removed otherwise.
        if (touchIdAvailable) {
            category.addPreference(touchIdPreference);
            String title = context.getString(R.string.settings_use_touch_id_title);
            touchIdPreference.setTitle(title);
        } else {
            category.removePreference(touchIdPreference);
        }
    }

    private void setTimerValue(int which) {
        timerPreference.setValueText(timeValues[which]);
        updateTimerSummary(which);
    }

    /**
     * Change-code and timer appear only while a PIN or pattern is active. Their titles follow the
     * PIN when it is checked and the pattern otherwise. With neither active, the titles reset to
     * the PIN wording and both entries are removed.
     */
    private void updatePinOptions() {
        if (pinCodePreference.isChecked() || lockPatternPreference.isChecked()) {
            updateTouchId();
            category.addPreference(changeCodePreference);
            category.addPreference(timerPreference);
            if (pinCodePreference.isChecked()) {
                changeCodePreference.setTitle(R.string.settings_change_pin_code_title);
                timerPreference.setTitle(R.string.pin_code_time);
            } else {
                changeCodePreference.setTitle(R.string.change_lock_pattern);
                timerPreference.setTitle(R.string.lock_pattern_time);
            }
        } else {
            changeCodePreference.setTitle(R.string.settings_change_pin_code_title);
            timerPreference.setTitle(R.string.pin_code_time);
            category.removePreference(changeCodePreference);
            category.removePreference(timerPreference);

        }
    }

    private boolean hasPinCode() {
        // A missing key reads as "", so it counts as no PIN code.
        return !TextUtils.isEmpty(preferences.getString("pin_screen_intent_code", ""));
    }

    private void setupSyncIdentities() {
        syncIdentitiesPreference= (CheckBoxPreference) findPreference(R.string.settings_key_sync_identities);

        // Sync defaults to true when unset. When identity sync is locked, the box is greyed out
        // and unchecked, and it is not added.
        boolean syncIdentitiesSharedPrefState = preferences.getBoolean(context.getString(R.string.settings_key_sync_identities), true);
        syncIdentitiesPreference.setChecked(syncIdentitiesSharedPrefState);

        syncIdentitiesPreference.setOnPreferenceChangeListener(this);
        if (AppSettings.getInstance().isIdentitySyncLocked()!=true) {
            category.addPreference(syncIdentitiesPreference);
        }else {
            String title = context.getString(R.string.title_prefs_sync_key);
            SpannableString titleText = new SpannableString(title);
            titleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, titleText.length(), 0);
            syncIdentitiesPreference.setTitle(titleText);
            String summary = context.getString(R.string.settings_upgrade_to_pro);
            SpannableString summaryText = new SpannableString(summary);
            summaryText.setSpan(new UnderlineSpan(), 0, 18, 0);
            summaryText.setSpan(new StyleSpan(Typeface.ITALIC), 0, summaryText.length(), 0);
            summaryText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, summaryText.length(), 0);
            syncIdentitiesPreference.setSummary(summaryText);
            syncIdentitiesPreference.setChecked(false);
        }
    }

    private void setupAnalytics() {
        analyticsPreference = (CheckBoxPreference) findPreference(R.string.settings_key_enable_sending_ga);

        // Analytics defaults to false when unset, and the box is always added to the category.
        boolean analyticsSharedPrefState = preferences.getBoolean(context.getString(R.string.settings_key_enable_sending_ga), false);
        analyticsPreference.setChecked(analyticsSharedPrefState);

        analyticsPreference.setOnPreferenceChangeListener(this);
        category.addPreference(analyticsPreference);
    }

}
