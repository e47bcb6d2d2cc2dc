/*
 * Runs the two compression-level migrations by hand, in this order, against the default
 * preferences and checks their combined result: an integer level of 0 ends as the string "2", and
 * the last-sync time is removed. Neither step reads or writes the version number here.
 */
package com.server.auditor.ssh.client.app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void integerCompressionLevelBecomesStringAndDropsLastSync() {
        preferences.edit().putInt("compression_level_new", 0).putString("Last Synced Time for bulk", "x").apply();
        new CompressionLevelMigration().migrate(preferences);
        new CompressionDefaultMigration().migrate(preferences);
        assertEquals("2", preferences.getString("compression_level_new", null));
        assertFalse(preferences.contains("Last Synced Time for bulk"));
    }
}
