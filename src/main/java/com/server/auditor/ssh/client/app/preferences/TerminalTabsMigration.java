/*
 * Sets a default for the terminal tabs setting only when none is stored, so a choice the user
 * already made is never overwritten.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

class TerminalTabsMigration implements Migration {

    @Override
    public void migrate(SharedPreferences sharedPreferences) {
        if (!sharedPreferences.contains("terminal_tabs_settings")) {
            //Default value depends on whether the device is a tablet
            if (TermiusApplication.getAppContext().getResources().getBoolean(R.bool.isTablet)) {
                // Tablets get "show_always", and other devices get "show_time" below.
                sharedPreferences.edit().putString("terminal_tabs_settings", "show_always").apply();
            } else {
                sharedPreferences.edit().putString("terminal_tabs_settings", "show_time").apply();
            }
        }
    }
}
