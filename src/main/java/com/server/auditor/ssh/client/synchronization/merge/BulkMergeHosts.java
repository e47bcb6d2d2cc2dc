/*
 * Builds each downloaded host row from the record's label, icon, address, backspace mode, OS type
 * and interaction date, with local ids for its SSH config, telnet config and group. The local
 * config id, recent connection date and use counter come from the row being replaced, so a merge
 * does not reset them. A new host copies none of these, and its local config id is null.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithoutForeign;

import java.util.List;

/**
 * Merges downloaded hosts. The local-only values of a host (use count, last connection, local
 * config) are kept.
 */
public class BulkMergeHosts extends BulkMergeBase<HostFullData, HostDBModel> {

    public BulkMergeHosts() {
        super(HostFullData.class);
    }

    @Override
    protected HostsDBAdapter getAdapter() {
        return AppComponent.getInstance().getHostsDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.hosts;
    }

    @Override
    protected HostDBModel createModel(HostFullData data, HostDBModel existing) {
        AppComponent component = AppComponent.getInstance();
        // The backspace flag is true only when the record's value equals LEGACY_BACKSPACE. Null or
        // any other value gives false.
        HostDBModel model = new HostDBModel(data.label, data.icon, data.address,
                toLocalId(component.getSshConfigDBAdapter(), data.sshConfig),
                toLocalId(component.getTelnetConfigDBAdapter(), data.telnetConfig),
                existing != null ? existing.getLocalConfigId() : null,
                toLocalId(component.getGroupDBAdapter(), data.group),
                HostWithoutForeign.LEGACY_BACKSPACE.equals(data.backspace), data.interactionDate);
        model.setOsModelType(findOsType(data.osName));
        if (existing != null) {
            model.setRecentConnectionDate(existing.getRecentConnectionDate());
            model.setUseCounter(existing.getUseCounter());
        }
        return model;
    }

    /**
     * Matches the enum constant name exactly, case included. A null name, an unknown name or a
     * name in a different case gives null.
     */
    private static OsIconDrawableFactory.OsType findOsType(String name) {
        for (OsIconDrawableFactory.OsType type : OsIconDrawableFactory.OsType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
