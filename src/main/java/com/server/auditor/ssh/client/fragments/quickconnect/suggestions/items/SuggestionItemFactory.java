package com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items;

import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.net.URI;

/**
 * Builds the entries of the suggestion list.
 */
public final class SuggestionItemFactory {

    private SuggestionItemFactory() {
    }

    /**
     * An entry that runs an action; the tag identifies the action.
     */
    public static SuggestionItem createAction(String title, int iconResId, int groupResId, String tag) {
        return new SuggestionItem(title, null, iconResId, groupResId, tag, null, false);
    }

    /**
     * The header of a group; it is titled with the group's string resource.
     */
    public static SuggestionItem createHeader(int groupResId) {
        return new SuggestionItem(null, null, 0, groupResId, null, null, true);
    }

    /**
     * An entry opening the connection; titled by its alias, or by its address without one.
     */
    public static SuggestionItem fromConnection(Connection connection, int groupResId) {
        URI uri = connection.getUri();
        String address = uri != null && uri.getHost() != null ? uri.getAuthority() : connection.getHost();
        String title = TextUtils.isEmpty(connection.getAlias()) ? address : connection.getAlias();
        return new SuggestionItem(title, address, 0, groupResId, null, connection, false);
    }

    /**
     * An SSH entry for a service found on the local network: its address when resolved, else its
     * service name, and its port.
     */
    public static SuggestionItem fromServiceInfo(NsdServiceInfo serviceInfo, int groupResId) {
        String address = serviceInfo.getHost() != null
                ? serviceInfo.getHost().getHostAddress() : serviceInfo.getServiceName();
        SshProperties properties = null;
        if (serviceInfo.getPort() > 0) {
            properties = new SshProperties(serviceInfo.getPort(), null, null, null, null, null, null);
        }
        Host host = properties == null ? new Host(address) : new Host(address, serviceInfo.getServiceName(), properties);
        return new SuggestionItem(serviceInfo.getServiceName(), address, 0, groupResId, null, host, false);
    }
}
