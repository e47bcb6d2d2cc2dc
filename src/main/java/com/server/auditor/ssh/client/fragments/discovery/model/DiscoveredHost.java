package com.server.auditor.ssh.client.fragments.discovery.model;

import android.text.TextUtils;

import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.picker.ConnectionPickerFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A host found on the local network, offered as a connection: its name, address and port.
 */
public abstract class DiscoveredHost extends ConnectionPickerFragment {

    public static final int TYPE_SSH = 0;
    public static final int TYPE_TELNET = 1;

    private final String name;
    private final String address;
    private final int port;
    private final int type;

    protected DiscoveredHost(String name, String address, int port, int type) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.type = type;
    }

    /**
     * The service name, or the address when the service has none.
     */
    @Override
    public String getTitle(String... ignored) {
        return TextUtils.isEmpty(name) ? address : name;
    }

    @Override
    public String getSubtitle() {
        return port > 0 ? address + ":" + port : address;
    }

    /**
     * An SSH (type 0) or Telnet (type 1) connection to the address and port.
     */
    @Override
    public Connection getConnection() {
        Host host = new Host(address, name, (SshProperties) null);
        ConnectionRemoteProperties properties = type == TYPE_TELNET ? new TelnetProperties() : new SshProperties();
        if (port > 0) {
            properties.setPort(port);
        }
        host.setConfig(type == TYPE_TELNET ? ConnectionType.telnet : ConnectionType.ssh, properties);
        return host;
    }
}
