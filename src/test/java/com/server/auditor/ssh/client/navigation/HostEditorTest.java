/*
 * Tests the host and group editors reached from the launcher, adding, editing, duplicating and
 * deleting hosts through the on-screen controls. After each change it checks the hosts database,
 * and where a connection is made it types a command into the opened terminal and waits for the
 * output. setUp resets the app past the welcome screen and starts a known SSH server in a
 * temporary folder; tearDown disconnects every session before closing that server. The instance
 * helpers all use the launcher field, so startLauncher must run before them. Each helper idles the
 * main looper through root(), so the next step sees the result of the last one. awaitStarted,
 * openedTerminal and answers are static and do not touch the launcher.
 */
package com.server.auditor.ssh.client.navigation;

import static com.valmenex.termius.libtermius.wrappers.SessionLayerTest.await;
import static com.server.auditor.ssh.client.navigation.HostListTerminalTest.rowShowing;
import static com.valmenex.termius.libtermius.wrappers.SessionLayerTest.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.history.SelectionActionModeHelper;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.host.LoopbackSshServer;
import com.valmenex.host.LoopbackTelnetServer;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.termius.libtermius.wrappers.KeyboardInteractiveRequestActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;


/** Hosts and groups made and changed in the editors opened from the launcher's host list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostEditorTest {

    /**
     * Each test gets a fresh directory for its servers' files, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The tests log into this server as user with password secret, reading its port from getPort
     * rather than using a fixed one.
     */
    private LoopbackSshServer server;
    /**
     * Set only by startLauncher, so it is null until a test calls that method.
     */
    private SshNavigationDrawerActivity launcher;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshStartPastWelcome();
        server = HostListTerminalTest.knownServer(folder);
    }

    @After
    public void tearDown() throws Exception {
        // Sessions are dropped before the server closes, so no terminal is left talking to a
        // closed port.
        SessionManager.getInstance().disconnectAllSessions();
        server.close();
    }

    private View root() {
        // Idling first lets pending fragment transactions and list updates run, so lookups see the
        // screen as it stands after the last action.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getWindow().getDecorView();
    }

    private void startLauncher() {
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Taps the add menu's button with the label. */
    private void tapAddMenu(String label) {
        // Matches the add menu's buttons by label text, since several of them share the same kind
        // of view.
        FloatingActionButton button = ScreenText.first(root(), FloatingActionButton.class, fab -> label.equals(fab.getLabelText()));
        assertNotNull(label, button);
        button.performClick();
        root();
    }

    private void type(int id, String text) {
        TextView field = root().findViewById(id);
        // The failure message is the id's resource name, so a missing field is named in the test
        // output.
        assertNotNull(launcher.getResources().getResourceEntryName(id), field);
        field.setText(text);
    }

    private void save() {
        // Saves through the toolbar menu item the editor offers; a rejected save leaves the editor
        // open and stores nothing.
        shadowOf(launcher).clickMenuItem(R.id.save);
        root();
    }

    private void tapRow(String text) {
        View row = rowShowing(root(), text);
        // On failure, the message lists every text on screen.
        assertNotNull(text + " in " + ScreenText.of(root()), row);
        row.performClick();
        root();
    }

    /** Taps the first row of a picker's list, which shows the text. */
    private void pickFirst(String text) {
        ListView list = root().findViewById(R.id.listViewWithItems);
        assertTrue(ScreenText.of(list).toString(), ScreenText.of(list).contains(text));
        // Passes the first child view, position 0 and that position's item id, which is what a tap
        // on the first row hands to the list's click listener.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        root();
    }

    /**
     * The next activity the app starts that passes the check, skipping others; a connection's
     * success screen is shown and closes itself once its delay is over.
     */
    static Intent awaitStarted(Predicate<Intent> check) throws InterruptedException {
        // A one-element array lets the lambda store its match, which a plain local variable could
        // not hold.
        Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            // Drains started intents in order. Non-matching ones are discarded, so a later call
            // will not see them again.
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                found[0] = check.test(next) ? next : null;
                // A success screen that does not match is shown and given one second of looper
                // time. It must then be finishing, so it cannot stay over the next screen.
                if (found[0] == null && KeyboardInteractiveRequestActivity.ACTION_SUCCESS.equals(next.getAction())) {
                    KeyboardInteractiveRequestActivity screen = HostListTerminalTest.showPrompt(next);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    assertTrue(screen.isFinishing());
                }
            }
            // await keeps re-running this block until a match has been found.
            return found[0] != null;
        });
        return found[0];
    }

    /** The session of the terminal the last tap started. */
    static TerminalSession openedTerminal() throws InterruptedException {
        // Only an intent aimed at TerminalActivity ends the wait; prompt and success screens
        // before it are handled by awaitStarted.
        Intent terminal = awaitStarted(next -> next.getComponent() != null
                && TerminalActivity.class.getName().equals(next.getComponent().getClassName()));
        // no prompt screen stays open over the terminal
        for (ActivityController<KeyboardInteractiveRequestActivity> prompt : HostListTerminalTest.prompts) {
            assertTrue(prompt.get().isFinishing());
        }
        // The terminal is built from the recorded intent, since Robolectric does not start
        // activities itself.
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, terminal).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TerminalSession session = HostListTerminalTest.terminalView(activity).getTerminalSession();
        return session;
    }

    static void answers(TerminalSession session, String command, String answer) throws InterruptedException {
        // The newline submits the line. Waiting for the evaluated result, for example from-42 for
        // echo from-$((40+2)), matches only the shell's output, not the echoed command line, which
        // still reads $((40+2)).
        session.sendText(command + "\n");
        await(() -> screenText(session).contains(answer));
    }

    @Test
    public void hostsAndGroupMadeInTheEditorsSaveAndConnectOnTheGroupsPort() throws Exception {
        startLauncher();
        tapAddMenu(launcher.getString(R.string.new_host_menu_item));
        // Only an alias is set here, and the next assert shows that such a host is not saved.
        type(R.id.alias_edit_text, "nameless");
        save();
        assertEquals(0, AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());

        // Once an address is given, the same editor saves and the row shows the alias.
        type(R.id.host_edit_text, "example.org");
        save();
        assertNotNull(rowShowing(root(), "nameless"));

        tapAddMenu(launcher.getString(R.string.create_new_group));
        type(R.id.alias_edit_text, "lab");
        // The port is set on the group only; the host created inside it later types none, so
        // connecting works only through the group's port.
        type(R.id.ssh_port_edit_text, String.valueOf(server.getPort()));
        save();
        // Opening the group first makes the host added next a member of it.
        tapRow("lab");
        tapAddMenu(launcher.getString(R.string.new_host_menu_item));
        type(R.id.alias_edit_text, "loopback");
        type(R.id.host_edit_text, "127.0.0.1");
        type(R.id.ssh_username_edit_text, "user");
        type(R.id.ssh_password_edit_text, "secret");
        save();
        tapRow("loopback");
        answers(openedTerminal(), "echo from-$((40+2))", "from-42");
    }

    /** Opens the LAN search of the host editor and picks the service it finds on 127.0.0.1. */
    private void pickFromLan(String name, String type, int port) throws Exception {
        // Opens the LAN search screen in content_frame, whose listener is reached next.
        root().findViewById(R.id.search_local_hosts_image_button).performClick();
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(type);
        service.setHost(InetAddress.getByName("127.0.0.1"));
        service.setPort(port);
        root();
        Fragment bonjour = launcher.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((NsdManager.DiscoveryListener) ReflectionHelpers.getField(bonjour, "discoveryListener")).onServiceFound(service);
        pickFirst(name);
    }

    @Test
    public void sshServicePickedFromTheLanKeepsItsPortAndConnects() throws Exception {
        startLauncher();
        tapAddMenu(launcher.getString(R.string.new_host_menu_item));
        // Neither address nor port is typed. The connection reaches the server's port only if the
        // LAN pick filled both in.
        pickFromLan("lan-ssh", "_ssh._tcp", server.getPort());
        type(R.id.alias_edit_text, "lan ssh");
        type(R.id.ssh_username_edit_text, "user");
        type(R.id.ssh_password_edit_text, "secret");
        save();
        tapRow("lan ssh");
        answers(openedTerminal(), "echo lan-$((1+1))", "lan-2");
    }

    @Test
    public void quickConnectOffersEachProtocolAsItsCommandAndConnectsAfterThePassword() throws Exception {
        startLauncher();
        tapAddMenu(launcher.getString(R.string.quick_connect_title));
        // No port is typed, so the offered SSH command uses -p 22.
        type(R.id.quick_connect_edit_text, "user@127.0.0.1");
        root().findViewById(R.id.buttonConnect).performClick();
        // The connect tap starts a connection-type prompt. Showing it raises a dialog that lists
        // each protocol as a command line.
        HostListTerminalTest.showPrompt(awaitStarted(next ->
                KeyboardInteractiveRequestActivity.ACTION_PROMPT_CONNECTION_TYPE.equals(next.getAction())));
        Dialog choice = ShadowDialog.getLatestDialog();
        List<String> texts = ScreenText.of(choice.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("ssh user@127.0.0.1 -p 22"));
        // Cancelling leaves the quick-connect form open for the next attempt.
        choice.cancel();
        // a typed port is offered for each protocol
        type(R.id.quick_connect_edit_text, "user@127.0.0.1:2200");
        root().findViewById(R.id.buttonConnect).performClick();
        HostListTerminalTest.showPrompt(awaitStarted(next ->
                KeyboardInteractiveRequestActivity.ACTION_PROMPT_CONNECTION_TYPE.equals(next.getAction())));
        texts = ScreenText.of(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("ssh user@127.0.0.1 -p 2200"));
        ShadowDialog.getLatestDialog().cancel();

        // The final attempt uses the server's real port and goes on to the password and the
        // terminal.
        connectFromQuickConnect();
    }

    /** Connects from the open quick-connect form to the server with its password, and runs a command. */
    private void connectFromQuickConnect() throws InterruptedException {
        // Typed as a full ssh command, so the port comes from the -p option.
        type(R.id.quick_connect_edit_text, "ssh user@127.0.0.1 -p " + server.getPort());
        root().findViewById(R.id.buttonConnect).performClick();
        // The password prompt is answered with OK, and the terminal opens after it.
        HostListTerminalTest.answer(KeyboardInteractiveRequestActivity.ACTION_PROMPT_PASSWORD, "secret", "OK");
        answers(openedTerminal(), "echo quick-$((40+2))", "quick-42");
    }

    @Test
    public void terminalsSectionsQuickConnectBarOpensQuickConnectAndConnects() throws Exception {
        // the launcher reopens on the Terminals section, which the user left it on
        AppComponent.getInstance().getPreferences().edit().putString("LastOpenedFragment", "Terminals").apply();
        startLauncher();
        // Tapping the Terminals section's bar opens the same quick-connect form used above.
        root().findViewById(R.id.quick_connect_layout).performClick();
        connectFromQuickConnect();
    }

    @Test
    public void localShellsShAndBashChoicesEachRunACommand() throws Exception {
        // A local host pointing at /bin/sh is stored before the launcher starts, so the list shows
        // it at once.
        AppComponent.getInstance().getHostUpdater().addHost(new Host("", "shell", new LocalProperties("/bin/sh")));
        startLauncher();
        for (String shell : new String[]{"sh", "bash"}) {
            // The host is the only one stored, so get(0) picks it. The spinner and the save below
            // show that this call opens its editor.
            launcher.connectToHost(AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().get(0));
            Spinner shells = root().findViewById(R.id.localTerminalSpinner);
            // Position 0 is sh and position 1 is bash.
            shells.setSelection(shell.equals("sh") ? 0 : 1);
            root();
            save();
            tapRow("shell");
            // ${BASH_VERSION:+bash} expands to "bash" only under bash, so sh prints -42 and bash
            // prints bash-42.
            answers(openedTerminal(), "echo ${BASH_VERSION:+bash}-$((40+2))", shell.equals("sh") ? "-42" : "bash-42");
            // Disconnecting before the next round stops the first shell's screen from satisfying
            // the second check.
            SessionManager.getInstance().disconnectAllSessions();
        }
    }

    @Test
    public void lanHostMadeTelnetInTheEditorConnectsAndEditsKeepTheirRows() throws Exception {
        // The try block closes the telnet server after the connection part; the edits that follow
        // need no server.
        try (LoopbackTelnetServer telnet = new LoopbackTelnetServer("user", "secret", folder.getRoot().toPath())) {
            startLauncher();
            tapAddMenu(launcher.getString(R.string.new_host_menu_item));
            type(R.id.alias_edit_text, "lan box");
            pickFromLan("lan-box", "_telnet._tcp", telnet.getPort());
            // The LAN pick fills the address field with the service's host.
            assertEquals("127.0.0.1", ((TextView) root().findViewById(R.id.host_edit_text)).getText().toString());

            ((CompoundButton) root().findViewById(R.id.ssh_switch)).setChecked(false);
            ((CompoundButton) root().findViewById(R.id.telnet_switch)).setChecked(true);
            // The telnet port is typed explicitly after switching SSH off and telnet on.
            type(R.id.telnet_port_edit_text, String.valueOf(telnet.getPort()));
            type(R.id.telnet_username_edit_text, "user");
            type(R.id.telnet_password_edit_text, "secret");
            save();
            tapRow("lan box");
            TerminalSession session = openedTerminal();
            // Telnet logs in after it connects: type once the shell's prompt follows the password.
            await(() -> screenText(session).matches("(?s).*Password:.*[#$].*"));
            answers(session, "echo tel-$((2+3))", "tel-5");
        }
        // Only the telnet host exists at this point, so index 0 is that host.
        Host saved = AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().get(0);
        // Reopens the saved host's editor to rename it; the rename must update the existing row
        // rather than add another.
        launcher.connectToHost(saved);
        type(R.id.alias_edit_text, "renamed box");
        save();
        assertNotNull(rowShowing(root(), "renamed box"));

        AppComponent.getInstance().getHostUpdater().addHost(new Host("local", "shell",
                new LocalProperties("/system/bin/sh")));
        List<Host> hosts = AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        // Takes whichever of the two hosts has local properties, without relying on database
        // order.
        launcher.connectToHost(hosts.get(hosts.get(0).getLocalProperties() != null ? 0 : 1));
        type(R.id.alias_edit_text, "my shell");
        save();
        assertNotNull(rowShowing(root(), "my shell"));
        // Both renames changed existing rows, so there are still exactly two hosts.
        assertEquals(2, AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());
    }

    /** Long-presses the host's row in the list and taps the action. */
    private void hostAction(String alias, int action) {
        // Climbs from the alias text to the first long-clickable ancestor, the row that starts
        // selection mode.
        View row = ScreenText.find(root().findViewById(R.id.content_frame), alias);
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        Fragment hosts = launcher.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SelectionActionModeHelper) ReflectionHelpers.getField(hosts, "actionModeHelper")).getActionMode()
                .getMenu().performIdentifierAction(action, 0);
        root();
    }

    private static Host hostNamed(String alias) {
        // get() throws when no host has the alias, which fails the test.
        return AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().stream()
                .filter(host -> alias.equals(host.getAlias())).findFirst().get();
    }

    @Test
    public void aDuplicatedHostsLoginsAreItsOwnAndDeletingItLeavesTheOriginalsPortAndUsers() {
        // The original host has SSH on port 2200 as alice and telnet as tel-orig, and the later
        // asserts check that the copy's edit and delete leave all three unchanged.
        SshProperties ssh = new SshProperties();
        ssh.setPort(2200);
        ssh.setIdentity(new Identity("alice", "secret", null, false));
        TelnetProperties telnet = new TelnetProperties();
        telnet.setIdentity(new Identity("tel-orig", "secret", null, false));
        AppComponent.getInstance().getHostUpdater().addHost(new Host("example.org", "web", ssh, telnet, null, null, null));
        startLauncher();
        hostAction("web", R.id.duplicate);
        type(R.id.alias_edit_text, "web copy");
        // Only the copy's telnet user is changed; the original must keep tel-orig.
        type(R.id.telnet_username_edit_text, "tel-copy");
        save();
        assertEquals("tel-copy", hostNamed("web copy").getTelnetProperties().getIdentity().getUsername());
        assertEquals("tel-orig", hostNamed("web").getTelnetProperties().getIdentity().getUsername());
        hostAction("web copy", R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        root();
        // One host remains, and it is the original, with its port and both logins intact.
        assertEquals(1, AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());
        assertEquals(2200, (int) hostNamed("web").getSshProperties().getPort());
        assertEquals("alice", hostNamed("web").getSshProperties().getIdentity().getUsername());
        assertEquals("tel-orig", hostNamed("web").getTelnetProperties().getIdentity().getUsername());
    }

    @Test
    public void aSwitchedOffTelnetsBadPortDoesNotBlockSavingButASwitchedOnOneDoes() {
        startLauncher();
        tapAddMenu(launcher.getString(R.string.new_host_menu_item));
        type(R.id.host_edit_text, "example.org");
        ((CompoundButton) root().findViewById(R.id.telnet_switch)).setChecked(true);
        // 70000 is above the highest TCP port, 65535, so the save is refused and nothing is
        // stored.
        type(R.id.telnet_port_edit_text, "70000");
        save();
        assertEquals(0, AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());
        // 99999999999 is also beyond the int range, and this save is refused as well.
        type(R.id.telnet_port_edit_text, "99999999999");
        save();
        assertEquals(0, AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().size());
        ((CompoundButton) root().findViewById(R.id.telnet_switch)).setChecked(false);
        save();
        List<Host> hosts = AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        assertEquals(1, hosts.size());
        assertNull(hosts.get(0).getTelnetProperties());
    }

    @Test
    public void paidOptionsSetInTheEditorAreKeptAndUsedAtConnect() throws Exception {
        // Stores a login and turns on pro mode, which the test name ties to the editor's paid
        // options.
        new ApiKey("user@example.com", "device-key").saveToPreferences(AppComponent.getInstance().getPreferences().edit()).apply();
        AppSettings.getInstance().setProMode(true);
        // The snippet greet types echo hi, which the terminal check waits for later.
        AppComponent.getInstance().getSnippetDBAdapter().add(new SnippetDBModel("greet", "echo hi"));
        SshProperties jumpSsh = new SshProperties();
        jumpSsh.setPort(server.getPort());
        jumpSsh.setIdentity(new Identity("user", "secret", null, false));
        // The jump host uses the same server and login as the inner host.
        AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", "jump", jumpSsh));

        startLauncher();
        tapAddMenu(launcher.getString(R.string.new_host_menu_item));
        type(R.id.alias_edit_text, "inner");
        type(R.id.host_edit_text, "127.0.0.1");
        type(R.id.ssh_port_edit_text, String.valueOf(server.getPort()));
        type(R.id.ssh_username_edit_text, "user");
        type(R.id.ssh_password_edit_text, "secret");
        // Opens the chaining screen, then the host picker, where tapping jump's row makes it the
        // hop.
        root().findViewById(R.id.ssh_chaining_hosts_button).performClick();
        root().findViewById(R.id.host_picker_root).performClick();
        tapRow("jump");
        save();
        root().findViewById(R.id.ssh_attach_snippet_button).performClick();
        pickFirst("greet");
        root().findViewById(R.id.add_new_env_variable).performClick();
        type(R.id.variable_name, "GREETING");
        type(R.id.variable_value, "from-editor");
        save();
        save();

        // Keeps the last stored host whose alias is inner; it stays null if there is none.
        Host inner = null;
        for (Host host : AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            inner = "inner".equals(host.getAlias()) ? host : inner;
        }
        assertEquals("greet", inner.getSshProperties().getStartupSnippet().getTitle());
        // The chain is stored under the id of the inner host's SSH config, and its first hop must
        // be jump.
        assertEquals("jump", AppComponent.getInstance().getChainHostsDBAdapter()
                .getChainHostAppModelByConfigId(inner.getSshProperties().getDbId()).getHostList().get(0).getAlias());
        tapRow("inner");
        // The last hop's forwarded port is a new host key to accept.
        HostListTerminalTest.answer(KeyboardInteractiveRequestActivity.ACTION_PROMPT_YES_NO, null, "Connect");
        TerminalSession session = openedTerminal();
        // The startup snippet is typed at the prompt; a return runs it before env.
        await(() -> screenText(session).contains("echo hi"));
        answers(session, "\nenv", "GREETING=from-editor");
        // The shell runs through the jump host's forwarding, stored under the terminal's id.
        SessionStorageService sessions = ReflectionHelpers.getField(SessionManager.getInstance(), "mSessionStorageService");
        assertNotNull(sessions.getHostChainSession(SessionManager.getInstance().getTerminalSessionIds().get(0)));
    }
}
