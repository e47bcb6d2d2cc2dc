package com.server.auditor.ssh.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.content_frame);
            setContentView(frame);
        }
    }

    private HostActivity activity;
    private SettingsFragment fragment;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        fragment = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference find(int keyRes) {
        SettingsFragment.ScreenFragment screen = (SettingsFragment.ScreenFragment)
                activity.getFragmentManager().findFragmentByTag("settings_preference_screen");
        return screen.findPreference(activity.getString(keyRes));
    }

    private static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void screenIsShownInsideTheFragment() {
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getView());
        assertEquals(1, ((FrameLayout) fragment.getView()).getChildCount());
        assertEquals(R.string.preferences, fragment.getItemType());
    }

    @Test
    public void maxCountInRangeIsStoredAndShown() {
        EditTextPreference maxCount = (EditTextPreference) find(R.string.settings_key_keep_alive_max_count);
        change(maxCount, "5");
        assertEquals("5", preferences.getString("keep_alive_max_count", null));
        assertEquals("5", maxCount.getSummary().toString());
        assertEquals("5", maxCount.getText());
    }

    @Test
    public void maxCountBelowOneIsRefused() {
        EditTextPreference maxCount = (EditTextPreference) find(R.string.settings_key_keep_alive_max_count);
        change(maxCount, "3");
        change(maxCount, "0");
        assertEquals("3", preferences.getString("keep_alive_max_count", null));
        assertEquals("3", maxCount.getSummary().toString());
    }

    @Test
    public void nonNumericValueIsRefused() {
        EditTextPreference maxCount = (EditTextPreference) find(R.string.settings_key_keep_alive_max_count);
        // The screen stores the default "1" when it is first shown; a non-number leaves it.
        change(maxCount, "many");
        assertEquals("1", preferences.getString("keep_alive_max_count", null));
    }

    @Test
    public void keepAliveIntervalAcceptsZeroThroughItsListener() {
        Preference interval = find(R.string.settings_key_keep_alive_interval);
        ConnectionPreferences section = (ConnectionPreferences) interval.getOnPreferenceClickListener();
        section.onPreferenceChange(interval, "0");
        assertEquals("0", preferences.getString("keep_alive_interval", null));
        assertEquals("0 seconds", interval.getSummary().toString());
    }

    @Test
    public void backBufferDialogStoresOnlyValuesInRange() {
        Preference backBuffer = find(R.string.settings_key_back_buffer_size);
        backBuffer.getOnPreferenceClickListener().onPreferenceClick(backBuffer);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(android.R.id.edit) != null
                ? (EditText) dialog.findViewById(android.R.id.edit) : findEditText(dialog);
        assertEquals("1000", input.getText().toString());

        input.setText("20");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("20000");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        input.setText("2000");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2000", preferences.getString("sizeBackBuffer", null));
        assertEquals("2000 lines", backBuffer.getSummary().toString());
    }

    @Test
    public void backBufferAboveMaxIsRefusedByTheSection() {
        Preference backBuffer = find(R.string.settings_key_back_buffer_size);
        TerminalPreferences section = (TerminalPreferences) backBuffer.getOnPreferenceClickListener();
        section.onPreferenceChange(backBuffer, "10001");
        section.onPreferenceChange(backBuffer, "49");
        assertNull(preferences.getString("sizeBackBuffer", null));
        section.onPreferenceChange(backBuffer, "10000");
        assertEquals("10000", preferences.getString("sizeBackBuffer", null));
    }

    @Test
    public void backgroundTimeoutListStoresTheChosenValue() {
        android.preference.ListPreference timeout =
                (android.preference.ListPreference) find(R.string.settings_key_background_timeout);
        change(timeout, "300");
        assertEquals("300", preferences.getString("timeClosing", null));
        assertEquals("300", timeout.getValue());
        assertEquals(timeout.getEntry(), timeout.getSummary());
    }

    @Test
    public void checkBoxChangeIsStored() {
        CheckBoxPreference detectOs = (CheckBoxPreference) find(R.string.settings_key_detect_os);
        change(detectOs, false);
        assertFalse(preferences.getBoolean("host_os_permission", true));
    }

    @Test
    public void withoutProParseHistoryIsHiddenAndLockPatternStaysOff() {
        PreferenceCategory connection = (PreferenceCategory) ((SettingsFragment.ScreenFragment)
                activity.getFragmentManager().findFragmentByTag("settings_preference_screen"))
                .findPreference("settings_category_connection");
        assertNull(connection.findPreference("parse_history_permission"));

        CheckBoxPreference lockPattern = (CheckBoxPreference) find(R.string.settings_key_lockpattern);
        change(lockPattern, true);
        assertFalse(lockPattern.isChecked());
        assertFalse(preferences.getBoolean("use_lock_pattern", false));
    }

    private static EditText findEditText(AlertDialog dialog) {
        android.view.View root = dialog.getWindow().getDecorView();
        return findEditText(root);
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
