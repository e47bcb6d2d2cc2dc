/*
 * Saves a host with SSH settings, a login identity and a SOCKS proxy through the host updater,
 * then reads it back through the hosts adapter and checks the values set on the way in. A raw
 * query on the identity table then checks that the stored password differs from the plaintext, so
 * the adapter's read must decrypt what the write encrypted. The static singletons are cleared
 * before each test so that the application Robolectric builds for it creates new ones.
 */
package com.server.auditor.ssh.client.utils.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.DatabaseProvider;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HostUpdaterTest {

    @Before
    public void setUp() {
        // Each test is a fresh process: drop the singletons an earlier test's application made.
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
    }

    /** On a fresh install: the local key that encrypts identity passwords is made at the app's start. */
    @Test
    public void savedHostReadsBackWithSshConfigIdentityAndProxy() {
        // The proxy has its own identity, so the read-back below checks two usernames and two
        // passwords, one pair per identity.
        Proxy proxy = new Proxy(ProxyType.socks, "jump.example.com", 1080,
                new Identity("jumper", "proxy-secret", null, false));
        SshProperties ssh = new SshProperties(2222, null, null, null,
                new Identity("root", "s3cret", null, false), null, null, proxy, false, null,
                "LANG=C", true);
        Host host = new Host("10.0.0.7", "db", ssh);

        // addHost returns the new row id, and a positive id is taken as a successful insert.
        long id = AppComponent.getInstance().getHostUpdater().addHost(host);
        assertTrue(id > 0);

        // The host is read through the adapter rather than taken from the object passed in, so
        // each value asserted below has been through the database.
        Host read = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(id);
        assertEquals("db", read.getAlias());
        assertEquals("10.0.0.7", read.getHost());
        SshProperties readSsh = read.getSshProperties();
        assertEquals(Integer.valueOf(2222), readSsh.getPort());
        assertEquals("LANG=C", readSsh.getEnvironmentVariables());
        assertTrue(readSsh.isUseAgentForwarding());
        assertEquals("root", readSsh.getIdentity().getUsername());
        assertEquals("s3cret", readSsh.getIdentity().getPassword());
        Proxy readProxy = readSsh.getProxy();
        assertEquals(ProxyType.socks, readProxy.getType());
        assertEquals("jump.example.com", readProxy.getHost());
        assertEquals(1080, readProxy.getPort());
        assertEquals("jumper", readProxy.getIdentity().getUsername());
        assertEquals("proxy-secret", readProxy.getIdentity().getPassword());

        // The table itself holds the password encrypted.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                DatabaseProvider.getContentUri("identity"), new String[]{"password"}, "username=?",
                new String[]{"root"}, null)) {
            // moveToFirst is false if no identity row has the username root, which fails the test
            // before the password check.
            assertTrue(row.moveToFirst());
            // Only inequality is checked, so the stored form is not pinned and any encoding that
            // differs from the plaintext passes.
            assertNotEquals("s3cret", row.getString(0));
        }
    }
}
