package com.server.auditor.ssh.client.f;

import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Implemented by the main screen: opens the screens that belong to a connection.
 */
public interface ConnectionController {

    /** Shows the details of a history entry. */
    void onUsedHostClick(UsedHost usedHost);

    /** Opens a new host editor filled from the connection (save as host, duplicate). */
    void onConnectionClick(Connection connection);

    /** Opens the editor of the connection's saved host. */
    void onConnectionEdit(Connection connection);
}
