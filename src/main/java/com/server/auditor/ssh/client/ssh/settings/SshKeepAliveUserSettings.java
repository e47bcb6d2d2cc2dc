package com.server.auditor.ssh.client.ssh.settings;

import android.content.SharedPreferences;

/**
 * Keep-alive settings that a caller can switch off for one session: with keep-alive neither
 * enabled nor forced the interval is 0 (no keep-alive messages).
 */
public class SshKeepAliveUserSettings extends KeepAliveSettings {

    private boolean keepAliveEnabled = true;
    private boolean keepAliveForced;

    public SshKeepAliveUserSettings(SharedPreferences sp) {
        super(sp);
    }

    public void setKeepAliveEnabled(boolean keepAliveEnabled) {
        this.keepAliveEnabled = keepAliveEnabled;
    }

    public void setKeepAliveForced(boolean keepAliveForced) {
        this.keepAliveForced = keepAliveForced;
    }

    @Override
    public int getKeepAliveInterval() {
        return keepAliveEnabled || keepAliveForced ? super.getKeepAliveInterval() : 0;
    }
}
