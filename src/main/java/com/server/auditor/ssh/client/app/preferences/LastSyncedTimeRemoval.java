/*
 * Removes the "Last Synced Time for bulk" entry, and only does so when it is present.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

public class LastSyncedTimeRemoval implements Migration {

    @Override
    public void migrate(SharedPreferences preferences) {
        if (preferences.contains("Last Synced Time for bulk")) {
            preferences.edit().remove("Last Synced Time for bulk").apply();
        }
    }

}
