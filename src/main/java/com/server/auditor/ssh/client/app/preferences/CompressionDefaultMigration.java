/*
 * Switches compression_level_new to "2" when it is missing or "0". Because the default is "0", a
 * missing key and a stored "0" both become "2", while "1" or "3" stay as they are.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

public class CompressionDefaultMigration implements Migration {

    private final String COMPRESSION_LEVEL_KEY = "compression_level_new";

    @Override
    public void migrate(SharedPreferences sharedPreferences) {
        if (sharedPreferences.getString(COMPRESSION_LEVEL_KEY, String.valueOf(0))
                .equals(String.valueOf(0))) {
            sharedPreferences
                    .edit()
                    .putString(COMPRESSION_LEVEL_KEY, String.valueOf(2))
                    .apply();
        }
    }

}
