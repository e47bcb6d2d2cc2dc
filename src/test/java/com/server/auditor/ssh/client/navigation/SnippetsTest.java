/*
 * Robolectric tests for the drawer's Snippets section, plus shared helpers that other tests in
 * this package import statically. openSection stores a pro account with an API key, launches the
 * drawer activity and selects a navigation item. idle drains the main looper, and await polls a
 * condition while advancing it. find and tapRow locate views by the texts they show. addHost
 * stores hosts on 127.0.0.1. One test runs a script against a loopback SSH server and counts the
 * lines it writes to a file in the temporary folder; the other records the order of port knocks on
 * local TCP and UDP sockets.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.snippets.SnippetProcessingActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.valmenex.host.LoopbackSshServer;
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

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Snippets and port knocking from the launcher's drawer, against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnippetsTest {

    /**
     * A new folder for each test. The server from knownServer is made with it, and ran.txt is
     * expected at its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackSshServer server;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshStartPastWelcome();
        server = HostListTerminalTest.knownServer(folder);
    }

    @After
    public void tearDown() throws Exception {
        // Sessions are disconnected while the server is still up; only then is the server closed.
        SessionManager.getInstance().disconnectAllSessions();
        server.close();
    }

    static long addHost(String alias, int port) {
        // Overload with a password identity, for tests that don't need a particular identity.
        return addHost(alias, port, new Identity("user", "secret", null, false));
    }

    static long addHost(String alias, int port, Identity identity) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(port);
        ssh.setIdentity(identity);
        return AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", alias, ssh));
    }

    /** Snippets and SFTP are for a signed-in account with sync: the test's account is one. */
    static SshNavigationDrawerActivity openSection(int navItem) {
        // Pro mode and a stored API key are set before the activity is built, so it starts with a
        // signed-in account.
        AppSettings.getInstance().setProMode(true);
        new ApiKey("user@example.com", "device-key").saveToPreferences(
                AppComponent.getInstance().getPreferences().edit()).apply();
        SshNavigationDrawerActivity activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(RuntimeEnvironment.getApplication(), SshNavigationDrawerActivity.class))
                .setup().get();
        // What a sync answers about the account's trial.
        AppSettings.getInstance().getTrialFlag().set(false);
        idle();
        android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened and closed without animation (false) around the item selection. The
        // idle after it lets the section's fragment changes finish.
        drawer.openDrawer(android.view.Gravity.START, false);
        activity.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                activity.findViewById(R.id.nav_view)).getMenu().findItem(navItem));
        drawer.closeDrawer(android.view.Gravity.START, false);
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task already due on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most about 20 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds. Each round moves the main looper's clock forward by 20 ms and
        // sleeps 20 ms of real time, so background threads can post their results. The worst case
        // is about 20 s of each.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // One last drain and check after the loop; failing here means the condition never held.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The shown view, below root, whose own text or whose children's texts include text. */
    static View find(View root, String text, Class<?> type) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // When root has the type and contains the text, the search first goes deeper, so the
        // innermost matching view is returned. For View.class that is the text view itself,
        // because every view is an instance of View.
        if (type.isInstance(root) && ScreenText.of(root).contains(text)) {
            View deeper = null;
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount() && deeper == null; i++) {
                    deeper = find(((ViewGroup) root).getChildAt(i), text, type);
                }
            }
            return deeper != null ? deeper : root;
        }
        // Otherwise the children are tried in order, and the first hit wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list row that shows text. */
    static void tapRow(android.app.Activity activity, String text) {
        View row = null;
        // Climbs from the matched view to the ancestor whose parent is a RecyclerView, which is
        // the list row.
        for (View v = find(activity.getWindow().getDecorView(), text, View.class); v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof android.support.v7.widget.RecyclerView) {
                row = v;
                break;
            }
        }
        // On failure, the message lists every visible text on the screen.
        assertNotNull(text + " in " + ScreenText.of(activity.getWindow().getDecorView()), row);
        // Rows that have a clickable_layout take taps there; other rows are clicked directly.
        View clickable = row.findViewById(R.id.clickable_layout);
        (clickable != null ? clickable : row).performClick();
        idle();
    }

    static void tapFabMenuItem(android.app.Activity activity, String text) {
        // Clicks the menu button whose label equals text. When none matches, the error lists each
        // child's class and label.
        FloatingActionMenu menu = activity.findViewById(R.id.floating_action_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && text.equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
                idle();
                return;
            }
        }
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View c = menu.getChildAt(i);
            seen.append(c.getClass().getSimpleName()).append(c instanceof FloatingActionButton ? ((FloatingActionButton) c).getLabelText() : "").append(';');
        }
        throw new AssertionError("no " + text + " " + seen);
    }

    @Test
    public void snippetRunsOnItsDefaultTargetsAndAnEmptyScriptIsRefused() throws Exception {
        addHost("alpha", server.getPort());
        addHost("beta", server.getPort());
        SshNavigationDrawerActivity activity = openSection(R.id.snippets_nav_item);

        // Saving with a title but no script must store nothing, so the list of undeleted snippets
        // stays empty.
        tapFabMenuItem(activity, activity.getString(R.string.snippet_new));
        EditText title = activity.findViewById(R.id.editForTitleOfSnippet);
        title.setText("mark");
        shadowOf(activity).clickMenuItem(R.id.save);
        idle();
        assertTrue(AppComponent.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted().isEmpty());

        ((EditText) activity.findViewById(R.id.editForSnippetScript)).setText("echo ran >> ran.txt");
        activity.findViewById(R.id.default_hosts_picker_layout).performClick();
        idle();
        tapRow(activity, "alpha");
        tapRow(activity, "beta");
        Button apply = (Button) find(activity.getWindow().getDecorView(), "set as default targets", Button.class);
        assertNotNull(apply);
        apply.performClick();
        idle();
        // The chosen targets are shown joined by ", " in the order they were tapped.
        assertEquals("alpha, beta", ((TextView) activity.findViewById(R.id.default_hosts_picker)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.save);
        idle();

        tapRow(activity, "mark");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The button found by that label on page 1 starts SnippetProcessingActivity with the saved
        // snippet.
        pager.setCurrentItem(1);
        idle();
        ((Button) find(activity.getWindow().getDecorView(), "set as default targets", Button.class)).performClick();
        idle();
        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(SnippetProcessingActivity.class.getName(), run.getComponent().getClassName());

        // Robolectric does not start activities by itself, so the captured intent is used to build
        // the activity.
        Robolectric.buildActivity(SnippetProcessingActivity.class, run).setup();
        File ran = new File(folder.getRoot(), "ran.txt");
        // Both hosts use the same server, so two lines show that the script ran once per default
        // target. isFile is checked first because lines returns -1 for a missing file.
        await(() -> ran.isFile() && lines(ran) == 2);
    }

    @Test
    public void knockSequenceIsKnockedOnAHostInOrder() throws Exception {
        addHost("alpha", server.getPort());
        // A copy-on-write list, because the listener threads add to it while the test thread reads
        // it.
        java.util.List<String> knocks = new java.util.concurrent.CopyOnWriteArrayList<>();
        try (java.net.ServerSocket tcp = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
             java.net.DatagramSocket udp = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
            // Records one knock on the first accepted connection, then ends. An IOException, such
            // as the one from the socket closing, just ends the thread.
            Thread tcpListener = new Thread(() -> {
                try (java.net.Socket ignored = tcp.accept()) {
                    knocks.add("tcp");
                } catch (java.io.IOException ignored) {
                }
            });
            // Records one knock on the first datagram, read into a 64-byte buffer, then ends.
            Thread udpListener = new Thread(() -> {
                try {
                    udp.receive(new java.net.DatagramPacket(new byte[64], 64));
                    knocks.add("udp");
                } catch (java.io.IOException ignored) {
                }
            });
            tcpListener.start();
            udpListener.start();
            // A sequence as the editor stores it: UDP, a pause in ms, TCP.
            AppComponent.getInstance().getPortKnockingDBAdapter().add(new com.server.auditor.ssh.client.database.models
                    .PortKnockingDBModel("knock", udp.getLocalPort() + ":UDP,300:P," + tcp.getLocalPort() + ":TCP", null));
            SshNavigationDrawerActivity activity = openSection(R.id.snippets_nav_item);
            // the list's loader delivers its rows from a background thread
            await(() -> find(activity.getWindow().getDecorView(), "knock", View.class) != null);
            // The sequence is tapped first and then the target host, which enables the run button
            // labelled for one host.
            tapRow(activity, "knock");
            tapRow(activity, "alpha");
            ((Button) find(activity.getWindow().getDecorView(), "Run knock on 1 host", Button.class)).performClick();
            idle();
            await(() -> knocks.size() == 2);
            // Both knocks must arrive, and in the stored order: the UDP port before the TCP port,
            // with the 300 ms pause between them.
            assertEquals(java.util.Arrays.asList("udp", "tcp"), knocks);
        }
    }

    /**
     * Counts the lines of the file, or returns -1 when it can't be read.
     */
    private static int lines(File file) {
        try {
            return Files.readAllLines(file.toPath()).size();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
