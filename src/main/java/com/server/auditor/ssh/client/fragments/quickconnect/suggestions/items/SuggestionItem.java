package com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.net.URI;

/**
 * One entry of the quick connect suggestions: a group header, an action (tagged) or a
 * connection. Entries are grouped by the string resource of their group.
 */
public class SuggestionItem {

    private String title;
    private final String subtitle;
    private final int iconResId;
    private final int groupResId;
    private final Object tag;
    private final Connection connection;
    private final boolean header;

    SuggestionItem(String title, String subtitle, int iconResId, int groupResId, Object tag,
                   Connection connection, boolean header) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconResId = iconResId;
        this.groupResId = groupResId;
        this.tag = tag;
        this.connection = connection;
        this.header = header;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getGroupResId() {
        return groupResId;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * The connection to open, or null for headers and actions.
     */
    public Connection getConnection() {
        return connection;
    }

    public boolean isHeader() {
        return header;
    }

    /**
     * The text the quick connect field understands for this entry, e.g. "ssh user@host -p 22";
     * entries without a remote address give their title.
     */
    public String getText() {
        if (connection == null) {
            return title == null ? "" : title;
        }
        URI uri = connection.getUri();
        ConnectionType type = connection.getType();
        if (uri == null || TextUtils.isEmpty(uri.getHost())
                || type == ConnectionType.local || type == ConnectionType.none) {
            return title == null ? "" : title;
        }
        StringBuilder text = new StringBuilder(uri.getScheme()).append(' ');
        if (!TextUtils.isEmpty(uri.getUserInfo())) {
            text.append(uri.getUserInfo()).append('@');
        }
        text.append(uri.getHost());
        if (uri.getPort() > 0) {
            text.append(" -p ").append(uri.getPort());
        }
        return text.toString();
    }
}
