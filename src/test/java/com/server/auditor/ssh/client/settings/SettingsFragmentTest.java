/*
 * Robolectric tests for SettingsFragment, hosted in a bare AppCompat activity whose only view is
 * the content_frame container. setUp resets the AppComponent and AppSettings singletons
 * reflectively, then calls open, which builds the activity and commits the fragment. A later open
 * closes the previous activity first, which is how tests check that values survive a restart. Most
 * tests look up a preference by key in the nested screen fragment, call its change listener
 * directly, then read the default SharedPreferences and the summary the row shows. The dialog and
 * seek bar tests drive the real views instead.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.valmenex.terminal.colors.ColorSchemes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Minimal host activity. The theme is applied before super.onCreate so that themed views can
     * be inflated, and content_frame is the container the fragment is placed into.
     */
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

    /**
     * Kept so that open can tear down the previous screen and awayFor can pause and restart it.
     */
    private ActivityController<HostActivity> host;
    private HostActivity activity;
    private SettingsFragment fragment;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Both singletons are cleared, so each test builds them again in its own application
        // instead of reusing instances from an earlier test.
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        open();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** Opens the settings in a new screen; the one open before is closed. */
    private void open() {
        if (host != null) {
            // The previous activity goes through pause, stop and destroy before a new one is
            // built.
            host.pause().stop().destroy();
        }
        host = Robolectric.buildActivity(HostActivity.class).setup();
        activity = host.get();
        fragment = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference find(int keyRes) {
        // The screen is a platform Fragment under the tag settings_preference_screen, so it is
        // found through getFragmentManager, not through the support manager.
        SettingsFragment.ScreenFragment screen = (SettingsFragment.ScreenFragment)
                activity.getFragmentManager().findFragmentByTag("settings_preference_screen");
        return screen.findPreference(activity.getString(keyRes));
    }

    private static boolean change(Preference preference, Object value) {
        // Calls the change listener as a user edit would and returns whether the value was
        // accepted. A preference without a listener makes this throw.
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
        // 5 is in range, so it is stored and shown as both the summary and the field's text.
        change(maxCount, "5");
        assertEquals("5", preferences.getString("keep_alive_max_count", null));
        assertEquals("5", maxCount.getSummary().toString());
        assertEquals("5", maxCount.getText());
    }

    @Test
    public void maxCountBelowOneIsRefused() {
        EditTextPreference maxCount = (EditTextPreference) find(R.string.settings_key_keep_alive_max_count);
        // 3 is accepted first, so the refusal of 0 shows up as the stored value and summary
        // staying at 3.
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
        // A refused value leaves the stored "1" untouched.
        assertEquals("1", preferences.getString("keep_alive_max_count", null));
    }

    @Test
    public void keepAliveIntervalAcceptsZeroThroughItsListener() {
        Preference interval = find(R.string.settings_key_keep_alive_interval);
        // The interval row's click listener is the ConnectionPreferences section, which also takes
        // the change callback. Calling it shows that 0 is accepted here, unlike for max count.
        ConnectionPreferences section = (ConnectionPreferences) interval.getOnPreferenceClickListener();
        section.onPreferenceChange(interval, "0");
        assertEquals("0", preferences.getString("keep_alive_interval", null));
        assertEquals("0 seconds", interval.getSummary().toString());
    }

    @Test
    public void backBufferDialogStoresOnlyValuesInRange() {
        Preference backBuffer = find(R.string.settings_key_back_buffer_size);
        // The click opens a support AlertDialog; idle lets it show before ShadowDialog reads it.
        backBuffer.getOnPreferenceClickListener().onPreferenceClick(backBuffer);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tries the platform edit id first; otherwise it searches the dialog's view tree for the
        // first EditText.
        EditText input = dialog.findViewById(android.R.id.edit) != null
                ? (EditText) dialog.findViewById(android.R.id.edit) : findEditText(dialog);
        assertEquals("1000", input.getText().toString());

        // 20 is below 49 and 20000 is above 10001, the values the next test shows are refused. The
        // positive button is disabled for both and follows each text change.
        input.setText("20");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        input.setText("20000");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // 2000 is in range. Confirming stores it, and the summary shows it as lines.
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
        // Both out-of-range values are refused, and nothing is stored at all. 10000 is then
        // accepted, so the upper bound is inclusive.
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
        // The summary shows the label of the chosen entry, not the raw "300".
        assertEquals(timeout.getEntry(), timeout.getSummary());
    }

    @Test
    public void checkBoxChangeIsStored() {
        CheckBoxPreference detectOs = (CheckBoxPreference) find(R.string.settings_key_detect_os);
        change(detectOs, false);
        // true is the fallback, so the assertion only passes when false was actually written.
        assertFalse(preferences.getBoolean("host_os_permission", true));
    }

    @Test
    public void withoutProParseHistoryIsHiddenAndLockPatternStaysOff() {
        PreferenceCategory connection = (PreferenceCategory) ((SettingsFragment.ScreenFragment)
                activity.getFragmentManager().findFragmentByTag("settings_preference_screen"))
                .findPreference("settings_category_connection");
        // Without pro mode, the parse history row is absent from the connection category.
        assertNull(connection.findPreference("parse_history_permission"));

        CheckBoxPreference lockPattern = (CheckBoxPreference) find(R.string.settings_key_lockpattern);
        // Turning the lock pattern on is refused: both the check box and the stored flag stay
        // false.
        change(lockPattern, true);
        assertFalse(lockPattern.isChecked());
        assertFalse(preferences.getBoolean("use_lock_pattern", false));
    }

    @Test
    public void terminalAndLockSettingsAreKeptAfterARestartAndTheLockTimerApplies() {
        // A PIN is turned on and set before the reopen, so the lock timer row and the lock itself
        // apply.
        preferences.edit().putBoolean("use_pin_code", true).putString("pin_screen_intent_code", "1234").apply();
        open();
        Preference font = find(R.string.settings_key_font_settings);
        font.getOnPreferenceClickListener().onPreferenceClick(font);
        shadowOf(Looper.getMainLooper()).idle();
        // Picks a scheme that is not the default, the first name or else the second, so that the
        // choice is a real change.
        String scheme = ColorSchemes.schemeNames.get(0).equals(ColorSchemes.getDefaultSchemeName())
                ? ColorSchemes.schemeNames.get(1) : ColorSchemes.schemeNames.get(0);
        // After the font row is clicked, content_frame holds the font screen, whose view has a
        // radio button per scheme name.
        View dialog = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        findView(dialog, RadioButton.class, scheme).performClick();
        // Seek bar positions 4 and 3. After the reopen they read as index 4 of cursor_speed and as
        // three minutes.
        slide(find(R.string.settings_key_cursor_speed), 4);
        slide(find(R.string.settings_key_pin_code_timer), 3);

        // Rebuilding the screen makes the summaries below come from stored values only.
        open();
        assertTrue(find(R.string.settings_key_font_settings).getSummary().toString().startsWith(scheme + "/"));
        String[] speeds = activity.getResources().getStringArray(R.array.cursor_speed);
        assertEquals(speeds[4], find(R.string.settings_key_cursor_speed).getSummary().toString());
        assertEquals("Lock after 3 minutes", find(R.string.settings_key_pin_code_timer).getSummary().toString());

        // Away for two minutes the app stays open; away for four it asks for the PIN.
        awayFor(2);
        assertFalse(preferences.getBoolean("app_locked", false));
        // Four minutes is past the three-minute timer set above.
        awayFor(4);
        assertTrue(preferences.getBoolean("app_locked", false));
    }

    /** Leaves the app and comes back after the given minutes (the time of leaving moves back). */
    private void awayFor(int minutes) {
        host.pause().stop();
        // While the app is stopped, the stored leave time is moved back by minutes × 60000 ms; for
        // example, 2 minutes subtracts 120000. On restart and resume, that much time seems to have
        // passed. A missing value is read as 0.
        preferences.edit().putLong("app_unlock_time",
                preferences.getLong("app_unlock_time", 0) - minutes * 60000L).apply();
        host.restart().resume();
    }

    @Test
    public void syncIdentitiesAndAnalyticsRowsShowAndStore() {
        // With no account stored yet, the sync row starts unchecked.
        CheckBoxPreference sync = (CheckBoxPreference) find(R.string.settings_key_sync_identities);
        assertFalse(sync.isChecked());
        CheckBoxPreference analytics = (CheckBoxPreference) find(R.string.settings_key_enable_sending_ga);
        change(analytics, true);
        // Enabling the analytics row switches on the flag that AppSettings reports.
        assertTrue(AppSettings.getInstance().shouldReportAppOpened());

        // An API key and pro mode are stored, and the screen is then rebuilt so that it reads
        // them.
        new ApiKey("user@example.com", "device-key").saveToPreferences(preferences.edit()).apply();
        AppSettings.getInstance().setProMode(true);
        open();
        sync = (CheckBoxPreference) find(R.string.settings_key_sync_identities);
        change(sync, true);
        assertTrue(preferences.getBoolean("use_sync_keys_and_passwords", false));
        // The analytics choice made before the reopen is still checked.
        assertTrue(((CheckBoxPreference) find(R.string.settings_key_enable_sending_ga)).isChecked());
    }

    /** Moves the seek bar in the preference's row, as a finger does. */
    private void slide(Preference row, int progress) {
        // getView with a fresh parent gives the row's view. The test relies on the row reacting to
        // setProgress on its seek bar to store and show the value.
        findView(row.getView(null, new FrameLayout(activity)), SeekBar.class, null).setProgress(progress);
    }

    private static EditText findEditText(AlertDialog dialog) {
        return findView(dialog.getWindow().getDecorView(), EditText.class, null);
    }

    /** The first view of the type, with the text when one is given. */
    private static <T extends View> T findView(View view, Class<T> type, String text) {
        // When text is given, the view is cast to TextView, so giving text for a type that is not
        // a text view throws ClassCastException.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
