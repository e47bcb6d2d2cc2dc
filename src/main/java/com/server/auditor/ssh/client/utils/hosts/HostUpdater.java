package com.server.auditor.ssh.client.utils.hosts;

import android.database.SQLException;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.exceptions.DatabaseException;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.utils.DateUtils2;

import java.util.Date;

/**
 * Saves a Host: its ssh, telnet and local configs, the identity and key of each config that is
 * not a keychain one, the proxy, and the host row. Every row written is marked changed (status 1)
 * so that the next sync uploads it.
 */
public class HostUpdater {

    private final HostsApiAdapter mHostsApiAdapter;

    public HostUpdater(HostsApiAdapter hostsApiAdapter) {
        mHostsApiAdapter = hostsApiAdapter;
    }

    /** Stores a new host and returns its local id, or -1 when it could not be stored. */
    public long addHost(Host host) {
        // A new host gets settings rows of its own, also when its settings came from another host.
        for (ConnectionProperties properties : new ConnectionProperties[]{host.getSshProperties(),
                host.getTelnetProperties(), host.getLocalProperties()}) {
            if (properties != null) {
                properties.setDbId(null);
            }
        }
        try {
            HostDBModel model = new HostDBModel(host.getAlias(), "", host.getHost(),
                    saveSshConfig(host.getSshProperties()),
                    saveTelnetConfig(host.getTelnetProperties()),
                    saveLocalConfig(host.getLocalProperties()),
                    getGroupId(host), host.getBackspaceType(), DateUtils2.formatDate(new Date()));
            model.setOsModelType(host.getOsModelType());
            Long id = mHostsApiAdapter.postItem(model);
            if (id == null || id <= 0) {
                return -1;
            }
            host.setId(id);
            return id;
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * Stores the host over the row with this local id, keeping its usage data. Configs the host no
     * longer has are deleted. Returns false when there is no such host row.
     */
    public boolean updateHost(long id, Host host) throws DatabaseException {
        HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
        HostDBModel model = hostsDBAdapter.getItemByLocalId(id);
        if (model == null) {
            return false;
        }
        try {
            Long sshConfigId = saveSshConfig(host.getSshProperties());
            Long telnetConfigId = saveTelnetConfig(host.getTelnetProperties());
            Long localConfigId = saveLocalConfig(host.getLocalProperties());
            deleteReplaced(AppComponent.getInstance().getSshConfigDBAdapter(),
                    model.getSshConfigId(), sshConfigId);
            deleteReplaced(AppComponent.getInstance().getTelnetConfigDBAdapter(),
                    model.getTelnetConfigId(), telnetConfigId);
            deleteReplaced(AppComponent.getInstance().getLocalConfigDBAdapter(),
                    model.getLocalConfigId(), localConfigId);

            model.setTitle(host.getAlias());
            model.setAddress(host.getHost());
            model.setSshConfigId(sshConfigId);
            model.setTelnetConfigId(telnetConfigId);
            model.setLocalConfigId(localConfigId);
            model.setGroupId(getGroupId(host));
            model.setBackspaceType(host.getBackspaceType());
            if (host.getOsModelType() != null) {
                model.setOsModelType(host.getOsModelType());
            }
            model.setInteractionDate(DateUtils2.formatDate(new Date()));
            host.setId(id);
            return mHostsApiAdapter.putItem(model) > 0;
        } catch (SQLException e) {
            throw asDatabaseException(e);
        }
    }

    /**
     * Stores the group (new when its local id is not above 0) with its SSH and Telnet defaults;
     * either may be null. Configs the group no longer uses are deleted. Returns the local id, or
     * -1 when the group could not be stored.
     */
    public long saveGroup(GroupDBModel group, SshProperties sshProperties, TelnetProperties telnetProperties) {
        GroupDBModel stored = group.getIdInDatabase() > 0
                ? AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(group.getIdInDatabase())
                : null;
        try {
            Long sshConfigId = saveSshConfig(sshProperties);
            Long telnetConfigId = saveTelnetConfig(telnetProperties);
            if (stored != null) {
                deleteReplaced(AppComponent.getInstance().getSshConfigDBAdapter(),
                        stored.getSshConfigId(), sshConfigId);
                deleteReplaced(AppComponent.getInstance().getTelnetConfigDBAdapter(),
                        stored.getTelnetConfigId(), telnetConfigId);
            }
            group.setSshConfigId(sshConfigId);
            group.setTelnetConfigId(telnetConfigId);
            if (stored != null) {
                group.setIdOnServer(stored.getIdOnServer());
                group.setUpdatedAtTime(stored.getUpdatedAtTime());
                return AppComponent.getInstance().getGroupApiAdapter().putItem(group) > 0
                        ? group.getIdInDatabase() : -1;
            }
            Long id = AppComponent.getInstance().getGroupApiAdapter().postItem(group);
            return id == null || id <= 0 ? -1 : id;
        } catch (SQLException e) {
            return -1;
        }
    }

    /** Deletes the host with its configs; rows the server knows stay as deleted until synced. */
    public void deleteHost(int id) {
        AppComponent component = AppComponent.getInstance();
        HostDBModel model = component.getHostsDBAdapter().getItemByLocalId(id);
        if (model == null) {
            return;
        }
        deleteReplaced(component.getSshConfigDBAdapter(), model.getSshConfigId(), null);
        deleteReplaced(component.getTelnetConfigDBAdapter(), model.getTelnetConfigId(), null);
        deleteReplaced(component.getLocalConfigDBAdapter(), model.getLocalConfigId(), null);
        mHostsApiAdapter.deleteItem(model);
    }

    private static Long getGroupId(Host host) {
        if (host.getGroup() == null || host.getGroup().getIdInDatabase() <= 0) {
            return null;
        }
        return host.getGroup().getIdInDatabase();
    }

    private Long saveSshConfig(SshProperties properties) {
        if (properties == null) {
            return null;
        }
        SnippetItem snippet = properties.getStartupSnippet();
        Long snippetId = snippet != null && snippet.getId() > 0 ? snippet.getId() : null;
        SshRemoteConfigDBModel model = new SshRemoteConfigDBModel(properties,
                saveIdentity(properties.getIdentity()), snippetId, saveProxy(properties.getProxy()));
        Long id = save(AppComponent.getInstance().getSshConfigDBAdapter(), model, properties.getDbId());
        properties.setDbId(id);
        return id;
    }

    private Long saveTelnetConfig(TelnetProperties properties) {
        if (properties == null) {
            return null;
        }
        TelnetRemoteConfigDBModel model = new TelnetRemoteConfigDBModel(properties,
                saveIdentity(properties.getIdentity()));
        Long id = save(AppComponent.getInstance().getTelnetConfigDBAdapter(), model,
                properties.getDbId());
        properties.setDbId(id);
        return id;
    }

    private Long saveLocalConfig(LocalProperties properties) {
        if (properties == null) {
            return null;
        }
        SnippetItem snippet = properties.getStartupSnippet();
        Long snippetId = snippet != null && snippet.getId() > 0 ? snippet.getId() : null;
        Long id = save(AppComponent.getInstance().getLocalConfigDBAdapter(),
                new LocalConfigDBModel(properties, snippetId), properties.getDbId());
        properties.setDbId(id);
        return id;
    }

    private Long saveProxy(Proxy proxy) {
        if (proxy == null || TextUtils.isEmpty(proxy.getHost())) {
            return null;
        }
        ProxyDBModel model = new ProxyDBModel(proxy.getType() == null ? null : proxy.getType().name(),
                proxy.getHost(), proxy.getPort(), saveIdentity(proxy.getIdentity()));
        Long id = save(AppComponent.getInstance().getProxyDBAdapter(), model, proxy.getId());
        proxy.setId(id);
        return id;
    }

    /**
     * A keychain (visible) identity is only referenced; a config's own identity is stored with
     * it. An identity with no user name, password or key is not stored.
     */
    private Long saveIdentity(Identity identity) {
        if (identity == null) {
            return null;
        }
        if (identity.isVisible() && identity.getId() > 0) {
            return identity.getId();
        }
        if (TextUtils.isEmpty(identity.getUsername()) && TextUtils.isEmpty(identity.getPassword())
                && identity.getSshKey() == null) {
            return null;
        }
        IdentityDBModel model = new IdentityDBModel(identity.getUsername(), identity.getPassword(),
                identity.getTitle(), identity.isVisible());
        Long keyId = saveSshKey(identity.getSshKey());
        if (keyId != null) {
            model.setSshKeyId(keyId);
        }
        Long id = save(AppComponent.getInstance().getIdentityDBAdapter(), model,
                identity.getId() > 0 ? identity.getId() : null);
        identity.setId(id);
        return id;
    }

    /** A stored key is only referenced; a new one is stored. */
    private Long saveSshKey(SshKeyDBModel key) {
        if (key == null) {
            return null;
        }
        if (key.getIdInDatabase() > 0) {
            return key.getIdInDatabase();
        }
        key.setStatus(SyncBaseModel.STATUS_CHANGED);
        Long id = AppComponent.getInstance().getSshKeyDBAdapter().add(key);
        if (id != null) {
            key.setIdInDatabase(id);
        }
        return id;
    }

    /**
     * Updates the row with this local id, keeping its server id, or inserts a new row when there
     * is none; either way the row is marked changed. Returns the row's local id.
     */
    private static <T extends SyncBaseModel> Long save(DbAdapterAbstract<T> adapter, T model,
                                                       Long localId) {
        model.setStatus(SyncBaseModel.STATUS_CHANGED);
        if (localId != null && localId > 0) {
            T existing = adapter.getItemByLocalId(localId);
            if (existing != null) {
                model.setIdInDatabase(localId);
                model.setIdOnServer(existing.getIdOnServer());
                model.setUpdatedAtTime(existing.getUpdatedAtTime());
                adapter.editByLocalId(localId, model);
                return localId;
            }
        }
        Long id = adapter.add(model);
        if (id != null) {
            model.setIdInDatabase(id);
        }
        return id;
    }

    /** Deletes the row oldId when it is no longer referenced (replaced by newId or dropped). */
    private static <T extends SyncBaseModel> void deleteReplaced(DbAdapterAbstract<T> adapter,
                                                                 Long oldId, Long newId) {
        if (oldId == null || oldId.equals(newId)) {
            return;
        }
        T model = adapter.getItemByLocalId(oldId);
        if (model == null) {
            return;
        }
        if (model.getIdOnServer() == SyncBaseModel.NO_SERVER_ID) {
            adapter.removeItemByLocalId(oldId);
        } else {
            model.setStatus(SyncBaseModel.STATUS_DELETED);
            adapter.editByLocalId(oldId, model);
        }
    }

    private static DatabaseException asDatabaseException(SQLException e) {
        DatabaseException exception = new DatabaseException(e.getMessage());
        exception.initCause(e);
        return exception;
    }
}
