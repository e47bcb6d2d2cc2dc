/*
 * Checks that starting the application upgrades the stored default preferences according to the
 * schema version saved with them. Each test writes old-style values together with a version
 * number, calls onCreate, and then reads back what the migrations left. setUp clears the static
 * singletons and wipes the preferences first, so no state from an earlier test leaks in. Starting
 * from version 0 runs every step up to 9, while starting from 7 runs only the steps after it.
 */
package com.server.auditor.ssh.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TermiusApplicationTest {

    private TermiusApplication application;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Each test is a fresh process: drop the singletons an earlier test's application made.
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        application = (TermiusApplication) RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        // commit writes synchronously, so the wipe is finished before anything reads the version
        // back.
        preferences.edit().clear().commit();
    }

    @Test
    public void startWithVersionZeroRunsEveryMigration() {
        preferences.edit()
                .putInt("preferences_version", 0)
                .putString("Last Synced Time for bulk", "2017-01-01 00:00:00")
                .putInt("compression_level_new", 4)
                .putString("fontTerminal", "fonts/Removed.ttf")
                .putString("backspace_key", "ctrl_h")
                .putBoolean("key_should_init_purchase_test", true)
                .commit();

        // onCreate is called directly; the migrations run inside it and leave the version at 9
        // whatever it started from.
        application.onCreate();

        // From version 0 the following happens: the last-sync time is dropped, the integer
        // compression level 4 becomes the string "4", and the stored font path is replaced by the
        // default font. Tab and purchase-flow settings get values, the backspace setting is
        // removed, and the migration flag is set.
        assertFalse(preferences.contains("Last Synced Time for bulk"));
        assertEquals("4", preferences.getString("compression_level_new", null));
        assertEquals("fonts/SourceCodePro-Medium.ttf", preferences.getString("fontTerminal", null));
        assertEquals("show_time", preferences.getString("terminal_tabs_settings", null));
        assertFalse(preferences.contains("backspace_key"));
        assertEquals("a_type", preferences.getString("key_purchase_flow_a_b_type", null));
        assertTrue(preferences.getBoolean("sharedPreferencesIsAPIMigrated", false));
        assertEquals(9, preferences.getInt("preferences_version", 0));
    }

    @Test
    public void startWithLaterVersionRunsOnlyTheRemainingMigrations() {
        preferences.edit()
                .putInt("preferences_version", 7)
                .putString("backspace_key", "ctrl_h")
                .putString("SA_KEY", "device-key")
                .putString("fontTerminal", "fonts/OperatorMono-Medium.ttf")
                .commit();

        application.onCreate();

        // From version 7 the backspace setting survives and the migration flag is never written,
        // so those steps sit at or below 7. The font step, which maps this font to the default
        // too, runs after 7.
        assertEquals("ctrl_h", preferences.getString("backspace_key", null));
        assertFalse(preferences.contains("sharedPreferencesIsAPIMigrated"));
        assertEquals("fonts/SourceCodePro-Medium.ttf", preferences.getString("fontTerminal", null));
        assertEquals(9, preferences.getInt("preferences_version", 0));
    }
}
