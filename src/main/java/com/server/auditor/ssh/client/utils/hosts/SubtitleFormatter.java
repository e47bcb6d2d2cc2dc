/*
 * Picks the subtitle text from the connection's type, and for list rows wraps that text in a span
 * builder so HighlightUtils can bold the search words. The string form chooses the protocol label.
 * isMosh turns "ssh" into "mosh" when the ssh properties ask for mosh. withUser appends the login
 * user from whichever remote properties fit the type.
 */
package com.server.auditor.ssh.client.utils.hosts;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.HighlightUtils;

/**
 * Second line of a host or session row: the protocol and the user it logs in as, e.g.
 * "ssh, root", "mosh, pi" or "telnet"; a local shell shows its shell path.
 */
public class SubtitleFormatter {

    public SubtitleFormatter(Context context) {
    }

    public String format(Connection connection) {
        // A null connection gives an empty string, not null, so the Host overload can wrap it
        // without a check.
        if (connection == null) {
            return "";
        }
        switch (connection.getType()) {
            case local:
                // Missing local properties or a missing path both yield an empty string.
                return connection.getLocalProperties() != null && connection.getLocalProperties().getLocalPath() != null
                        ? connection.getLocalProperties().getLocalPath() : "";
            case ssh:
                return withUser(isMosh(connection) ? "mosh" : "ssh", connection.getSshProperties());
            case both_ssh_telnet:
                // A connection with both configs takes its user from the ssh properties only, e.g.
                // ssh user root gives "ssh, telnet, root".
                return withUser(isMosh(connection) ? "mosh, telnet" : "ssh, telnet", connection.getSshProperties());
            case telnet:
                return withUser("telnet", connection.getTelnetProperties());
            default:
                return "";
        }
    }

    /**
     * The same text with each search word set in bold.
     */
    public SpannableStringBuilder format(Host host, String[] highlightWords) {
        SpannableStringBuilder text = new SpannableStringBuilder(format(host));
        // A null or empty word list returns the plain text and skips HighlightUtils.
        if (highlightWords != null && highlightWords.length > 0) {
            return HighlightUtils.highlight(highlightWords, text);
        }
        return text;
    }

    private static boolean isMosh(Connection connection) {
        SshProperties properties = connection.getSshProperties();
        return properties != null && properties.isUseMosh();
    }

    private static String withUser(String protocol, ConnectionRemoteProperties properties) {
        String user = properties != null ? properties.getUser() : null;
        // A null or empty user leaves only the protocol, e.g. "telnet" rather than "telnet, ".
        return TextUtils.isEmpty(user) ? protocol : protocol + ", " + user;
    }
}
