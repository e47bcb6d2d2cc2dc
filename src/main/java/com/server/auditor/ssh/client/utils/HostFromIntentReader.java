package com.server.auditor.ssh.client.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * Turns a link such as ssh://user@example.com:2222 or telnet://example.com, opened with the app,
 * into an unsaved host to connect to.
 */
public class HostFromIntentReader {

    /**
     * The host the intent's data link names, or null when there is no link, no host name in it or
     * its scheme is neither ssh (also mosh, sftp) nor telnet. A password in the link is ignored;
     * mosh:// turns mosh on.
     */
    public static Host readHost(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        Integer port = uri.getPort() > 0 ? uri.getPort() : null;
        String userInfo = uri.getUserInfo();
        String user = TextUtils.isEmpty(userInfo) ? null : userInfo.split(":", 2)[0];
        Identity identity = TextUtils.isEmpty(user) ? null : new Identity(user, null, null, false);

        switch (ConnectionType.fromScheme(uri.getScheme())) {
            case ssh:
                SshProperties properties = new SshProperties(port, null, null, null, identity, null, null);
                properties.setUseMosh("mosh".equalsIgnoreCase(uri.getScheme()));
                return new Host(uri.getHost(), null, properties);
            case telnet:
                return new Host(uri.getHost(), null, null,
                        new TelnetProperties(0L, null, null, null, port, identity), null, null, null, null);
            default:
                return null;
        }
    }
}
