/*
 * Marks preferences as API-migrated when no SA_KEY string is stored, because a missing key reads
 * as empty, so fresh installs get marked too.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;
import android.text.TextUtils;

public final class ApiMigrationMarker implements Migration
{
    @Override
    public void migrate(SharedPreferences preferences)
    {
        String privateKey = preferences.getString("SA_KEY", "");

        if (TextUtils.isEmpty(privateKey))
        {
            preferences.edit().putBoolean("sharedPreferencesIsAPIMigrated", true).apply();
        }
    }
}
