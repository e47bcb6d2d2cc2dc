package com.server.auditor.ssh.client.utils.hosts;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Group ssh settings: a group's ssh config, filled in from its parent groups, and the merge of
 * that config into a host's unset fields before connecting.
 */
public class HostUtils {

    private HostUtils() {
    }

    /**
     * The group and its ancestors, nearest first. Stops at a missing group or a parent cycle.
     */
    static List<GroupDBModel> getGroupChain(Long groupId) {
        List<GroupDBModel> chain = new ArrayList<>();
        GroupDBAdapter adapter = AppComponent.getInstance().getGroupDBAdapter();
        Set<Long> visited = new HashSet<>();
        Long id = groupId;
        while (id != null && visited.add(id)) {
            GroupDBModel group = adapter.getItemByLocalId(id);
            if (group == null) {
                break;
            }
            chain.add(group);
            id = group.getParentGroupId();
        }
        return chain;
    }

    /**
     * The ssh config of the group, with fields it leaves unset taken from its parent groups; null
     * when neither the group nor any ancestor has one.
     */
    public static SshProperties getSshProperties(Long groupId) {
        SshProperties result = null;
        for (GroupDBModel group : getGroupChain(groupId)) {
            if (group.getSshConfigId() == null) {
                continue;
            }
            SshRemoteConfigDBModel config = AppComponent.getInstance().getSshConfigDBAdapter()
                    .getItemByLocalId(group.getSshConfigId());
            if (config == null) {
                continue;
            }
            SshProperties properties = config.convertToSshConfig();
            if (result == null) {
                result = properties;
            } else {
                fillUnset(result, properties);
            }
        }
        return result;
    }

    /**
     * Fills the host's unset ssh fields from its group's ssh config. A host without an ssh config
     * gets one unless it is a telnet or local host.
     */
    public static void mergeGroupSshConfig(Host host) {
        if (host == null || host.getGroup() == null) {
            return;
        }
        SshProperties groupProperties = getSshProperties(host.getGroup().getIdInDatabase());
        if (groupProperties == null) {
            return;
        }
        if (host.getSshProperties() == null) {
            if (host.getTelnetProperties() != null || host.getLocalProperties() != null) {
                return;
            }
            host.setConfig(ConnectionType.ssh, new SshProperties());
        }
        fillUnset(host.getSshProperties(), groupProperties);
    }

    /** Copies into target every field it leaves unset (null or empty) from source. */
    private static void fillUnset(SshProperties target, SshProperties source) {
        fillUnsetRemote(target, source);
        if (target.getStartupSnippet() == null) {
            target.setStartupSnippet(source.getStartupSnippet());
        }
        if (target.getProxy() == null) {
            target.setProxy(source.getProxy());
        }
        if (TextUtils.isEmpty(target.getEnvironmentVariables())) {
            target.setEnvironmentVariables(source.getEnvironmentVariables());
        }
        if (TextUtils.isEmpty(target.getMoshServerCommand())) {
            target.setMoshServerCommand(source.getMoshServerCommand());
        }
    }

    /**
     * Copies into target every field shared by ssh and telnet configs that it leaves unset (null or
     * empty; a port read back as 0) from source, and merges the identities.
     */
    static void fillUnsetRemote(ConnectionRemoteProperties target, ConnectionRemoteProperties source) {
        if ((target.getPort() == null || target.getPort() == 0) && source.getPort() != null) {
            target.setPort(source.getPort());
        }
        if (TextUtils.isEmpty(target.getColorScheme())) {
            target.setColorScheme(source.getColorScheme());
        }
        if (target.getFontSize() == null) {
            target.setFontSize(source.getFontSize());
        }
        if (TextUtils.isEmpty(target.getCharset())) {
            target.setCharset(source.getCharset());
        }
        target.setIdentity(mergeIdentity(target.getIdentity(), source.getIdentity()));
    }

    /** The host's identity with its empty user name, password and key taken from the group's. */
    static Identity mergeIdentity(Identity own, Identity fromGroup) {
        if (fromGroup == null) {
            return own;
        }
        if (own == null) {
            return new Identity(fromGroup);
        }
        if (TextUtils.isEmpty(own.getUsername())) {
            own.setUsername(fromGroup.getUsername());
        }
        if (TextUtils.isEmpty(own.getPassword())) {
            own.setPassword(fromGroup.getPassword());
        }
        if (own.getSshKey() == null) {
            own.setSshKey(fromGroup.getSshKey());
        }
        return own;
    }
}
