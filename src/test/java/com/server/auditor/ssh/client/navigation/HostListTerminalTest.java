package com.server.auditor.ssh.client.navigation;

import static com.server.auditor.ssh.client.navigation.HostEditorTest.answers;
import static com.server.auditor.ssh.client.navigation.HostEditorTest.openedTerminal;
import static com.server.auditor.ssh.client.navigation.SnippetsTest.addHost;
import static com.valmenex.termius.libtermius.wrappers.SessionLayerTest.await;
import static com.valmenex.termius.libtermius.wrappers.SessionLayerTest.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.FingerprintGestureController;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment;
import com.server.auditor.ssh.client.fragments.history.HistoryFragment;
import com.server.auditor.ssh.client.fragments.history.SelectionActionModeHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.ssh.terminal.FingerprintGestureService;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.KnownHostsManager;
import com.valmenex.host.LoopbackSshServer;
import com.valmenex.host.LoopbackYubiKey;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.KeyboardInteractiveRequestActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.Supplier;

/** A saved host tapped in the launcher's host list opens a terminal on a real SSH server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostListTerminalTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards. Its root is the
     * server's directory, so a file made here shows up in the host's SFTP listing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt in each setUp and closed in tearDown, so every test talks to its own port.
     */
    private LoopbackSshServer server;
    /**
     * Set by tapHost and by the sessions-list step. The history test reuses it after
     * openFromHostList, so it holds the launcher that tapped the host.
     */
    private SshNavigationDrawerActivity launcher;

    /**
     * Runs before every test. Because the host key is trusted from the start, a test that wants
     * the host-key prompt has to remove that entry itself.
     */
    @Before
    public void setUp() throws Exception {
        // The app state is reset first, then the server and its known-host entry are created in
        // that fresh state.
        LauncherTest.freshStartPastWelcome();
        server = knownServer(folder);
    }

    /**
     * Runs after every test, even a failed one, so no session, server or singleton carries into
     * the next test.
     */
    @After
    public void tearDown() throws Exception {
        // SessionManager is a process-wide singleton, so sessions left open would be counted by
        // the next test's size checks.
        SessionManager.getInstance().disconnectAllSessions();
        server.close();
        // the next test's Application keeps its first-start key in its own AppComponent's preferences
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
    }

    /** A real SSH server on 127.0.0.1 whose host key the app already trusts. */
    static LoopbackSshServer knownServer(TemporaryFolder folder) throws Exception {
        // The server accepts the login "user" with the password "secret", which is the pair the
        // tests put in their identities.
        LoopbackSshServer server = new LoopbackSshServer("user", "secret", folder.getRoot().toPath());
        KnownHostsManager.save(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(), server.getHostKey()));
        return server;
    }

    /** The clickable row that shows the text, as a finger would tap it. */
    static View rowShowing(View root, String text) {
        // Walks the touchable views in tree order and returns the first clickable one whose text
        // contains the string. With nested clickable views, the outer one found first wins.
        // Returns null when nothing matches, and callers assert on that with a dump of the screen
        // text.
        for (View view : root.getTouchables()) {
            if (view.isClickable() && ScreenText.of(view).contains(text)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Robolectric's shadow of this service records vibrations, so tests read them through
     * shadowOf(...).isVibrating().
     */
    static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    static TerminalView terminalView(android.app.Activity activity) {
        // The predicate accepts any view, so this returns the first TerminalView under the window,
        // or whatever ScreenText.first gives when there is none.
        return ScreenText.first(activity.getWindow().getDecorView(), TerminalView.class, view -> true);
    }

    /**
     * Covers one session from the first output to the bell, then the sessions list's Duplicate,
     * Close and Close all, with the session count and row count checked after each step.
     */
    @Test
    public void tappedHostOpensTerminalWithTheShellsOutput() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("user", "secret", null, false));
        // The alias "loopback" is the text of the row that openFromHostList taps.
        AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", "loopback", ssh));

        TerminalActivity activity = openFromHostList("loopback");
        TerminalView view = terminalView(activity);
        assertNotNull(view);
        TerminalSession session = view.getTerminalSession();
        // The shell expands $((40+2)), so "from-42" appears only in the command's output and never
        // in the echoed command line.
        session.sendText("echo from-$((40+2))\n");
        await(() -> screenText(session).contains("from-42"));
        // A single tap has to give exactly one session. The later counts of 2 and 1 build on this.
        assertEquals(1, SessionManager.getInstance().getTerminalSessionIds().size());
        // a character whose bytes arrive in two reads shows whole
        session.sendText("printf 'caf\\303'; sleep 1; printf '\\251-ok\\n'\n");
        // \303 and \251 are the two UTF-8 bytes of é. The sleep puts them in separate reads, and
        // the screen must still show a whole "café".
        await(() -> screenText(session).contains("café-ok"));

        // a BEL from the host rings the bell, which is on by default
        session.sendText("printf '\\007'\n");
        await(() -> shadowOf(vibrator()).isVibrating());

        // the sessions list, where the launcher reopens: Duplicate opens a second session, Close ends one,
        // Close all the other, and the list follows each change
        AppComponent.getInstance().getPreferences().edit().putString("LastOpenedFragment", "Terminals").apply();
        // A new launcher instance, which opens on the sessions list because of the preference
        // saved just above.
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Lets the fragment transactions posted by setup run, so the list and its rows exist
        // before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View list = launcher.findViewById(R.id.content_frame);
        // Counts one clickable_layout per session row, so it can be compared directly with the
        // session count.
        Supplier<Long> rows = () -> list.getTouchables().stream().filter(row -> row.getId() == R.id.clickable_layout).count();
        // The action mode menu is reached through the fragment's private actionModeHelper field by
        // reflection, and the menu item is then performed on that menu directly.
        Object actionModes = ReflectionHelpers.getField(ReflectionHelpers.getField(launcher, "terminalsFragment"), "actionModeHelper");
        // Duplicate runs first and raises the count from 1 to 2. Close then ends one session,
        // bringing it back to 1. The order matters because the expected count is derived from the
        // action.
        for (int action : new int[]{R.id.duplicate, R.id.close_connection}) {
            View sessionRow = rowShowing(list, "loopback");
            assertNotNull(ScreenText.of(list).toString(), sessionRow);
            // A long click on the row starts the selection action mode. Without it, getActionMode
            // would have no menu to act on.
            sessionRow.findViewById(R.id.clickable_layout).performLongClick();
            ((SelectionActionModeHelper) actionModes).getActionMode().getMenu().performIdentifierAction(action, 0);
            // For example, after Duplicate both the SessionManager and the list must show 2, and
            // after Close both must show 1.
            int open = action == R.id.duplicate ? 2 : 1;
            await(() -> SessionManager.getInstance().getTerminalSessionIds().size() == open && rows.get() == open);
        }
        // Close all is an options-menu item of the launcher, not part of the action mode, and it
        // must leave no sessions and no rows.
        shadowOf(launcher).clickMenuItem(R.id.close_all_connections);
        await(() -> SessionManager.getInstance().getTerminalSessionIds().isEmpty() && rows.get() == 0);
    }

    /**
     * Ends a session with exit, then checks its history entry, its details screen and reconnecting
     * from there.
     */
    @Test
    public void endedSessionsHistoryEntryShowsItsDetailsAndReconnects() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("user", "secret", null, false));
        AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", "loopback", ssh));
        // "exit" ends the remote shell, and the wait below ensures the session has ended before
        // the history is read.
        terminalView(openFromHostList("loopback")).getTerminalSession().sendText("exit\n");
        await(() -> SessionManager.getInstance().getTerminalSessionIds().isEmpty());

        // the history lists the ended session with no placeholder; its details name the host, time and status
        HistoryFragment history = AccountSyncTest.openHistory(launcher);
        // The history row is found by the host alias, just like a host-list row.
        View row = rowShowing(history.getView(), "loopback");
        assertFalse(ScreenText.of(row).toString(), ScreenText.of(row).contains("Subtitle"));
        // Kept so the details screen can be checked for the very same time text.
        String time = ((TextView) row.findViewById(R.id.text_time)).getText().toString();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the row replaces the launcher's content frame with the details fragment, which
        // is why it is looked up there after idling.
        HistoryDetailsFragment details = (HistoryDetailsFragment) launcher.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        java.util.List<String> texts = ScreenText.of(details.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("127.0.0.1", time, "success")));

        // Reconnect asks for the password the history does not keep, then opens a terminal
        ((View) ReflectionHelpers.getField(details, "reconnectImageView")).performClick();
        // The password typed here is the one the server accepts, so the terminal can open.
        answer(KeyboardInteractiveRequestActivity.ACTION_PROMPT_PASSWORD, "secret", "OK");
        openedTerminal();
    }

    /** The next activity the app starts that opens the given screen, once it is started. */
    static Intent nextStarted(Class<?> screen) throws InterruptedException {
        // A one-element array, because the lambda cannot assign to a local variable.
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains the started-activity queue until an intent for the given screen turns up.
            // Intents for other screens are consumed and dropped along the way.
            for (Intent intent; found[0] == null
                    && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = screen.getName().equals(intent.getComponent().getClassName()) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Checks that a command run once is offered again from history after typing its start, and
     * that choosing it runs it a second time.
     */
    @Test
    public void typedCommandIsCompletedFromHistory() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("user", "secret", null, false));
        AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", "loopback", ssh));
        // the AC key of the extra keys is on
        AppComponent.getInstance().getPreferences().edit().putInt("key_autocomplete_state", 1).apply();

        TerminalActivity activity = openFromHostList("loopback");
        TerminalSession session = terminalView(activity).getTerminalSession();
        session.sendText("echo hi\n");
        // Counts only the output lines that are exactly "hi", so the echoed "echo hi" line is
        // never counted.
        Supplier<Long> ran = () -> Arrays.stream(screenText(session).split("\n")).filter(line -> line.trim().equals("hi")).count();
        // One run must be in history before the completion can be offered.
        await(() -> ran.get() == 1);
        // typing "ec" offers the history entry; its row completes the command and runs it
        Supplier<View> row = () -> {
            // A popup that is missing or no longer showing counts as no suggestion yet, which
            // keeps the await polling.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup == null || !popup.isShowing() ? null : rowShowing(popup.getContentView(), "echo hi");
        };
        // No newline is sent, so "ec" stays on the command line as the prefix to complete.
        session.sendText("ec");
        await(() -> row.get() != null);
        // The suggestion row both completes and runs the command, so the count of "hi" lines rises
        // from 1 to 2.
        row.get().performClick();
        await(() -> ran.get() == 2);
    }

    /**
     * Each step goes through the selected tab's menu, so the steps act on whichever tab the clone
     * left selected.
     */
    @Test
    public void tabMenuClonesRecoloursRenamesAndCloses() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("user", "secret", null, false));
        AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", "loopback", ssh));
        TerminalActivity activity = openFromHostList("loopback");
        TabLayout tabs = activity.findViewById(R.id.terminal_tab_layout);

        // Clone must add a second session and a second tab.
        tapTabMenu(activity, R.string.clone_tab);
        await(() -> SessionManager.getInstance().getTerminalSessionIds().size() == 2 && tabs.getTabCount() == 2);

        // The selected tab's position is used as an index into the session id list, which ties tab
        // order to session order.
        int sessionId = SessionManager.getInstance().getTerminalSessionIds().get(tabs.getSelectedTabPosition());
        String scheme = SessionManager.getInstance().getActiveConnection(sessionId).getColorScheme();
        tapTabMenu(activity, R.string.chooseColorScheme);
        android.support.v7.app.AlertDialog schemes = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = schemes.findViewById(R.id.scheme_grid_view);
        // Picks a scheme other than the current one. If the current scheme is schemeNames[0],
        // index 1 is chosen; otherwise index 0 is chosen, which cannot be the current scheme.
        int other = ColorSchemes.schemeNames.get(0).equals(scheme) ? 1 : 0;
        // Robolectric's GridView has no child views until the shadow populates them, and
        // getChildAt depends on those views.
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(other), other, other);
        // The dialog is closed with its negative button, yet the new scheme is expected
        // afterwards, so the item click itself must apply the scheme.
        schemes.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(ColorSchemes.schemeNames.get(other), SessionManager.getInstance().getActiveConnection(sessionId).getColorScheme());

        tapTabMenu(activity, R.string.change_page_title_menu_item);
        android.support.v7.app.AlertDialog rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.text)).setText("renamed");
        // The positive button applies the name typed into the dialog's text field.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ScreenText.of(tabs).contains("renamed"));

        // Close ends the selected session, bringing both the session count and the tab count back
        // from 2 to 1.
        tapTabMenu(activity, R.string.close);
        await(() -> SessionManager.getInstance().getTerminalSessionIds().size() == 1 && tabs.getTabCount() == 1);
    }

    /**
     * A snippet saved in the database appears in the terminal's side panel, and tapping it runs
     * its script in the open session.
     */
    @Test
    public void sidePanelRunsASnippetInTheSession() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("user", "secret", null, false));
        AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", "loopback", ssh));
        // "answer" is the title the panel shows, and the script's arithmetic is done by the shell.
        AppComponent.getInstance().getSnippetDBAdapter().add(new SnippetDBModel("answer", "echo snippet-$((6*7))"));
        TerminalActivity activity = openFromHostList("loopback");
        TerminalSession session = terminalView(activity).getTerminalSession();

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens the drawer with its animation, so the await below also covers the time until the
        // rows appear.
        drawer.openDrawer(GravityCompat.START);
        View panel = activity.findViewById(R.id.terminal_side_panel_container);
        await(() -> rowShowing(panel, "answer") != null);
        rowShowing(panel, "answer").performClick();
        // The leading newline matches "snippet-42" only at the start of an output line.
        await(() -> screenText(session).contains("\nsnippet-42"));
    }

    /**
     * The side panel's SFTP page lists files from the server's directory, which is the temporary
     * folder.
     */
    @Test
    public void sidePanelSftpPageListsTheHostsFiles() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("user", "secret", null, false));
        AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", "loopback", ssh));
        // Created in the folder root, so the server lists it on the SFTP page.
        folder.newFile("on-the-host.txt");
        // Both storage permissions are granted before the terminal screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TerminalActivity activity = openFromHostList("loopback");

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        View panel = activity.findViewById(R.id.terminal_side_panel_container);
        await(() -> ScreenText.find(panel, "SFTP") != null);
        ScreenText.find(panel, "SFTP").performClick();
        SnippetsTest.await(() -> ScreenText.find(panel, "on-the-host.txt") != null);
    }

    /** Taps the menu icon of the selected tab and then the menu entry. */
    static void tapTabMenu(TerminalActivity activity, int entry) {
        // The menu icon is the image view inside the selected tab's custom view.
        TabLayout tabs = activity.findViewById(R.id.terminal_tab_layout);
        tabs.getTabAt(tabs.getSelectedTabPosition()).getCustomView().findViewById(R.id.image).performClick();
        // Lets the click show the popup before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Matches the entry by its displayed string, which is read from the activity's resources.
        View row = rowShowing(menu.getContentView(), activity.getString(entry));
        assertNotNull(ScreenText.of(menu.getContentView()).toString(), row);
        row.performClick();
        // Lets the entry's action run before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher and taps the host's row. */
    void tapHost(String alias) {
        // Builds a new launcher each time and stores it in the field for the history test and
        // later calls.
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Searches the whole window, not just the host list.
        View row = rowShowing(launcher.getWindow().getDecorView(), alias);
        assertNotNull(ScreenText.of(launcher.getWindow().getDecorView()).toString(), row);
        row.performClick();
    }

    /** Starts the launcher, taps the host's row and starts the terminal screen it asks for. */
    TerminalActivity openFromHostList(String alias) throws InterruptedException {
        tapHost(alias);

        // peek leaves the intent in the queue, so the await can keep checking it until it names
        // TerminalActivity. Only the head of the queue is looked at.
        Supplier<Intent> terminal = () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        await(() -> terminal.get() != null
                && TerminalActivity.class.getName().equals(terminal.get().getComponent().getClassName()));
        // getNextStartedActivity consumes the intent that peek just checked, and the activity is
        // built from that intent.
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs a local /bin/sh host and checks three things: the pty size seen by stty matches the
     * emulator, the bell setting turned off, and a shake pasting the clipboard.
     */
    @Test
    public void localShellRunsUnderAPtyOfTheViewsSize() throws Exception {
        // The local host has an empty address, and it is tapped by its alias "local-sh".
        AppComponent.getInstance().getHostUpdater().addHost(new Host("", "local-sh", new LocalProperties("/bin/sh")));
        // Written to the default preferences file, named after the package with the suffix
        // "_preferences". The bell is turned off and the shake action is set to Paste.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putBoolean("bell_settings", false).putString("shake_action", "Paste").apply();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist before the terminal opens, or the app would have no sensor
        // for shakes.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TerminalActivity activity = openFromHostList("local-sh");
        TerminalView view = terminalView(activity);
        TerminalSession session = view.getTerminalSession();
        // Waits for the emulator because its rows and columns are read just below.
        await(() -> session.getEmulator() != null && SessionManager.getInstance().getTerminalSessionIds().size() == 1);
        // The PATH check prints path-2 only when the shell's PATH equals the test process's own
        // PATH.
        session.sendText("echo $((6*7)); stty size; [ \"$PATH\" = '" + System.getenv("PATH") + "' ] && echo path-$((1+1))\n");
        // stty size prints rows, then columns. For example, a 24 by 80 emulator gives "24 80".
        String size = session.getEmulator().getRows() + " " + session.getEmulator().getColumns();
        await(() -> screenText(session).contains("\n42") && screenText(session).contains("\n" + size)
                && screenText(session).contains("\npath-2"));
        // with the bell off a BEL does not vibrate
        session.sendText("printf '\\007'; echo rang\n");
        // Waiting for "rang" makes sure the BEL before it has already been handled before the
        // vibrator is checked.
        await(() -> screenText(session).contains("\nrang"));
        assertFalse(shadowOf(vibrator()).isVibrating());
        // a shake runs the shake action, here a paste of the clipboard
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, "echo shaken-$((3*3))\n"));
        // Sends a reading of four times gravity on one axis, well beyond what gravity alone gives,
        // so it counts as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 4 * SensorManager.GRAVITY_EARTH}).build());
        await(() -> screenText(session).contains("\nshaken-9"));
    }

    /**
     * A long press on a word copies it from the selection bar. A second long press on an empty
     * cell offers Paste, which types the clipboard into the shell.
     */
    @Test
    public void longPressCopiesAWordAndASecondOnBlankCellsPastesIntoTheShell() throws Exception {
        AppComponent.getInstance().getHostUpdater().addHost(new Host("", "local-sh", new LocalProperties("/bin/sh")));
        TerminalView view = terminalView(openFromHostList("local-sh"));
        TerminalSession session = view.getTerminalSession();
        await(() -> session.getEmulator() != null);
        session.sendText("echo copy-$((6*7))\n");
        await(() -> screenText(session).contains("\ncopy-42"));
        // Screen lines are padded with spaces to the view's width. For example, with 80 columns
        // "%-80s" turns "copy-42" into an 80-character line, so only the output line matches and
        // not the command line. The result is -1 if nothing matches.
        int row = Arrays.asList(screenText(session).split("\n")).indexOf(String.format("%-" + view.getColumns() + "s", "copy-42"));

        // Column 2 lies inside "copy-42". The copied text shows that the selected word includes
        // the hyphen and the digits.
        longPress(view, 2, row);
        tapSelectionBar("Copy");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // No newline is sent, so the paste is appended to "echo pasted-" on the same command line.
        session.sendText("echo pasted-");
        // The bottom-right cell is expected to be blank, and a long press there brings up Paste
        // instead of a word selection.
        longPress(view, view.getColumns() - 1, view.getRows() - 1);
        tapSelectionBar("Paste");
        // Runs the joined line, which prints "pasted-copy-42".
        session.sendText("\n");
        await(() -> screenText(session).contains("\npasted-copy-42"));
    }

    /** A finger held on a cell of the terminal until the long press, then lifted. */
    static void longPress(TerminalView view, int column, int row) {
        // Aims at the centre of the cell. For example, with a terminal width of 800 and 80
        // columns, column 2 gives x = 2.5 * 800 / 80 = 25.
        float x = (column + 0.5f) * view.getTerminalWidth() / view.getColumns();
        float y = (row + 0.5f) * view.getTerminalHeight() / view.getRows();
        // The events are dispatched to the parent so they pass through the page's touch handling
        // on the way to the view.
        ViewGroup page = (ViewGroup) view.getParent();
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the main looper 100 ms past the long-press timeout, so the long-press callback
        // runs before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The up event keeps the down time and position, so it ends the same gesture.
        page.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the action of the bar shown over the terminal's selection. */
    static void tapSelectionBar(String action) {
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The bar is the latest popup, and it must be showing when this is called.
        assertTrue(bar != null && bar.isShowing());
        assertNotNull(ScreenText.of(bar.getContentView()).toString(), ScreenText.find(bar.getContentView(), action));
        ScreenText.find(bar.getContentView(), action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fingerprint swipe while the setting is off must do nothing. Once the setting is on, the
     * same swipe runs its action, which here is a paste.
     */
    @Test
    public void fingerprintSwipeRunsItsActionWhileTheSettingIsOn() throws Exception {
        AppComponent.getInstance().getHostUpdater().addHost(new Host("", "local-sh", new LocalProperties("/bin/sh")));
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0);
        // The swipe-down action is set to Paste, but the fingerprint_swipe_enabled switch is still
        // unset at this point.
        preferences.edit().putString("fingerprintDown", "Paste").apply();
        TerminalSession session = terminalView(openFromHostList("local-sh")).getTerminalSession();
        await(() -> session.getEmulator() != null);
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, "echo swiped-$((2*5))\n"));
        // the system connects the app's accessibility service and hands it the sensor's swipes
        FingerprintGestureService service = Robolectric.setupService(FingerprintGestureService.class);
        // The system would normally call this when it binds the service. It is called by
        // reflection here so that the gesture controller becomes available.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        FingerprintGestureController sensor = service.getFingerprintGestureController();
        ClassParameter<Integer> swipeDown = ClassParameter.from(int.class, FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN);

        // This swipe happens before the setting is on. The final count shows that it pasted
        // nothing.
        ReflectionHelpers.callInstanceMethod(sensor, "onGesture", swipeDown);
        preferences.edit().putBoolean("fingerprint_swipe_enabled", true).apply();
        // Same swipe, now with the setting on.
        ReflectionHelpers.callInstanceMethod(sensor, "onGesture", swipeDown);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> screenText(session).contains("\nswiped-10"));
        // Printing "end" afterwards makes sure output follows the swipe's line, so the count below
        // reflects everything both swipes produced.
        session.sendText("echo end\n");
        await(() -> screenText(session).contains("\nend"));
        // Splitting on "\nswiped-10" gives one more part than there are occurrences. A single
        // paste gives 2 parts, so the count is 1.
        assertEquals(1, screenText(session).split("\nswiped-10").length - 1);
    }

    /** The prompt screens opened, the last one first; freshStart forgets them. */
    static final LinkedList<ActivityController<KeyboardInteractiveRequestActivity>> prompts = new LinkedList<>();

    /**
     * Shows a prompt the app started as Android does for the screen's launch mode in the manifest:
     * an open single-instance screen takes it as a new intent, else a new screen opens.
     */
    static KeyboardInteractiveRequestActivity showPrompt(Intent intent) {
        // Reads the screen's launch mode from the manifest through the package manager.
        ActivityInfo screen = intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
        // The newest prompt is reused only while it is still open and the manifest declares it
        // single-instance.
        if (!prompts.isEmpty() && !prompts.getFirst().get().isFinishing() && screen.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            // Delivers the intent to the open screen as Android would for single-instance, so the
            // caller gets the same activity back.
            prompts.getFirst().newIntent(intent);
        } else {
            // Added at the front, so the first element is always the newest prompt.
            prompts.addFirst(Robolectric.buildActivity(KeyboardInteractiveRequestActivity.class, intent).setup());
        }
        // Lets the screen show its dialog before callers look for it.
        shadowOf(Looper.getMainLooper()).idle();
        return prompts.getFirst().get();
    }

    /** Shows the prompt screen the app opened with this action, types the answer if any and taps the button. */
    static KeyboardInteractiveRequestActivity answer(String action, String text, String button) throws InterruptedException {
        // Waits for an intent with this action, using HostEditorTest.awaitStarted, and shows its
        // screen.
        KeyboardInteractiveRequestActivity screen = showPrompt(HostEditorTest.awaitStarted(next -> action.equals(next.getAction())));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (text != null) {
            // Types into the first EditText that is shown, so hidden fields in the dialog are
            // skipped.
            ScreenText.first(dialog, EditText.class, View::isShown).setText(text);
        }
        // The button is found by its text, and the screen dump is printed if it is missing.
        assertNotNull(ScreenText.of(dialog).toString(), ScreenText.find(dialog, button));
        ScreenText.find(dialog, button).performClick();
        // Lets the button's action run before the screen is returned to the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * One failed connection, then three kinds of prompt answered in turn: password, key passphrase
     * and keyboard-interactive. Each one ends in a working terminal.
     */
    @Test
    public void answeredPromptsOpenTheTerminalOnceTheSuccessScreenCloses() throws Exception {
        // nothing listens on the port: the failure prompt's OK leads back to the launcher
        int closedPort;
        // Port 0 picks a free port. The socket is closed when the try block ends, so nothing
        // listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        addHost("refused", closedPort);
        tapHost("refused");
        // The failure prompt's OK has to finish the prompt screen.
        assertTrue(answer(KeyboardInteractiveRequestActivity.ACTION_FAILED, null, "OK").isFinishing());

        // a following connection still prompts: a password, then a key's passphrase
        addHost("no-password", server.getPort(), new Identity("user", "", null, false));
        // The identity has an empty password, so the app has to ask for it.
        tapHost("no-password");
        answer(KeyboardInteractiveRequestActivity.ACTION_PROMPT_PASSWORD, "secret", "OK");
        // Runs the command in the opened terminal and expects its output line.
        answers(openedTerminal(), "echo pw-$((40+2))", "pw-42");

        // A fresh 2048-bit RSA pair. The server is given its public half.
        KeyPair pair = KeyUtils.generateKeyPair(KeyPairProvider.SSH_RSA, 2048);
        server.authorize(pair.getPublic());
        OpenSSHKeyEncryptionContext encryption = new OpenSSHKeyEncryptionContext();
        encryption.setPassword("pass phrase");
        encryption.setCipherType("256");
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // Writes the private key in OpenSSH format, encrypted with "pass phrase", into the buffer.
        // The buffer is saved with the host below.
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, "", encryption, key);
        // No password is set, so only the encrypted key can log in, and its passphrase has to be
        // asked for.
        addHost("locked-key", server.getPort(), new Identity("user", "",
                new SshKeyDBModel("key", "", key.toString("UTF-8"), null), false));
        tapHost("locked-key");
        // The passphrase must be the one the key was encrypted with.
        answer(KeyboardInteractiveRequestActivity.ACTION_PROMPT_PASSPHRASE, "pass phrase", "OK");
        answers(openedTerminal(), "echo key-$((40+2))", "key-42");

        // a keyboard-interactive round with another question than the password's
        server.askForThePasswordAs("One-time code: ");
        addHost("one-time", server.getPort(), new Identity("user", "", null, false));
        tapHost("one-time");
        // The prompt carries the server's question, and the password is the answer.
        answer(KeyboardInteractiveRequestActivity.ACTION_PROMPT_KEYBOARD_INTERACTIVE, "secret", "OK");
        answers(openedTerminal(), "echo otp-$((40+2))", "otp-42");
    }

    /**
     * The same code prompt is answered by a LoopbackYubiKey three ways: plugged in while the
     * prompt is open, plugged in before the prompt opens, and held to the phone over NFC.
     */
    @Test
    public void yubiKeyAnswersTheCodePromptOverUsbAndNfc() throws Exception {
        // NFC is reported as both a system feature and existing hardware, so the app gets a
        // default adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        LoopbackYubiKey key = new LoopbackYubiKey("user@example", "12345678901234567890".getBytes("US-ASCII"));
        // the server takes the key's code of the current or a neighbouring 30-second step
        server.askForACode("Verification code: ", code -> {
            // The time step is the current milliseconds divided by 30000. For example, at 90000 ms
            // the step is 3, and codes for steps 2, 3 and 4 are all accepted.
            long step = System.currentTimeMillis() / 30_000;
            return Arrays.asList(key.code(step - 1), key.code(step), key.code(step + 1)).contains(code);
        });
        // No password is set, so the login goes through the keyboard-interactive code prompt.
        addHost("two-factor", server.getPort(), new Identity("user", "", null, false));
        tapHost("two-factor");
        KeyboardInteractiveRequestActivity screen = showPrompt(HostEditorTest.awaitStarted(next ->
                KeyboardInteractiveRequestActivity.ACTION_PROMPT_KEYBOARD_INTERACTIVE.equals(next.getAction())));

        // Android hands the key's arrival to the screen that the manifest names for it
        UsbDevice device = key.plugIn(RuntimeEnvironment.getApplication());
        // Android's attach intent carries the device in EXTRA_DEVICE.
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        // Takes the first activity that the manifest declares for this intent.
        ActivityInfo opener = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(attached, 0).get(0).activityInfo;
        // The single-instance prompt must take the key's arrival as a new intent, so the same
        // screen comes back.
        assertSame(screen, showPrompt(attached.setClassName(opener.packageName, opener.name)));
        // The code read from the key has to pass the server's check before the terminal opens.
        answers(openedTerminal(), "echo code-$((40+2))", "code-42");

        // a key plugged in before the prompt is read as the prompt opens
        SessionManager.getInstance().disconnectAllSessions();
        // Waits for the disconnect so the next tap starts a fresh login that prompts again.
        await(() -> SessionManager.getInstance().getTerminalSessionIds().isEmpty());
        tapHost("two-factor");
        showPrompt(HostEditorTest.awaitStarted(next ->
                KeyboardInteractiveRequestActivity.ACTION_PROMPT_KEYBOARD_INTERACTIVE.equals(next.getAction())));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The code field already holds six digits without anything being typed, which shows the
        // key was read when the prompt opened.
        assertTrue(((EditText) dialog.findViewById(R.id.authPromptEditText)).getText().toString().matches("\\d{6}"));
        answers(openedTerminal(), "echo again-$((40+2))", "again-42");

        // unplugged and held to the phone, the key is read over NFC
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).removeUsbDevice(device);
        // Robolectric's shadow adapter records the foreground dispatch that the screen enables.
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        nfc.setEnabled(true);
        SessionManager.getInstance().disconnectAllSessions();
        await(() -> SessionManager.getInstance().getTerminalSessionIds().isEmpty());
        tapHost("two-factor");
        screen = showPrompt(HostEditorTest.awaitStarted(next ->
                KeyboardInteractiveRequestActivity.ACTION_PROMPT_KEYBOARD_INTERACTIVE.equals(next.getAction())));
        // The newly shown prompt must be the activity that enabled NFC dispatch.
        assertSame(screen, nfc.getEnabledActivity());
        // Puts the key in the state in which the NFC read reaches it.
        key.hold();
        // A mock tag offering the ISO_DEP technology, which is the kind of tag the dispatch intent
        // carries.
        Tag card = Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        // Builds the intent that NFC dispatch would deliver. Its action is the first filter's
        // action, and its component comes from the intent saved in the screen's pending intent.
        showPrompt(new Intent(nfc.getFilters()[0].getAction(0)).putExtra(NfcAdapter.EXTRA_TAG, card)
                .setComponent(shadowOf(nfc.getIntent()).getSavedIntent().getComponent()));
        answers(openedTerminal(), "echo nfc-$((40+2))", "nfc-42");
    }

    /**
     * An unknown host key is asked about. Cancel saves nothing, while Connect saves the server's
     * key and opens the terminal.
     */
    @Test
    public void unknownHostKeyIsAskedForAndOnConnectRemembered() throws Exception {
        // The host key trusted in setUp must be unknown here. The check after Cancel expects the
        // known-hosts list to be empty.
        AppComponent.getInstance().getKnownHostsDBAdapter().remove(null);
        addHost("new-host", server.getPort());
        tapHost("new-host");
        // Cancel has to finish the prompt screen.
        assertTrue(answer(KeyboardInteractiveRequestActivity.ACTION_PROMPT_YES_NO, null, "Cancel").isFinishing());
        // Cancelling must not save the key.
        assertTrue(AppComponent.getInstance().getKnownHostsDBAdapter().getItemListWhichNotDeleted().isEmpty());

        tapHost("new-host");
        // Connect accepts the key and goes on to the login.
        answer(KeyboardInteractiveRequestActivity.ACTION_PROMPT_YES_NO, null, "Connect");
        answers(openedTerminal(), "echo known-$((40+2))", "known-42");
        // The saved key is trimmed before it is compared with the server's key.
        assertEquals(server.getHostKey(), AppComponent.getInstance().getKnownHostsDBAdapter()
                .getItemListWhichNotDeleted().get(0).getPublicKey().trim());
    }

    /**
     * Cancelling the password prompt ends the attempt, both in the app and on the server.
     */
    @Test
    public void cancelledPasswordPromptEndsTheAttempt() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("user", "", null, false));
        // The identity has an empty password, so tapping the host leads to a password prompt.
        AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", "no-password", ssh));
        tapHost("no-password");

        // peek leaves the prompt's intent in the queue until it names the prompt screen. Only the
        // head of the queue is checked.
        Supplier<Intent> prompt = () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        await(() -> prompt.get() != null
                && KeyboardInteractiveRequestActivity.class.getName().equals(prompt.get().getComponent().getClassName()));
        // getNextStartedActivity consumes the intent that the wait matched.
        showPrompt(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No terminal session may be left after the prompt is cancelled.
        await(() -> SessionManager.getInstance().getTerminalSessionIds().isEmpty());
        // the cancelled prompt ends the login, so the client leaves the server
        SshServer sshd = ReflectionHelpers.getField(server, "server");
        // The server's session list is read through its private field, and it has to empty once
        // the client leaves.
        await(() -> sshd.getActiveSessions().isEmpty());
    }
}
