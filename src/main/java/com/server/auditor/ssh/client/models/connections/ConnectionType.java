package com.server.auditor.ssh.client.models.connections;

/**
 * How a connection reaches its target. The order local, ssh, telnet is relied on by ordinal
 * switches; both_ssh_telnet marks a host that has both an ssh and a telnet config.
 */
public enum ConnectionType {
    local, ssh, telnet, none, both_ssh_telnet;

    /** The type for a URI scheme ("ssh", "telnet", "mosh", "local"); null or unknown gives none. */
    public static ConnectionType fromScheme(String scheme) {
        if (scheme == null) {
            return none;
        }
        switch (scheme.toLowerCase(java.util.Locale.ENGLISH)) {
            case "ssh":
            case "mosh":
            case "sftp":
                return ssh;
            case "telnet":
                return telnet;
            case "local":
                return local;
            default:
                return none;
        }
    }
}
