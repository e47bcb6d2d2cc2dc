/*
 * Builds and drives the terminal section of the settings screen. init looks up each preference in
 * the category, fills in its summary from stored values and registers this object as its change or
 * click listener. Later clicks and changes come back through onPreferenceClick and
 * onPreferenceChange, which identify the preference by comparing it with the fields set during
 * init. Font, bell and back-buffer values are edited in dialogs or fragments whose callbacks write
 * SharedPreferences and refresh the summary, and font edits are also pushed to the sync service
 * through saveSettings. Autocomplete can only be changed on a pro account; other users are sent to
 * onboarding.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.valmenex.terminal.colors.ColorSchemes;
import com.mnm.seekbarpreference.SeekBarPreference;
import com.mnm.seekbarpreference.OnSeekBarListener;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsFragment;
import com.server.auditor.ssh.client.fragments.tags.ColorSchemeDialog;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.settings.NumberInputDialog;
import com.server.auditor.ssh.client.settings.PreferenceSectionBase;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.utils.dialogs.BellSettingsDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Terminal section of the settings screen. Both listener methods return false, so the framework
 * never stores a change by itself; each branch writes the value or updates the preference on its
 * own. The cursor speed alone returns true, so its seek bar stores the chosen value.
 */
public class TerminalPreferences extends PreferenceSectionBase
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * These fields are filled by the init steps, and both listener methods match on them by
     * reference, so init must run before any callback arrives.
     */
    private PreferenceScreen fontScreen;
    private Preference backBufferPref;
    private Preference shortcutsPref;
    private ListPreference emulationTypePref;
    private ListPreference terminalStylePref;
    private ListPreference hotkeysPref;
    private PreferenceScreen bellScreen;
    private CheckBoxPreference pinchToZoomPref;
    private SeekBarPreference cursorSpeedPref;
    private CheckBoxPreference preventSleepPref;
    private CheckBoxPreference autocompletePref;


    /**
     * Used to put the font dialog and the shortcuts screen into R.id.content_frame.
     */
    private final FragmentManager fragmentManager;

    public TerminalPreferences(Context activity,
                               FragmentManager fragmentManager,
                               PreferenceCategory category) {
        super(activity, category);
        this.fragmentManager = fragmentManager;
    }

    /**
     * Maps a stored font file path to its display name by position, so FontArray and FontValues
     * must list the same fonts in the same order and the path must be present in FontValues for
     * indexOf to find it.
     */
    private String fontNameFor(String fontPath) {
        List<String> names = Arrays.asList(activity.getResources().getStringArray(R.array.FontArray));
        List<String> values = Arrays.asList(activity.getResources().getStringArray(R.array.FontValues));
        int index = values.indexOf(fontPath);
        String name = names.get(index);
        return name;
    }

    /**
     * Shows the color scheme dialog in place of the current content and adds it to the back stack,
     * so Back returns to the settings.
     */
    private void showFontDialog(final Preference pref) {
        android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        ColorSchemeDialog.ColorSchemeListener colorSetListener = new ColorSchemeDialog.ColorSchemeListener() {
            @Override
            public void onFontChanged(Integer fontSize,
                                          String colorScheme,
                                          ColorSchemeDialog.TerminalFontOption font) {
                // Each value falls back to what is already stored: a null fontSize keeps the
                // stored size (default "8") and an empty colorScheme keeps the stored scheme,
                // while font is used as given and must not be null.
                SharedPreferences sp = pref.getSharedPreferences();
                String fontSizeValue = sp.getString("fontSize", "8");
                if (fontSize != null)
                    fontSizeValue = Integer.toString(fontSize.intValue());
                String colorSchemeValue = preferences.getString("color_scheme_settings",
                        ColorSchemes.getDefaultSchemeName());
                if (!TextUtils.isEmpty(colorScheme))
                    colorSchemeValue = colorScheme;
                String tname = font.path;
                SharedPreferences.Editor editor = pref.getEditor();
                // The font's file path is stored under fontTerminal, but the summary shows its
                // display name, for example scheme/12/name in the same layout initFontSettings
                // builds.
                editor.putString("color_scheme_settings", colorSchemeValue)
                        .putString("fontSize", fontSizeValue)
                        .putString("fontTerminal", tname)
                        .apply();
                pref.setSummary(String.format("%s/%s/%s", colorSchemeValue, fontSizeValue, font.name));
                // After the local write, the full settings set is also sent to the sync service.
                saveSettings();
            }
        };
        ColorSchemeDialog newFragment = ColorSchemeDialog.newInstance(true);
        newFragment.setListener(colorSetListener);
        ft.replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
    }

    /**
     * Builds the scheme/size/font summary that the font dialog callback later rewrites, turning
     * the stored font path into its display name first.
     */
    private void initFontSettings() {
        String colorSchemeValue = preferences.getString("color_scheme_settings",
                ColorSchemes.getDefaultSchemeName());
        String fontSize = preferences.getString("fontSize", "8");
        String fontTerminal = fontNameFor(preferences.getString("fontTerminal",
                "fonts/SourceCodePro-Medium.ttf"));
        fontScreen = (PreferenceScreen) findPreference(R.string.settings_key_font_settings);
        fontScreen.setSummary(String.format("%s/%s/%s", colorSchemeValue, fontSize, fontTerminal));
        fontScreen.setOnPreferenceClickListener(this);
    }

    private void showBellDialog(final Preference pref) {
        BellSettingsDialog.BellSettingsListener bellSettingsListener =
                new BellSettingsDialog.BellSettingsListener() {
                    @Override
                    public void onBellSettingsChanged(boolean enableBell, boolean enableVibration, boolean enableSound) {
                        // Stores the three bell flags with commit, which writes synchronously,
                        // before the summary is chosen.
                        pref.getEditor().putBoolean("bell_settings", enableBell)
                                .putBoolean("bell_vibration", enableVibration)
                                .putBoolean("bell_sound", enableSound)
                                .commit();
                        // A disabled bell always shows the disabled text; otherwise both flags
                        // give the combined text, one flag gives its own text and neither gives
                        // the none text. For example, vibration false and sound true shows
                        // settings_bell_sound.
                        if (enableBell) {
                            pref.setSummary(enableVibration & enableSound ? R.string.settings_bell_vibration_and_sound : enableVibration ?
                                    R.string.settings_bell_vibration : enableSound ?
                                    R.string.settings_bell_sound : R.string.settings_bell_none);
                        } else pref.setSummary(R.string.settings_bell_disabled);
                    }
                };
        // A new dialog and listener are built on every click, each bound to the clicked
        // preference.
        BellSettingsDialog bellSettingsDialog = new BellSettingsDialog(activity);
        bellSettingsDialog.setListener(bellSettingsListener);
        bellSettingsDialog.createDialog().show();
    }

    private void initEmulationType() {
        emulationTypePref = (ListPreference)findPreference(R.string.settings_key_emulation_type);
        // The summary is the raw stored value, "xterm-256color" when unset, which is the same form
        // the change handler writes back.
        emulationTypePref.setSummary(preferences
                .getString(activity.getString(R.string.settings_key_emulation_type),
                        "xterm-256color"));
        emulationTypePref.setOnPreferenceChangeListener(this);
    }

    private void initTerminalStyle() {
        terminalStylePref = (ListPreference)findPreference(R.string.settings_key_terminal_style);
        // The summary is the stored terminal_style_setting value, "Material Light" when unset.
        terminalStylePref.setSummary(preferences.getString("terminal_style_setting", "Material Light"));
        terminalStylePref.setOnPreferenceChangeListener(this);
    }

    private void initHotkeys() {
        hotkeysPref = (ListPreference) findPreference(R.string.settings_key_hotkeys_settings);
        String hotkeysPrefKey = activity.getString(R.string.settings_key_hotkeys_settings);
        String hotkeysPrefDefaultValue = activity.getString(R.string.settings_hotkeys_default_value);
        String hotkeysState = preferences.
                getString(hotkeysPrefKey, hotkeysPrefDefaultValue);

        String[] valuesArray = activity.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);

        String[] valuesNameArray = activity.
                getResources().getStringArray(R.array.terminal_hotkeys_setting_array);
        // The stored value is located in terminal_hotkeys_setting_value and the name at the same
        // position in terminal_hotkeys_setting_array becomes the summary, so the two arrays must
        // be aligned and must contain the stored or default value.
        int index = Arrays.asList(valuesArray).indexOf(hotkeysState);
        hotkeysPref.setSummary(valuesNameArray[index]);
        hotkeysPref.setOnPreferenceChangeListener(this);
    }

    private void initShortcuts() {
        shortcutsPref = findPreference(R.string.shortcuts_title);
        shortcutsPref.setOnPreferenceClickListener(this);
    }

    private void initBackBuffer() {
        backBufferPref = findPreference(R.string.settings_key_back_buffer_size);
        // The summary puts the stored sizeBackBuffer string, "1000" when unset, into the lines
        // format, and clicks open the number dialog.
        backBufferPref.setSummary(String.format(
                activity.getString(R.string.settings_summary_format_lines),
                preferences.getString("sizeBackBuffer", "1000")));
        backBufferPref.setOnPreferenceClickListener(this);
    }

    private void initBell() {
        // All three flags default to true, so with nothing stored the summary is the
        // vibration-and-sound text, chosen by the same rules as the bell dialog callback.
        boolean bell = preferences.getBoolean("bell_settings", true);
        boolean vibration = preferences.getBoolean("bell_vibration", true);
        boolean sound = preferences.getBoolean("bell_sound", true);
        bellScreen = (PreferenceScreen) findPreference(R.string.settings_key_bell_settings);
        bellScreen.setSummary(!bell ? R.string.settings_bell_disabled : vibration & sound ? R.string.settings_bell_vibration_and_sound : vibration ?
                R.string.settings_bell_vibration : sound ? R.string.settings_bell_sound : R.string.settings_bell_none);
        bellScreen.setOnPreferenceClickListener(this);
    }

    private void initPinchToZoom() {
        pinchToZoomPref = (CheckBoxPreference) findPreference(R.string.settings_key_pinch_to_zoom);
        pinchToZoomPref.setOnPreferenceChangeListener(this);
    }

    private void initAutocomplete() {
        autocompletePref = (CheckBoxPreference) findPreference(R.string.settings_key_enable_ac_for_new_connection);
        autocompletePref.setOnPreferenceChangeListener(this);

        // Without a pro account the title and summary are drawn in gray, the summary in italics
        // with its first 18 characters underlined, which needs the upgrade string to be at least
        // 18 characters long. The box is forced off without reading autocompleteEnable.
        if (!AppSettings.getInstance().isProAccount()) {
            SpannableString spannableString = new SpannableString(activity.getString(R.string.enable_autocomplete_on_each_connect_title));
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.gray)), 0, spannableString.length(), 0);
            autocompletePref.setTitle(spannableString);
            spannableString = new SpannableString(activity.getString(R.string.settings_upgrade_to_pro));
            spannableString.setSpan(new UnderlineSpan(), 0, 18, 0);
            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.gray)), 0, spannableString.length(), 0);
            autocompletePref.setSummary(spannableString);
            autocompletePref.setChecked(false);
        } else {
            // Pro accounts see the stored autocompleteEnable flag, on when unset.
            boolean enable = preferences.getBoolean("autocompleteEnable", true);
            autocompletePref.setChecked(enable);
        }
    }

    private void initCursorSpeed() {
        cursorSpeedPref = (SeekBarPreference) findPreference(R.string.settings_key_cursor_speed);
        SharedPreferences sharedPreferences = preferences;
        // The speed is an int stored under the preference's own key, default 2, within 0..4. It
        // indexes cursor_speed directly, so that array needs at least five entries; a stored 3
        // shows cursorSpeeds[3].
        int cursorSpeed = sharedPreferences.getInt(cursorSpeedPref.getKey(), 2);
        cursorSpeedPref.setDefaultValue(2);
        cursorSpeedPref.setMaxValue(4);
        cursorSpeedPref.setMinValue(0);
        cursorSpeedPref.setMaxLabel(activity.getResources().getString(R.string.max_value_cursor_speed));
        cursorSpeedPref.setMinLabel(activity.getResources().getString(R.string.min_value_cursor_speed));
        final String[] cursorSpeeds = activity.getResources().getStringArray(R.array.cursor_speed);
        cursorSpeedPref.setSummary(cursorSpeeds[cursorSpeed]);
        cursorSpeedPref.setOnPreferenceClickListener(this);
        cursorSpeedPref.setOnPreferenceChangeListener(this);
        // While the bar is dragged, value text and summary follow the progress; the value itself
        // is stored because onPreferenceChange returns true for this preference.
        cursorSpeedPref.setOnSeekBarChangeListener(new OnSeekBarListener() {
            @Override
            public void onSeekBarListener(int progress) {
                cursorSpeedPref.setValueText(cursorSpeeds[progress]);
                cursorSpeedPref.setSummary(cursorSpeeds[progress]);
            }
        });
    }


    private void initPreventSleep() {
        preventSleepPref = (CheckBoxPreference)findPreference(R.string.settings_key_prevent_sleep);
        preventSleepPref.setOnPreferenceChangeListener(this);
    }

    /**
     * Builds an SASettings from the context and hands it to the sync service helper's putSettings.
     */
    private void saveSettings() {
        SASettings sa = new SASettings(activity);
        AppComponent.getInstance().getSyncServiceHelper().putSettings(sa);
    }


    @Override
    public void init() {
        // Each step casts and uses its preference at once, so every key looked up must exist in
        // the category with the expected preference type.
        initFontSettings();
        initEmulationType();
        initTerminalStyle();
        initHotkeys();
        initShortcuts();
        initBackBuffer();
        initBell();
        initPinchToZoom();
        initAutocomplete();
        initCursorSpeed();
        initPreventSleep();
    }

    /**
     * Returns false except for the cursor speed, so the framework does not save newValue. Branches
     * that need the value saved write it themselves; setChecked on the check boxes stores it
     * through the preference.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Emulation type and terminal style store the string, update the list and show the raw
        // value as the summary, matching their init methods.
        if (preference == emulationTypePref) {
            preferences.edit().putString(preference.getKey(), (String)newValue).apply();
            ((ListPreference) preference).setValue((String)newValue);
            String newSummary = (String)newValue;
            emulationTypePref.setSummary(newSummary);
        } else if (preference == terminalStylePref) {
            preferences.edit().putString(preference.getKey(), (String)newValue).apply();
            ((ListPreference) preference).setValue((String)newValue);
            String newSummary = (String)newValue;
            terminalStylePref.setSummary(newSummary);
        } else if (preference == hotkeysPref) {
            preferences.edit().putString(preference.getKey(), (String)newValue).apply();
            ((ListPreference) preference).setValue((String)newValue);
            // Uses the same position lookup as initHotkeys, so newValue must be one of
            // terminal_hotkeys_setting_value.
            String[] valuesArray = activity.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);
            String[] valuesNameArray = activity.getResources().getStringArray(R.array.terminal_hotkeys_setting_array);
            hotkeysPref.setSummary(valuesNameArray[Arrays.asList(valuesArray).indexOf(newValue)]);
        } else if (preference == backBufferPref) {
            // Uses the same 50..10000 bounds and lines format as the back-buffer dialog and
            // initBackBuffer.
            validateAndStore(backBufferPref, newValue, 50, 10000, R.string.settings_summary_format_lines);
        } else if (preference == pinchToZoomPref) {
            pinchToZoomPref.setChecked((boolean)newValue);
        } else if (preference == cursorSpeedPref) {
            // This is the only branch that returns true, so the framework stores the seek bar's
            // int under the preference key.
            return true;
        } else if (preference == preventSleepPref) {
            preventSleepPref.setChecked((boolean)newValue);
        } else if (preference == autocompletePref) {
            // A pro account updates both the box and autocompleteEnable, the flag initAutocomplete
            // reads.
            if (AppSettings.getInstance().isProAccount()) {
                autocompletePref.setChecked((boolean)newValue);
                preferences.edit().putBoolean("autocompleteEnable", (boolean)newValue).apply();
            } else {
                // Other accounts go to onboarding with request code 111; since false is returned,
                // the box keeps its previous state.
                OnboardingActivity.start((AppCompatActivity) activity, 111);
            }
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == fontScreen) {
            showFontDialog(preference);
        } else if (preference == backBufferPref) {
            // The dialog allows 50..10000 lines with 1000 as default, the same default
            // initBackBuffer shows, and reports back to this section.
            NumberInputDialog backBufferDialog = new NumberInputDialog(activity, preference,
                    R.string.settings_lines, 50, 10_000, 1000);
            backBufferDialog.setListener(this);
            backBufferDialog.show();
        } else if (preference == bellScreen) {
            showBellDialog(preference);
        } else if (preference == cursorSpeedPref) {
            // Opening the seek bar refreshes its value text and summary from the current position,
            // using the same cursor_speed labels as initCursorSpeed.
            int cursorSpeed = cursorSpeedPref.getCurrentValue();
            String[] cursorSpeeds = activity.getResources().getStringArray(R.array.cursor_speed);
            cursorSpeedPref.setValueText(cursorSpeeds[cursorSpeed]);
            cursorSpeedPref.setSummary(cursorSpeeds[cursorSpeed]);
        } else if (preference == shortcutsPref) {
            // A new ShortcutsFragment replaces the content and is added to the back stack.
            ShortcutsFragment shortcutsFragment = new ShortcutsFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, shortcutsFragment).addToBackStack(null).commit();
        }
        // Returning false leaves the framework's own click handling in place for every preference.
        return false;
    }
}
