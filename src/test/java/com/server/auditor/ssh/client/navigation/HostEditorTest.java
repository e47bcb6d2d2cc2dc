package com.server.auditor.ssh.client.navigation;

import static com.server.auditor.ssh.client.navigation.HostListTerminalTest.await;
import static com.server.auditor.ssh.client.navigation.HostListTerminalTest.rowShowing;
import static com.server.auditor.ssh.client.navigation.HostListTerminalTest.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.KnownHostsManager;
import com.valmenex.host.LoopbackSshServer;
import com.valmenex.host.LoopbackTelnetServer;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.List;

/** Hosts and groups made and changed in the editors opened from the launcher's host list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostEditorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackSshServer server;
    private SshNavigationDrawerActivity launcher;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "sInstance", null);
        LauncherTest.bindSessionService();
        server = new LoopbackSshServer("user", "secret", folder.getRoot().toPath());
        KnownHostsManager.save(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(), server.getHostKey()));
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
    }

    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().disconnectAllSessions();
        server.close();
    }

    private View root() {
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getWindow().getDecorView();
    }

    private void startLauncher() {
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Taps the add menu's button with the label. */
    private void tapAddMenu(String label) {
        FloatingActionButton button = find(root(), FloatingActionButton.class, label);
        assertNotNull(label, button);
        button.performClick();
        root();
    }

    private static <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && (label == null || label.equals(((FloatingActionButton) view).getLabelText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void type(int id, String text) {
        TextView field = root().findViewById(id);
        assertNotNull(launcher.getResources().getResourceEntryName(id), field);
        field.setText(text);
    }

    private void save() {
        shadowOf(launcher).clickMenuItem(R.id.save);
        root();
    }

    private void tapRow(String text) {
        View row = rowShowing(root(), text);
        assertNotNull(text + " in " + ScreenText.of(root()), row);
        row.performClick();
        root();
    }

    /** The terminal the last tap started, once it shows the shell's answer to the command. */
    private TerminalSession terminalAnswering(String command, String answer) throws InterruptedException {
        await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && TerminalActivity.class.getName().equals(next.getComponent().getClassName());
        });
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TerminalSession session = find(activity.getWindow().getDecorView(), TerminalView.class, null).getTerminalSession();
        session.sendText(command + "\n");
        await(() -> screenText(session).contains(answer));
        return session;
    }

    @Test
    public void hostsAndGroupMadeInTheEditorsSaveAndConnectOnTheGroupsPort() throws Exception {
        startLauncher();
        tapAddMenu(launcher.getString(R.string.new_host_menu_item));
        type(R.id.alias_edit_text, "nameless");
        save();
        assertEquals(0, AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());

        type(R.id.host_edit_text, "example.org");
        save();
        assertNotNull(rowShowing(root(), "nameless"));

        tapAddMenu(launcher.getString(R.string.create_new_group));
        type(R.id.alias_edit_text, "lab");
        type(R.id.ssh_port_edit_text, String.valueOf(server.getPort()));
        save();
        tapRow("lab");
        tapAddMenu(launcher.getString(R.string.new_host_menu_item));
        type(R.id.alias_edit_text, "loopback");
        type(R.id.host_edit_text, "127.0.0.1");
        type(R.id.ssh_username_edit_text, "user");
        type(R.id.ssh_password_edit_text, "secret");
        save();
        tapRow("loopback");
        terminalAnswering("echo from-$((40+2))", "from-42");
    }

    @Test
    public void lanHostMadeTelnetInTheEditorConnectsAndEditsKeepTheirRows() throws Exception {
        try (LoopbackTelnetServer telnet = new LoopbackTelnetServer("user", "secret", folder.getRoot().toPath())) {
            startLauncher();
            tapAddMenu(launcher.getString(R.string.new_host_menu_item));
            type(R.id.alias_edit_text, "lan box");
            root().findViewById(R.id.search_local_hosts_image_button).performClick();
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName("lan-box");
            service.setServiceType("_telnet._tcp");
            service.setHost(InetAddress.getByName("127.0.0.1"));
            service.setPort(telnet.getPort());
            root();
            Fragment bonjour = launcher.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            ((NsdManager.DiscoveryListener) ReflectionHelpers.getField(bonjour, "discoveryListener")).onServiceFound(service);
            ListView found = root().findViewById(R.id.listViewWithItems);
            assertTrue(ScreenText.of(found).contains("lan-box"));
            found.performItemClick(found.getChildAt(0), 0, found.getItemIdAtPosition(0));
            assertEquals("127.0.0.1", ((TextView) root().findViewById(R.id.host_edit_text)).getText().toString());

            ((CompoundButton) root().findViewById(R.id.ssh_switch)).setChecked(false);
            ((CompoundButton) root().findViewById(R.id.telnet_switch)).setChecked(true);
            type(R.id.telnet_port_edit_text, String.valueOf(telnet.getPort()));
            type(R.id.telnet_username_edit_text, "user");
            type(R.id.telnet_password_edit_text, "secret");
            save();
            tapRow("lan box");
            terminalAnswering("echo tel-$((2+3))", "tel-5");
        }
        Host saved = AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().get(0);
        launcher.connectToHost(saved);
        type(R.id.alias_edit_text, "renamed box");
        save();
        assertNotNull(rowShowing(root(), "renamed box"));

        AppComponent.getInstance().getHostUpdater().addHost(new Host("local", "shell",
                new LocalProperties("/system/bin/sh")));
        List<Host> hosts = AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        launcher.connectToHost(hosts.get(hosts.get(0).getLocalProperties() != null ? 0 : 1));
        type(R.id.alias_edit_text, "my shell");
        save();
        assertNotNull(rowShowing(root(), "my shell"));
        assertEquals(2, AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());
    }
}
