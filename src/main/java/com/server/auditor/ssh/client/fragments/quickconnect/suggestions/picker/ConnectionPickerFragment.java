package com.server.auditor.ssh.client.fragments.quickconnect.suggestions.picker;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * An entry of the hostname field's picker (a discovered host or the local shell): the title and
 * subtitle shown in the list and the connection it stands for.
 */
public abstract class ConnectionPickerFragment {

    public abstract Connection getConnection();

    /**
     * The row title; implementations may use the arguments as extra parts, or null for none.
     */
    public abstract String getTitle(String... args);

    public abstract String getSubtitle();
}
