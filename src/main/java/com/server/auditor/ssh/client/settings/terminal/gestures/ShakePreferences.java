/*
 * Shake gesture settings: a list that picks the shake action and a 0..100 sensitivity seek bar.
 * For non-pro accounts, Terminal Tab actions are filtered out of the list and a stored Terminal
 * Tab choice is reset to "Disabled". The action list is saved through the base change handler,
 * while the sensitivity is left to the framework by returning true. Its summary and value text
 * come from SensitivityFormatter.
 */
package com.server.auditor.ssh.client.settings.terminal.gestures;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.mnm.seekbarpreference.SeekBarPreference;
import com.mnm.seekbarpreference.OnSeekBarListener;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;

public class ShakePreferences extends ListPreferenceBase
        implements Preference.OnPreferenceClickListener {
    private SeekBarPreference sensitivityPref;
    /**
     * Created in init before initSensitivity, which uses it at once.
     */
    private SensitivityFormatter formatter;

    public ShakePreferences(Context context,
                            PreferenceCategory prefsContainer) {
        super(context, prefsContainer);
    }

    private void initShakeAction() {
        ListPreference shakePreference = (ListPreference)findPreference(R.string.settings_key_shake_action);
        if (!AppSettings.getInstance().isProAccount()) {
            // Entries and entry values are filtered separately, so both arrays must hold their
            // Terminal Tab items at the same positions to stay aligned.
            shakePreference.setEntries(removeTerminalTabEntries(shakePreference.getEntries()));
            shakePreference.setEntryValues(removeTerminalTabEntries(shakePreference.getEntryValues()));
            // A stored Terminal Tab action is no longer among the values, so it is replaced with
            // "Disabled".
            if (shakePreference.getValue().contains("Terminal Tab"))
                shakePreference.setValue("Disabled");
        }
        bindEntrySummary(shakePreference);
        shakePreference.setOnPreferenceChangeListener(this);
    }

    private void initSensitivity() {
        sensitivityPref = (SeekBarPreference) findPreference(R.string.settings_key_shake_sensitivity);
        sensitivityPref.setMinValue(0);
        sensitivityPref.setMaxValue(100);
        sensitivityPref.setMinLabel("");
        sensitivityPref.setMaxLabel("");
        // Stored as an int under the preference's own key, 50 when unset.
        int sensitivity = preferences.getInt(sensitivityPref.getKey(), 50);
        sensitivityPref.setSummary(formatter.formatSensitivity(sensitivity));
        sensitivityPref.setOnPreferenceClickListener(this);
        sensitivityPref.setOnSeekBarChangeListener(new OnSeekBarListener() {
            @Override
            public void onSeekBarListener(int progress) {
                // Reads the bar's current value rather than the progress argument to build the
                // label.
                int sensitivity = sensitivityPref.getCurrentValue();
                sensitivityPref.setValueText(formatter.formatSensitivity(sensitivity));
                sensitivityPref.setSummary(formatter.formatSensitivity(sensitivity));
            }
        });
        sensitivityPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public void init() {
        // The formatter must exist before initSensitivity runs, because that method formats the
        // summary immediately.
        formatter = new SensitivityFormatter();
        initShakeAction();
        initSensitivity();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the sensitivity returns true, so the framework stores its int; the shake action
        // goes through the base handler.
        if (preference == sensitivityPref) {
            return true;
        } else
            return super.onPreferenceChange(preference, newValue);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Registered only on sensitivityPref, so the field is used regardless of the argument;
        // opening the bar refreshes its value text.
        int sensitivity = sensitivityPref.getCurrentValue();
        sensitivityPref.setValueText(formatter.formatSensitivity(sensitivity));
        return false;
    }

    // Maps a 0..100 value to a label; the first and last labels are kept for the two extremes.
    class SensitivityFormatter {
        private final String[] sensitivityLabels;
        private final int labelCount;

        public SensitivityFormatter() {
            // Reads labels through the outer section's activity, so the formatter is built per
            // section instance.
            sensitivityLabels = activity.getResources().getStringArray(R.array.shake_sensitivity);
            labelCount = sensitivityLabels.length;
        }

        public String formatSensitivity(int sensitivity) {
            // The two extremes get the first and last labels. Values in between are split into
            // steps of 100 / (labelCount - 2); with five labels the step is 33, so 50 gives index
            // 1 + 50 / 33 = 2. The array needs at least three labels, or the step divides by zero.
            if (sensitivity == 0)
                return sensitivityLabels[0];
            if (sensitivity == 100)
                return sensitivityLabels[labelCount - 1];

            int step = 100 / (labelCount - 2);
            return sensitivityLabels[1 + sensitivity / step];
        }
    }
}
