/*
 * Drives the app's screens under Robolectric and checks that they open and do their work. The
 * first test follows the first-run path from the launcher to the welcome, login and upsell
 * screens, then opens the new-host editor. The second test stores a loopback SSH server as a known
 * host, together with a local port-forward rule. It starts that rule from the rules list, checks
 * that bytes reach a target socket, and then closes the rule from the selection menu. Screens are
 * built with buildActivity, and the main looper is idled so that posted work runs before
 * assertions.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.history.SelectionActionModeHelper;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.utils.KnownHostsManager;
import com.valmenex.host.LoopbackSshServer;
import com.valmenex.termius.libtermius.wrappers.SessionLayerTest;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Screens and requests that the runtime libraries, the local key and the main-thread callbacks let through. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeJobsTest {

    /**
     * Gives the loopback SSH server its own directory root, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Both tests begin from LauncherTest.freshStart, so neither relies on what the other left
        // behind, whatever order JUnit runs them in.
        LauncherTest.freshStart();
    }

    /**
     * A bare MAIN/LAUNCHER intent; the activity class comes from the buildActivity call, not from
     * resolving this intent.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Each call takes one intent from the activity's queue of started intents, so calls must
     * follow the order of the starts; it fails the test if nothing was started.
     */
    private static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void loginUpsellAndNewHostEditorOpen() {
        SshNavigationDrawerActivity launcher =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcherIntent()).setup().get();
        // On a fresh start the launcher must have started a screen, which is then built as
        // WelcomeActivity.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(launcher)).setup().get();
        welcome.findViewById(R.id.login_button).performClick();
        Intent login = nextStarted(welcome);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loginActivity.findViewById(R.id.editTextLogin));

        // Started from the launcher, so its intent lands on the launcher's queue; the screen must
        // show the host-chaining title.
        OnboardingActivity.start(launcher, null, 102);
        OnboardingActivity upsell = Robolectric.buildActivity(OnboardingActivity.class, nextStarted(launcher)).setup().get();
        assertTrue(ScreenText.of(upsell.getWindow().getDecorView()).contains(
                upsell.getString(R.string.onboarding_dark_host_chaining_title)));

        // After the welcome screen is finished, a rebuilt launcher shows its own content; the
        // new-host button is found by its label text, not by id.
        welcome.findViewById(R.id.finish_button).performClick();
        launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcherIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String label = launcher.getString(R.string.new_host_menu_item);
        FloatingActionButton newHost = ScreenText.first(launcher.getWindow().getDecorView(),
                FloatingActionButton.class, button -> label.equals(button.getLabelText()));
        assertNotNull(newHost);
        newHost.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment editor = launcher.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Any MaterialEditText in the content_frame fragment passes, which only proves that an
        // editor form replaced the list.
        assertNotNull(ScreenText.first(editor.getView(), MaterialEditText.class, field -> true));
    }

    @Test
    public void localRuleStartedFromTheRulesListCarriesBytes() throws Exception {
        LoopbackSshServer server = new LoopbackSshServer("user", "secret", folder.getRoot().toPath());
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            KnownHostsManager.save(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(), server.getHostKey()));
            SshProperties ssh = new SshProperties();
            ssh.setPort(server.getPort());
            ssh.setIdentity(new Identity("user", "secret", null, false));
            AppComponent component = AppComponent.getInstance();
            long hostId = component.getHostUpdater().addHost(new Host("127.0.0.1", "loopback", ssh));
            int localPort;
            // Binding port 0 and closing the socket yields a port number that the rule will later
            // listen on.
            try (ServerSocket free = new ServerSocket(0)) {
                localPort = free.getLocalPort();
            }
            component.getPFRulesDBAdapter().add(new RuleDBModel(hostId, "Local Rule", "127.0.0.1", localPort,
                    "127.0.0.1", target.getLocalPort(), "to target"));
            // Marks onboarding as shown so the launcher opens without starting the welcome screen.
            component.getPreferences().edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();

            SshNavigationDrawerActivity launcher =
                    Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcherIntent()).setup().get();
            DrawerLayout drawer = launcher.findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.START, false);
            // Selecting the rules item while the drawer is open, then closing the drawer, puts the
            // rules list into content_frame.
            launcher.onNavigationItemSelected(((NavigationView) launcher.findViewById(R.id.nav_view))
                    .getMenu().findItem(R.id.pf_rules_nav_item));
            drawer.closeDrawer(Gravity.START, false);
            shadowOf(Looper.getMainLooper()).idle();
            View row = HostListTerminalTest.rowShowing(launcher.getWindow().getDecorView(), "to target");
            assertNotNull(ScreenText.of(launcher.getWindow().getDecorView()).toString(), row);
            row.performClick();
            // A click on the row starts the rule; the test waits until exactly one port-forward
            // session exists.
            SessionLayerTest.await(() -> SessionManager.getInstance().getPFSessionsIds().size() == 1);

            // Accepts on the target from another thread and reads exactly 5 bytes, the length of
            // "hello".
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try (Socket accepted = target.accept(); InputStream in = accepted.getInputStream()) {
                    return new String(in.readNBytes(5), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            Socket client = null;
            // Retries up to 500 times with 20 ms sleeps, about 10 seconds, while the forward
            // listener is not yet bound. Each retry idles the main looper so that main-thread
            // callbacks can progress.
            for (int i = 0; i < 500 && client == null; i++) {
                try {
                    client = new Socket(InetAddress.getLoopbackAddress(), localPort);
                } catch (java.net.ConnectException notYet) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            }
            assertNotNull(client);
            try (Socket open = client; OutputStream out = open.getOutputStream()) {
                out.write("hello".getBytes(StandardCharsets.UTF_8));
                out.flush();
                assertEquals("hello", received.get(20, TimeUnit.SECONDS));
            }

            // the started rule is listed as active with Close; after Close it is inactive with Connect
            View list = launcher.findViewById(R.id.content_frame);
            // Reaches the launcher's private pfRulesFragment and its selection helper by
            // reflection, to read the action mode that a long click opens.
            Object selection = ReflectionHelpers.getField(ReflectionHelpers.getField(launcher, "pfRulesFragment"), "selection");
            // Each call long-clicks the row again and returns a fresh menu, so the items shown
            // match the rule's current state.
            Supplier<Menu> menu = () -> {
                HostListTerminalTest.rowShowing(list, "to target").findViewById(R.id.clickable_layout).performLongClick();
                return ((SelectionActionModeHelper) selection).getActionMode().getMenu();
            };
            SessionLayerTest.await(() -> ScreenText.of(list).contains("Active rules"));
            Menu actions = menu.get();
            assertTrue(actions.findItem(R.id.close).isVisible());
            actions.performIdentifierAction(R.id.close, 0);
            // Waits for both the session list to empty and the headings to switch, since the list
            // redraws after the session closes.
            SessionLayerTest.await(() -> SessionManager.getInstance().getPFSessionsIds().isEmpty()
                    && ScreenText.of(list).contains("Inactive rules") && !ScreenText.of(list).contains("Active rules"));
            assertTrue(menu.get().findItem(R.id.connect).isVisible());
        } finally {
            // Runs even when an assertion fails, so that no session or server outlives the test;
            // the target socket is closed by its try-with-resources.
            SessionManager.getInstance().disconnectAllSessions();
            server.close();
        }
    }
}
