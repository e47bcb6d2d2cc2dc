/*
 * A telnet config has no fields beyond the remote settings. Its Parcel layout is exactly the
 * inherited one, its standard port is 23, and group values come from TelnetPropertiesLoader when
 * an own value is null.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.utils.hosts.TelnetPropertiesLoader;

/**
 * A telnet config.
 */
public class TelnetProperties extends ConnectionRemoteProperties {

    public static final int DEFAULT_PORT = 23;

    public TelnetProperties() {
    }

    public TelnetProperties(TelnetProperties other) {
        super(other);
    }

    public TelnetProperties(long dbId, String colorScheme, Integer fontSize, String charset,
                            Integer port, Identity identity) {
        // Passes null as the startup snippet, so a config built here never carries one.
        super(dbId, colorScheme, fontSize, charset, null, port, identity);
    }

    protected TelnetProperties(Parcel in) {
        // Nothing extra to read, since writeToParcel is inherited unchanged.
        super(in);
    }

    public static final Creator<TelnetProperties> CREATOR = new Creator<TelnetProperties>() {
        @Override
        public TelnetProperties createFromParcel(Parcel in) {
            return new TelnetProperties(in);
        }

        @Override
        public TelnetProperties[] newArray(int size) {
            return new TelnetProperties[size];
        }
    };

    @Override
    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    protected ConnectionProperties getGroupProperties(Long groupId) {
        return TelnetPropertiesLoader.getTelnetProperties(groupId);
    }
}
