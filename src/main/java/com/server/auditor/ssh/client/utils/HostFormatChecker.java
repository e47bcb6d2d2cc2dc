package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks host names, user names and ports by parsing them as a server URI.
 */
public final class HostFormatChecker {

    private static final int MAX_PORT = 65535;

    private HostFormatChecker() {
    }

    /**
     * Builds a telnet URI (the scheme the quick-connect command line stands for) from its parts.
     *
     * @return the URI, or null when host, user or port do not form a valid server address
     */
    public static URI buildUri(String host, String user, Integer port) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        StringBuilder builder = new StringBuilder("telnet://");
        if (!TextUtils.isEmpty(user)) {
            builder.append(user).append('@');
        }
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            builder.append('[').append(host).append(']');
        } else {
            builder.append(host);
        }
        if (port != null) {
            builder.append(':').append(port);
        }
        try {
            URI uri = new URI(builder.toString()).parseServerAuthority();
            return isValidUri(uri) ? uri : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** A server URI with a host and, if given, a port in 1..65535. */
    public static boolean isValidUri(URI uri) {
        if (uri == null || TextUtils.isEmpty(uri.getHost())) {
            return false;
        }
        int port = uri.getPort();
        return port == -1 || (port > 0 && port <= MAX_PORT);
    }

    /** Port text as typed: an empty one counts as valid, otherwise it must be a number below 65536. */
    public static boolean isValidPort(String port) {
        if (TextUtils.isEmpty(port)) {
            return true;
        }
        try {
            return Integer.valueOf(port) <= MAX_PORT;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidHost(String host) {
        return buildUri(host, null, null) != null;
    }

    /** Whether the value can be the user part of a server address; an empty one leaves it out. */
    public static boolean isValidFormat(String user) {
        return buildUri("localhost", user, null) != null;
    }
}
