/*
 * Manages the fingerprint gesture settings: one check box that turns gestures on and four lists
 * that pick an action for each swipe direction. Turning the box on works only on Android O or
 * later, only for pro accounts, and only once FingerprintUtils reports the accessibility service
 * enabled; otherwise a dialog can send the user to the system accessibility settings through the
 * ActivityLauncher supplied by the host. setFingerprintEnabled applies the final state and shows
 * or hides the four swipe lists by adding them to or removing them from the category. The swipe
 * lists themselves are saved by the base class change handler.
 */
package com.server.auditor.ssh.client.settings.terminal.gestures;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.FingerprintUtils;

public class FingerprintPreferences extends ListPreferenceBase {
    /**
     * Sent with the accessibility settings intent so the host can recognize that result.
     */
    private static final int FINGERPRINT_ACCESSIBILITY_SETTINGS_REQUEST_CODE = 1007;

    private Context context;
    private CheckBoxPreference swipeEnablePref;
    private ListPreference swipeUpPref;
    private ListPreference swipeDownPref;
    private ListPreference swipeLeftPref;
    private ListPreference swipeRightPref;
    /**
     * Must be set through setActivityLauncher before the user agrees in the dialog, because
     * openAccessibilitySettings calls it without a null check.
     */
    private ActivityLauncher activityLauncher;

    /**
     * Lets the host start an activity for a result, since this class holds only a Context.
     */
    public interface ActivityLauncher {
        void launch(final Intent intent, final int requestCode);
    }

    public FingerprintPreferences(Context context,
                                  PreferenceCategory prefsContainer) {
        super(context, prefsContainer);
        this.context = context;
    }

    /**
     * Negative button handler: declining leaves the box and the lists unchanged.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Returns false so the framework does not store the new check state; applyFingerprintToggle
     * decides, and on success sets it through setFingerprintEnabled.
     */
    private boolean onFingerprintToggled(Preference preference, Object newValue) {
        applyFingerprintToggle((Boolean) newValue);
        return false;
    }

    private void onAgreeClicked(DialogInterface dialog, int which) {
        openAccessibilitySettings();
    }

    private void applyFingerprintToggle(boolean isChecked) {
        // Below Android O nothing happens, so the box keeps its previous state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppSettings.getInstance().isProAccount()) {
                if (FingerprintUtils.isAccessibilityServiceEnabled(context)) {
                    setFingerprintEnabled(isChecked);
                } else {
                    // While the accessibility service is off, the box stays unchanged and the
                    // dialog offers to open the system settings through onAgreeClicked.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.settings_alert_dialog_fingerprint_title)
                            .setMessage(R.string.settings_alert_dialog_fingerprint_message)
                            .setPositiveButton(R.string.settings_alert_dialog_fingerprint_agree,
                                    (dialog, which) -> onAgreeClicked(dialog, which))
                            .setNegativeButton(R.string.settings_alert_dialog_fingerprint_disagree,
                                    (dialog, which) -> ignoreDialogClick(dialog, which))
                            .show();
                }
            } else {
                // Non-pro accounts go to onboarding with request code 106.
                OnboardingActivity.start((AppCompatActivity) context, 106);
            }
        }
    }

    private void bindPreferences() {
        swipeEnablePref = (CheckBoxPreference) findPreference(R.string.settings_key_fingerprint_enable);
        swipeEnablePref.setOnPreferenceChangeListener(this);

        swipeUpPref = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_up);
        swipeDownPref = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_down);
        swipeLeftPref = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_left);
        swipeRightPref = (ListPreference) findPreference(R.string.settings_key_fingerprint_swipe_right);

        bindEntrySummary(swipeUpPref);
        bindEntrySummary(swipeDownPref);
        bindEntrySummary(swipeLeftPref);
        bindEntrySummary(swipeRightPref);

        // Replaces the listener set above, so toggles reach onFingerprintToggled rather than the
        // inherited list handler.
        swipeEnablePref.setOnPreferenceChangeListener((Preference preference, Object newValue)
                -> onFingerprintToggled(preference, newValue));

        // The swipe lists use the inherited handler, which stores the value and shows its entry
        // label.
        swipeUpPref.setOnPreferenceChangeListener(this);
        swipeDownPref.setOnPreferenceChangeListener(this);
        swipeLeftPref.setOnPreferenceChangeListener(this);
        swipeRightPref.setOnPreferenceChangeListener(this);
    }

    private void openAccessibilitySettings() {
        Intent accessibilityOptionsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        activityLauncher.launch(accessibilityOptionsIntent, FINGERPRINT_ACCESSIBILITY_SETTINGS_REQUEST_CODE);
    }

    @Override
    public void init() {
        bindPreferences();
    }

    public void setActivityLauncher(ActivityLauncher activityLauncher) {
        this.activityLauncher = activityLauncher;
    }

    public void setFingerprintEnabled(boolean isEnabled) {
        // The box is set first so that isChecked reflects isEnabled. For pro accounts the lists
        // follow it, while other accounts always have the lists hidden and a grayed title and
        // italic summary, with the first 18 characters of the summary underlined.
        swipeEnablePref.setChecked(isEnabled);
        if (AppSettings.getInstance().isProAccount()) {
            if (swipeEnablePref.isChecked())
                showSwipeActions();
            else hideSwipeActions();
        } else {
            hideSwipeActions();
            SpannableString spannableString = new SpannableString(context.getString(R.string.settings_fingerprint_swipe_enable_title));
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, spannableString.length(), 0);
            swipeEnablePref.setTitle(spannableString);
            spannableString = new SpannableString(context.getString(R.string.settings_upgrade_to_pro));
            spannableString.setSpan(new UnderlineSpan(), 0, 18, 0);
            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, spannableString.length(), 0);
            swipeEnablePref.setSummary(spannableString);
        }
    }

    public void removeAllSwipePreferences() {
        // Removes the toggle as well as the four lists; showSwipeActions adds back only the lists.
        category.removePreference(swipeEnablePref);
        category.removePreference(swipeUpPref);
        category.removePreference(swipeDownPref);
        category.removePreference(swipeLeftPref);
        category.removePreference(swipeRightPref);
    }

    public void hideSwipeActions() {
        category.removePreference(swipeUpPref);
        category.removePreference(swipeDownPref);
        category.removePreference(swipeLeftPref);
        category.removePreference(swipeRightPref);
    }

    public void showSwipeActions() {
        // Adds the four lists back in up, down, left, right order.
        category.addPreference(swipeUpPref);
        category.addPreference(swipeDownPref);
        category.addPreference(swipeLeftPref);
        category.addPreference(swipeRightPref);
    }
}
