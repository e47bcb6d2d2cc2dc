/*
 * Turns rows of the port_knockings table into PortKnockingDBModel objects for the base adapter.
 * getTable supplies the table name. One builder copies a row as stored, while the other also
 * rewrites its host reference.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnockingDBAdapter extends DbAdapterAbstract<PortKnockingDBModel> {

    public static final String TABLE = "port_knockings";

    public PortKnockingDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public PortKnockingDBModel createItemFromCursor(Cursor cursor) {
        return new PortKnockingDBModel(cursor);
    }

    /**
     * Unlike createItemFromCursor, this looks up the referenced host through the hosts adapter, so
     * each call with a host id costs an extra query.
     */
    @Override
    public PortKnockingDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        PortKnockingDBModel portKnockingDBModel = new PortKnockingDBModel(cursor);

        // Replace the local host id with the host's server id when it has one.
        if (portKnockingDBModel.getHostId() != null) {
            HostDBModel hostDBModel = AppComponent.getInstance().getHostsDBAdapter()
                    .getItemByLocalId(portKnockingDBModel.getHostId());
            // A missing host, or a server id of -1, leaves the local host id in place.
            if (hostDBModel != null && hostDBModel.getIdOnServer() != -1L) {
                portKnockingDBModel.setHostId(hostDBModel.getIdOnServer());
            }
        }
        return portKnockingDBModel;
    }
}
