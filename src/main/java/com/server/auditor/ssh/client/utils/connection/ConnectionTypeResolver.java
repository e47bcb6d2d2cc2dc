/*
 * Walks from the given group up through its parent groups, loading each one from the group
 * adapter. It records whether any group in the chain has an SSH config id and whether any has a
 * Telnet config id. The two flags are then mapped to a single ConnectionType.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.HashSet;
import java.util.Set;

/**
 * Which protocols a group configures, counting the configs of its parent groups.
 */
public class ConnectionTypeResolver {

    private ConnectionTypeResolver() {
    }

    /** ssh, telnet, both_ssh_telnet, or none when no group in the chain has a config. */
    public static ConnectionType resolve(Long groupId) {
        boolean ssh = false;
        boolean telnet = false;
        GroupDBAdapter adapter = AppComponent.getInstance().getGroupDBAdapter();
        // add returns false on an id already seen, so a cycle in the parent links ends the walk.
        Set<Long> visited = new HashSet<>();
        Long id = groupId;
        while (id != null && visited.add(id)) {
            GroupDBModel group = adapter.getItemByLocalId(id);
            // A missing group ends the walk with the flags gathered so far. A null groupId skips
            // the loop entirely and yields none.
            if (group == null) {
                break;
            }
            // Once a flag is set, |= keeps it set, so a config at any level of the chain counts.
            ssh |= group.getSshConfigId() != null;
            telnet |= group.getTelnetConfigId() != null;
            id = group.getParentGroupId();
        }
        if (ssh && telnet) {
            return ConnectionType.both_ssh_telnet;
        }
        if (ssh) {
            return ConnectionType.ssh;
        }
        return telnet ? ConnectionType.telnet : ConnectionType.none;
    }
}
