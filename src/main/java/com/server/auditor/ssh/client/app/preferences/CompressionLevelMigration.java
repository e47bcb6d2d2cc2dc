/*
 * Rewrites compression_level_new as a string when it was stored as an Integer. Integer 3 becomes
 * "3", and "Last Synced Time for bulk" is removed in the same edit. getAll is used because
 * getString on an integer entry throws ClassCastException.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

import java.util.Map;

public class CompressionLevelMigration implements Migration {

    @Override
    public void migrate(SharedPreferences sharedPreferences) {
        if (sharedPreferences.contains("compression_level_new")) {
            Map<String, ?> all = sharedPreferences.getAll();
            if (all.get("compression_level_new") instanceof Integer) {
                Object compression = all.get("compression_level_new");
                if (compression instanceof Integer) {
                    int c = (int)compression;
                    sharedPreferences.edit()
                            .remove("Last Synced Time for bulk")
                            .putString("compression_level_new", String.valueOf(c))
                            .apply();
                }
            }
        }
    }
}
