package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.host.LoopbackSshServer;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.core.listener.state.SessionStateListener;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * An unknown host key over SSH to 127.0.0.1: the yes/no prompt opens the info activity, a "yes" sent
 * the way the activity sends it lets the connection go on, and the key is then stored in Known Hosts.
 * Waits are counted loops (the clock of instrumented classes is paused).
 */
@RunWith(RobolectricTestRunner.class)
public class KnownHostPromptTest {

    private static final int TIMEOUT_SECONDS = 20;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackSshServer server;
    private SessionStorageService service;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "sInstance", null);
        KeyboardInteractiveRequestActivity.sDialogInfo = null;
        server = new LoopbackSshServer("user", "secret", folder.getRoot().toPath());
        service = Robolectric.setupService(SessionStorageService.class);
        SessionManager.getInstance().onServiceConnected(null, service.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().disconnectAllSessions();
        server.close();
    }

    /** Runs the main looper until the info activity is started with the given action; counted wait. */
    private static Intent awaitStartedActivity(String action) throws InterruptedException {
        Application app = (Application) TermiusApplication.getAppContext();
        for (int i = 0; i < TIMEOUT_SECONDS * 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started with " + action);
    }

    private KnownHostsDBModel storedKnownHost(String hostKey) {
        for (KnownHostsDBModel model : AppComponent.getInstance().getKnownHostsDBAdapter().getItemListWhichNotDeleted()) {
            if (hostKey.equals(model.getHost())) {
                return model;
            }
        }
        return null;
    }

    @Test
    public void unknownHostKeyIsAskedForAndRemembered() throws Exception {
        String knownHost = "[127.0.0.1]:" + server.getPort();
        assertEquals(null, storedKnownHost(knownHost));

        SshProperties properties = new SshProperties();
        properties.setPort(server.getPort());
        properties.setIdentity(new Identity("user", "secret", null, true));
        Host host = new Host("127.0.0.1", "loopback", properties);
        SshOptions options = new SshOptions(host, null, service.mInfoActivityController, 3, true, false);
        ShellTransportCreator creator = new ShellTransportCreator(options);
        creator.setPtyOptions(new PtyOptions("xterm", 80, 24));
        creator.setCharset("UTF-8");
        TerminalSession session = new TerminalSession(80, 24, 800, 480, creator.create());
        session.setEncoding("UTF-8");
        final CompletableFuture<Boolean> connected = new CompletableFuture<>();
        session.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onConnect() {
                connected.complete(true);
            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onFailed(Exception e) {
                connected.completeExceptionally(e);
            }
        });
        session.connect();
        try {
            // The unknown key opens the info activity with the yes/no prompt.
            Intent prompt = awaitStartedActivity(KeyboardInteractiveRequestActivity.ACTION_PROMPT_YES_NO);
            assertTrue(prompt.getStringExtra("message").contains("can't be established"));
            assertFalse(connected.isDone());
            assertEquals(null, storedKnownHost(knownHost));

            // "Yes" as the activity's positive button sends it.
            ResultReceiver receiver = prompt.getParcelableExtra("handler");
            assertNotNull(receiver);
            receiver.send(SshOptions.RESULT_CODE_ACCEPT_CONNECTION, null);

            // The connection goes on. Should the info activity show success, it closes its dialog
            // as the activity does, which reports the connection.
            Application app = (Application) TermiusApplication.getAppContext();
            for (int i = 0; i < TIMEOUT_SECONDS * 50 && !connected.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent started;
                while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                    if (KeyboardInteractiveRequestActivity.ACTION_SUCCESS.equals(started.getAction())) {
                        ResultReceiver successReceiver = started.getParcelableExtra("handler");
                        successReceiver.send(SshOptions.RESULT_CODE_CLOSE_DIALOG, null);
                    }
                }
                Thread.sleep(20);
            }
            assertTrue(connected.get(1, TimeUnit.SECONDS));
            assertTrue(session.isConnected());

            KnownHostsDBModel stored = storedKnownHost(knownHost);
            assertNotNull(stored);
            assertEquals(server.getHostKey().trim(), stored.getPublicKey().trim());
            boolean listed = false;
            for (String line : AppComponent.getInstance().getKnownHosts()) {
                listed |= line.startsWith(knownHost + " ");
            }
            assertTrue(listed);
        } finally {
            session.disconnect();
        }
    }
}
