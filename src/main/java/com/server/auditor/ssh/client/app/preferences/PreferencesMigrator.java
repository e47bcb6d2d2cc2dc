package com.server.auditor.ssh.client.app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 *  This class migrates shared preferences in versions,
 *  to provide upgrade without flushing shared preferences.
 *
 *  Every migration from the stored version up to the end of the list is run once,
 *  then the stored version is set to the number of migrations.
 */

public final class PreferencesMigrator {

    /**
     * A migration's array index is the stored version it upgrades from. Only append, because
     * inserting or reordering would skip or repeat steps on upgraded installs.
     */
    private static final Migration[] migrations =
                    new Migration[] { new LastSyncedTimeRemoval(), new CompressionLevelMigration(), new FontMigration(),
                    new TerminalTabsMigration(), new BackspaceKeyRemoval(), new CompressionDefaultMigration(), new PurchaseFlowMigration(),
                    new ApiMigrationMarker(), new TerminalFontMigration() };

    public static void migrate(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int version = sharedPreferences.getInt("preferences_version", 0);
        // A stored version above the array length runs nothing and is then lowered to the length.
        if (version != migrations.length) {
            // E.g. stored version 3 runs indexes 3 to 8, then stores 9.
            for (int i = version; i < migrations.length; i++) {
                Migration migration = migrations[i];
                migration.migrate(sharedPreferences);
            }
            sharedPreferences
                    .edit()
                    .putInt("preferences_version", migrations.length)
                    .apply();
        }
    }

}
