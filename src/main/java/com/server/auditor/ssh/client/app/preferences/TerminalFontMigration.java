/*
 * Replaces a stored OperatorMono terminal font path with the SourceCodePro path and leaves other
 * fonts and a missing key untouched.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

public final class TerminalFontMigration implements Migration
{
    private final String defaultFontPath = "fonts/SourceCodePro-Medium.ttf";
    private final String legacyFontPath = "fonts/OperatorMono-Medium.ttf";

    private final String fontTerminalKey = "fontTerminal";

    @Override
    public void migrate(SharedPreferences preferences)
    {
        // Any exception, such as a non-string value under fontTerminal, is swallowed, so the
        // stored value stays as it was.
        try
        {
            // With no stored font there is nothing to map, and the app default applies.
            if (!preferences.contains(fontTerminalKey))
                return;

            String currentFontPath = preferences.getString(fontTerminalKey, "");
            if (legacyFontPath.equals(currentFontPath))
            {
                preferences.edit().putString(fontTerminalKey, defaultFontPath).apply();
            }
        }
        catch (Exception ignore)
        {
            // nothing to do ...
        }
    }
}
