package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.Arrays;
import java.util.List;

public class FontMigration implements Migration {

    @Override
    public void migrate(SharedPreferences sharedPreferences) {
        List<String> fonts = Arrays.asList(TermiusApplication.getAppContext().getResources().getStringArray(R.array.FontValues));
        // A missing fontTerminal defaults to the first entry, so the preference is only rewritten
        // when a stored font is not in FontValues, and it is then reset to that first entry.
        if (!fonts.contains(sharedPreferences.getString("fontTerminal", fonts.get(0))))
            sharedPreferences.edit().putString("fontTerminal", fonts.get(0)).apply();
    }
}
