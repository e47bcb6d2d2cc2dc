/*
 * Sets up five connection settings entries and acts as their change and click listener. init()
 * must run first: it looks up each entry by its key resource, fills in summaries from shared
 * preferences and registers the listeners, and the callbacks tell entries apart by comparing
 * against the fields it fills. Numeric values are checked with validateAndStore against a minimum
 * and maximum, or entered through a number dialog. The check box and the list apply their own new
 * state, because both callbacks return false.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.settings.NumberInputDialog;
import com.server.auditor.ssh.client.settings.PreferenceSectionBase;

public class ConnectionPreferences extends PreferenceSectionBase
        implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {


    /**
     * Typed as a plain Preference, unlike the other fields, because it is edited through
     * NumberInputDialog rather than a built-in dialog.
     */
    private Preference keepAliveIntervalPreference;
    private EditTextPreference keepAliveMaxCountPreference;
    private CheckBoxPreference detectOsPreference;
    private CheckBoxPreference parseHistoryPreference;
    private ListPreference backgroundTimeoutPreference;

    public ConnectionPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    private void setupKeepAliveInterval() {
        keepAliveIntervalPreference = findPreference(R.string.settings_key_keep_alive_interval);
        // The summary reads the "keep_alive_interval" string, using "60" when the key is unset,
        // and places it in the seconds format string.
        keepAliveIntervalPreference.setSummary(String.format(
                context.getString(R.string.settings_summary_format_seconds), preferences.getString("keep_alive_interval", String.valueOf(60))));
        keepAliveIntervalPreference.setOnPreferenceClickListener(this);
    }

    private void setupKeepAliveMaxCount() {
        keepAliveMaxCountPreference = (EditTextPreference) findPreference(R.string.settings_key_keep_alive_max_count);
        // Shows the raw stored count and falls back to "1" when unset.
        keepAliveMaxCountPreference.setSummary(
                preferences.getString("keep_alive_max_count", String.valueOf(1))
        );
        // Makes the inline edit box bring up a numeric keyboard.
        keepAliveMaxCountPreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        keepAliveMaxCountPreference.setOnPreferenceClickListener(this);
        keepAliveMaxCountPreference.setOnPreferenceChangeListener(this);
    }

    private void setupDetectOs() {
        detectOsPreference = (CheckBoxPreference) findPreference(R.string.settings_key_detect_os);
        detectOsPreference.setOnPreferenceChangeListener(this);
    }

    private void setupParseHistory() {
        parseHistoryPreference = (CheckBoxPreference) findPreference(R.string.settings_key_parse_history);
        parseHistoryPreference.setOnPreferenceClickListener(this);
        // The parse-history check box appears in the category only with pro features; otherwise it
        // is removed.
        if (AppSettings.getInstance().hasProFeatures()) {
            category.addPreference(parseHistoryPreference);
        } else {
            category.removePreference(parseHistoryPreference);
        }
    }

    private void setupBackgroundTimeout() {
        backgroundTimeoutPreference = (ListPreference) findPreference(R.string.settings_key_background_timeout);
        bindListPreference(backgroundTimeoutPreference);
        backgroundTimeoutPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void init() {
        // Each setup step fills the field that the callbacks compare against, so this must finish
        // before any listener can fire.
        setupKeepAliveInterval();
        setupKeepAliveMaxCount();
        setupDetectOs();
        setupParseHistory();
        setupBackgroundTimeout();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == keepAliveIntervalPreference) {

            // Accepts an interval from 0 up to Integer.MAX_VALUE and shows it in the seconds
            // summary format.
            validateAndStore(preference,  newValue, 0, Integer.MAX_VALUE, R.string.settings_summary_format_seconds);

        }

        else if (preference == keepAliveMaxCountPreference) {

            // The count must be at least 1, and the summary shows it with the default format.
            validateAndStore(keepAliveMaxCountPreference, newValue, 1, Integer.MAX_VALUE, R.string.settings_summary_default);

        }

        else if (preference == detectOsPreference) {

            // The check box is set by hand because returning false below stops the framework from
            // saving it.
            detectOsPreference.setChecked((Boolean) newValue);

        }

        else if (preference == backgroundTimeoutPreference) {
            // Saves the chosen value under the entry's own key, then selects it in the list. The
            // summary shows the entry label that matches that value, not the raw value.
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            backgroundTimeoutPreference.setValue((String) newValue);
            backgroundTimeoutPreference.setSummary(backgroundTimeoutPreference.getEntry());
        }

        // Returning false stops the framework from persisting newValue; each branch above stores
        // or applies the value itself.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference == keepAliveIntervalPreference) {

            // Opens a seconds dialog limited to 1 through Integer.MAX_VALUE with 60 as the
            // default, and reports back to this object.
            NumberInputDialog dialog = new NumberInputDialog(
                    context, preference, R.string.settings_seconds, 1, Integer.MAX_VALUE, 60);
            dialog.setListener(this);
            dialog.show();

        }

        else if (preference == keepAliveMaxCountPreference) {

            showNumberInput(keepAliveMaxCountPreference, 1);

        }

        // Returning false lets the framework go on with its own click handling for the entry.
        return false;
    }
}
