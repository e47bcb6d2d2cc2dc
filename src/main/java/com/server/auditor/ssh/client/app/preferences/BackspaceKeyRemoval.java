/*
 * Deletes the stored backspace_key preference and leaves everything else unchanged when that key
 * is absent.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

public class BackspaceKeyRemoval implements Migration {

    @Override
    public void migrate(SharedPreferences preferences) {
        preferences.edit().remove("backspace_key").apply();
    }

}
