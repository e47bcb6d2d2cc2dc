/*
 * Base for gesture sections whose list preferences hold string values. It removes "Terminal Tab"
 * choices from entry arrays and supplies a shared change handler that writes the value itself.
 */
package com.server.auditor.ssh.client.settings.terminal.gestures;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.settings.PreferenceSectionBase;

import java.util.ArrayList;
import java.util.List;

abstract class ListPreferenceBase extends PreferenceSectionBase
        implements Preference.OnPreferenceChangeListener {
    ListPreferenceBase(Context context, PreferenceCategory category) {
        super(context, category);
    }

    /**
     * Keeps every entry whose text does not contain "Terminal Tab", in order; for example
     * ["Disabled", "New Terminal Tab"] gives ["Disabled"].
     */
    protected String[] removeTerminalTabEntries(CharSequence[] entries) {
        final List<String> entriesWithoutTerminalTab = new ArrayList<>();
        for (CharSequence entry : entries) {
            if (!entry.toString().contains("Terminal Tab"))
                entriesWithoutTerminalTab.add(entry.toString());
        }
        return entriesWithoutTerminalTab.
                toArray(new String[entriesWithoutTerminalTab.size()]);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Writes the string under the preference key, updates the list and shows the entry label
        // for the new value. Returning false stops the framework from storing the value a second
        // time.
        preferences.edit().putString(preference.getKey(), (String) newValue).apply();
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setValue((String) newValue);
        preference.setSummary(((ListPreference) preference).getEntry());
        return false;
    }
}
