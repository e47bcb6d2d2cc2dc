/*
 * Exercises the database adapters reached through AppComponent together with the real content
 * provider. The first test follows a host through four stages: insertion under a group, the joined
 * list used for display, a soft delete done by writing the deleted status, and a hard removal. The
 * second test inserts an identity, a proxy and an SSH config that carry server ids. It then reads
 * the config_api and proxy_app views to check that they expose those server ids where the rows
 * hold local ids. setUp resets the static singletons, so each test builds a fresh component.
 */
package com.server.auditor.ssh.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostsDBAdapterTest {

    private AppComponent component;

    @Before
    public void setUp() {
        // Each test is a fresh process: drop the singletons an earlier test's application made.
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        // Fetched after the reset, so the component and its adapters are built for this test
        // alone.
        component = AppComponent.getInstance();
    }

    @Test
    public void hostsAreStoredListedThroughTheViewAndDeleted() {
        long groupId = component.getGroupDBAdapter().add(new GroupDBModel("Servers"));
        HostsDBAdapter hosts = component.getHostsDBAdapter();
        // The host row stores the group's local id; the listing resolves it back to a group
        // object, whose title is checked below.
        long hostId = hosts.add(new HostDBModel("web", "", "10.0.0.5", null, null, null, groupId,
                null, "2020-01-01 00:00:00"));

        List<Host> listed = hosts.getItemsForBaseAdapter();
        assertEquals(1, listed.size());
        assertEquals(hostId, listed.get(0).getId());
        assertEquals("10.0.0.5", listed.get(0).getHost());
        assertEquals("Servers", listed.get(0).getGroup().getTitle());
        // Counts only the hosts in this group whose status is not deleted.
        assertEquals(1, hosts.getItemsCountWhichNotDeleted(groupId));

        ContentValues deleted = new ContentValues();
        deleted.put(SyncBaseModel.COLUMN_STATUS, SyncBaseModel.STATUS_DELETED);
        // Soft delete: only the status column is rewritten, so the row stays in the table.
        hosts.editByLocalId(hostId, deleted);
        // After the soft delete the host drops out of the listing and the count, but it still
        // appears among the items whose deletion has not reached the server.
        assertTrue(hosts.getItemsForBaseAdapter().isEmpty());
        assertEquals(0, hosts.getItemsCountWhichNotDeleted(groupId));
        assertEquals(1, hosts.getItemListDeleteFailed().size());

        // Hard delete: the row is gone, so a lookup by local id gives null.
        hosts.removeItemByLocalId(hostId);
        assertNull(hosts.getItemByLocalId(hostId));
    }

    @Test
    public void patchedViewsJoinServerIdsOfIdentityAndProxy() {
        IdentityDBModel identity = new IdentityDBModel("root", null, "root", true);
        // The server ids (42 and 7) are chosen to differ from the local row ids, so each assertion
        // below shows which of the two ids a view returns.
        identity.setIdOnServer(42);
        long identityId = component.getIdentityDBAdapter().add(identity);
        ProxyDBModel proxy = new ProxyDBModel("socks", "jump.example.com", 1080, identityId);
        proxy.setIdOnServer(7);
        long proxyId = component.getProxyDBAdapter().add(proxy);
        long configId = component.getSshConfigDBAdapter().add(new SshRemoteConfigDBModel(
                new SshProperties(2222, null, null, null, null, null, null), identityId, null, proxyId));

        try (Cursor config = query("config_api", configId)) {
            assertTrue(config.moveToFirst());
            assertEquals(2222, config.getInt(config.getColumnIndexOrThrow("port")));
            // The view reports 42 and 7, the server ids, while the config row itself references
            // the identity and proxy by their local ids.
            assertEquals(42, config.getLong(config.getColumnIndexOrThrow("identity_id")));
            assertEquals(7, config.getLong(config.getColumnIndexOrThrow("proxy_id")));
        }
        try (Cursor proxyRow = query("proxy_app", proxyId)) {
            assertTrue(proxyRow.moveToFirst());
            assertEquals("jump.example.com", proxyRow.getString(proxyRow.getColumnIndexOrThrow("host")));
            assertEquals(7, proxyRow.getLong(proxyRow.getColumnIndexOrThrow("id_on_server")));
            assertEquals(42, proxyRow.getLong(proxyRow.getColumnIndexOrThrow("identity_id")));
        }
    }

    /**
     * Reads one row of a view through the content resolver, selected by local _id; callers close
     * the cursor with try-with-resources.
     */
    private static Cursor query(String view, long id) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                DatabaseProvider.getContentUri(view), null, "_id=?",
                new String[]{String.valueOf(id)}, null);
    }
}
