/*
 * One step that rewrites stored preferences in place when it is run.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

interface Migration {
    void migrate(SharedPreferences sharedPreferences);
}
