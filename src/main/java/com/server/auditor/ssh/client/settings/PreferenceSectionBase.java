package com.server.auditor.ssh.client.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

/**
 * One section of the settings screen. A section works on the preferences of its category, found
 * by the string resource holding their key, and reads and writes the app's default shared
 * preferences.
 */
public abstract class PreferenceSectionBase {

    protected final Context context;
    /** The hosting activity, or null when the section was built with another kind of context. */
    protected final Activity activity;
    protected final PreferenceCategory category;
    protected final SharedPreferences preferences;

    public PreferenceSectionBase(Context context, PreferenceCategory category) {
        this.context = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.category = category;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Looks up the section's preferences and registers its listeners. */
    public abstract void init();

    protected Preference findPreference(int keyRes) {
        return category.findPreference(context.getString(keyRes));
    }

    /** Shows the label of the selected entry as the summary. */
    protected void bindEntrySummary(ListPreference preference) {
        preference.setSummary(preference.getEntry());
    }

    /** Selects the stored value, if any, and shows its label as the summary. */
    protected void bindListPreference(ListPreference preference) {
        String stored = preferences.getString(preference.getKey(), null);
        if (stored != null) {
            preference.setValue(stored);
        }
        bindEntrySummary(preference);
    }

    /**
     * Puts the stored number (or min when none is stored) into the preference, so its input
     * dialog opens with the value in use.
     */
    protected void showNumberInput(EditTextPreference preference, int min) {
        preference.setText(preferences.getString(preference.getKey(), String.valueOf(min)));
    }

    /**
     * Stores newValue as a string under the preference's key when it is a whole number from min
     * to max, and shows it in the summary through the format resource. Anything else is refused:
     * nothing is stored and the summary keeps the stored value.
     *
     * @return whether the value was stored
     */
    protected boolean validateAndStore(Preference preference, Object newValue, int min, int max,
                                       int summaryFormatRes) {
        int value;
        try {
            value = Integer.parseInt(String.valueOf(newValue).trim());
        } catch (NumberFormatException e) {
            return false;
        }
        if (value < min || value > max) {
            return false;
        }
        String stored = String.valueOf(value);
        preferences.edit().putString(preference.getKey(), stored).apply();
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(stored);
        }
        preference.setSummary(String.format(context.getString(summaryFormatRes), stored));
        return true;
    }
}
