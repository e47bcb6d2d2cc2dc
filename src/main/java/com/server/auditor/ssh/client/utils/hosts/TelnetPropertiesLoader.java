package com.server.auditor.ssh.client.utils.hosts;


import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * Group telnet settings: a group's telnet config, filled in from its parent groups, and its merge
 * into a host's unset fields.
 */
public class TelnetPropertiesLoader {

    private TelnetPropertiesLoader() {
    }

    /**
     * The telnet config of the group, with fields it leaves unset taken from its parent groups;
     * null when neither the group nor any ancestor has one.
     */
    public static TelnetProperties getTelnetProperties(Long groupId) {
        TelnetProperties result = null;
        for (GroupDBModel group : HostUtils.getGroupChain(groupId)) {
            if (group.getTelnetConfigId() == null) {
                continue;
            }
            TelnetRemoteConfigDBModel config = AppComponent.getInstance().getTelnetConfigDBAdapter()
                    .getItemByLocalId(group.getTelnetConfigId());
            if (config == null) {
                continue;
            }
            TelnetProperties properties = config.convertToTelnetConfig();
            if (result == null) {
                result = properties;
            } else {
                HostUtils.fillUnsetRemote(result, properties);
            }
        }
        return result;
    }

    /**
     * Fills the host's unset telnet fields from its group's telnet config. A host without a telnet
     * config gets one unless it is an ssh or local host.
     */
    public static void loadGroupTelnetProperties(Host host) {
        if (host == null || host.getGroup() == null) {
            return;
        }
        TelnetProperties groupProperties = getTelnetProperties(host.getGroup().getIdInDatabase());
        if (groupProperties == null) {
            return;
        }
        if (host.getTelnetProperties() == null) {
            if (host.getSshProperties() != null || host.getLocalProperties() != null) {
                return;
            }
            host.setConfig(ConnectionType.telnet, new TelnetProperties());
        }
        HostUtils.fillUnsetRemote(host.getTelnetProperties(), groupProperties);
    }

}
