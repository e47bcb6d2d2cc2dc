/*
 * Reads keep-alive timing and two permission flags from SharedPreferences once, in the
 * constructor, and exposes them through getters. The two permission flags can be changed later
 * through setters, but the interval and count cannot. Interval and count are stored as strings and
 * parsed, and a value that fails to parse leaves the field's built-in default in place.
 */
package com.server.auditor.ssh.client.ssh.settings;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppSettings;

public class KeepAliveSettings {

    /**
     * Stays at this value when the stored string is not a valid integer, because the catch block
     * leaves the field untouched; a stored "abc" yields 60.
     */
    private int keepAliveInterval = 60;
    private int keepAliveMaxCount = 1;
    private boolean hostOsPermission;
    private boolean parseHistoryPermission;

    public KeepAliveSettings(SharedPreferences sp) {
        final String keepAliveIntervalDefaultValue = String.valueOf(60);
        final String keepAliveIntervalStr = sp.getString("keep_alive_interval", keepAliveIntervalDefaultValue);

        final String keepAliveMaxCountDefaultValue = String.valueOf(1);
        final String keepAliveMaxCountStr = sp.getString("keep_alive_max_count", keepAliveMaxCountDefaultValue);

        setHostOsPermission(sp.getBoolean("host_os_permission", true));
        boolean isParseHistorySettingEnabled = sp.getBoolean("parse_history_permission", true);
        // Parse-history permission is true only when both the stored preference and the app-wide
        // availability flag are true.
        setParseHistoryPermission(isParseHistorySettingEnabled && AppSettings.getInstance().isParseHistoryAvailable());

        try {
            this.keepAliveInterval = Integer.parseInt(keepAliveIntervalStr);
        }
        catch (NumberFormatException ignored) {}

        try {
            this.keepAliveMaxCount = Integer.parseInt(keepAliveMaxCountStr);
        }
        catch (NumberFormatException ignored) {}
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public int getKeepAliveMaxCount() {
        return keepAliveMaxCount;
    }

    public boolean isHostOsPermission() {
        return hostOsPermission;
    }

    public void setHostOsPermission(boolean hostOsPermission) {
        this.hostOsPermission = hostOsPermission;
    }

    public boolean isParseHistoryPermission() {
        return parseHistoryPermission;
    }

    public void setParseHistoryPermission(boolean parseHistoryPermission) {
        this.parseHistoryPermission = parseHistoryPermission;
    }
}
