package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.KnownHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for the "known_hosts" table.
 */
public class KnownHostsDBAdapter extends DbAdapterAbstract<KnownHostsDBModel> {

    public static final String TABLE = "known_hosts";

    public KnownHostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public KnownHostsDBModel createItemFromCursor(Cursor cursor) {
        return new KnownHostsDBModel(cursor);
    }

    @Override
    public KnownHostsDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new KnownHostsDBModel(cursor);
    }

    /**
     * The known hosts that are not deleted. An entry counts as in the hosts list when a saved host
     * has its address; "[host]:port" entries compare by host.
     */
    public Collection<? extends KnownHost> getKnownHostsItems() {
        Set<String> addresses = new HashSet<>();
        for (Host host : AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            if (host.getHost() != null) {
                addresses.add(host.getHost());
            }
        }
        List<KnownHost> items = new ArrayList<>();
        for (KnownHostsDBModel model : getItemListWhichNotDeleted()) {
            String host = model.getHost() == null ? "" : model.getHost();
            items.add(new KnownHost(model.getIdInDatabase(), host, addresses.contains(addressOf(host))));
        }
        return items;
    }

    /**
     * The address of a known-hosts entry: "[fe80::1]:22" gives "fe80::1", "example.com:2222"
     * gives "example.com", and a bare IPv6 address stays whole.
     */
    public static String addressOf(String host) {
        return host.startsWith("[") && host.indexOf(']') > 0
                ? host.substring(1, host.indexOf(']'))
                : host.indexOf(':') == host.lastIndexOf(':')
                        ? host.split(":")[0].replace("[", "").replace("]", "") : host;
    }
}
