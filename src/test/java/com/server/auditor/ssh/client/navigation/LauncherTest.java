package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.host.EditHostFragment;
import com.server.auditor.ssh.client.fragments.host.NewHostFragment;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.KnownHostsManager;
import com.sun.net.httpserver.HttpServer;
import com.valmenex.host.LoopbackSshServer;
import com.valmenex.host.StoreBillingService;
import com.valmenex.termius.libtermius.wrappers.KeyboardInteractiveRequestActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.terminal.Screens;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The program's start: the launcher activity with its launcher intent, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Root folder of the loopback SSH server in the ssh link test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Every test begins from a fresh app state; the welcome screen has not yet been seen.
        freshStart();
    }

    /**
     * A fresh process of the app whose welcome screen was seen.
     */
    static void freshStartPastWelcome() {
        freshStart();
        // Sets the onboarding flag in the app's preferences, so the launcher goes straight to its
        // sections.
        AppComponent.getInstance().getPreferences().edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
    }

    /** A fresh process of the app: an earlier test's singletons are dropped and the session service is bound. */
    static void freshStart() {
        // Clearing the static instances by reflection keeps objects built in an earlier test, such
        // as database adapters, settings and sessions, out of this one.
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "sInstance", null);
        // The prompts recorded by the terminal tests are static and would otherwise carry over
        // between tests.
        HostListTerminalTest.prompts.clear();
        bindSessionService();
    }

    /** The host's part: Android creates the session service when the launcher binds to it. */
    static void bindSessionService() {
        // The service is created through Robolectric, and its binder is registered for the
        // service's component name, so the launcher's bindService call receives it.
        SessionStorageService service = Robolectric.setupService(SessionStorageService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SessionStorageService.class),
                service.onBind(new Intent()));
    }

    /** The host's app store: its billing service offers the app's two subscriptions, at these prices. */
    static StoreBillingService openStore() {
        // Registers a store billing service priced in USD with the two subscription product ids,
        // and returns it so the caller can keep using it.
        return new StoreBillingService(RuntimeEnvironment.getApplication(), "USD")
                .offerSubscription("monthly_v4_6.99", 6.99).offerSubscription("annual_v4_59.88", 59.88).register();
    }

    private static Intent launcherIntent() {
        // Both the launcher action and category and the explicit class are set, matching the
        // intent a home screen sends.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SshNavigationDrawerActivity.class);
    }

    @Test
    public void firstRunShowsWelcomeThenSkippingShowsHostsAndGroups() {
        AppComponent component = AppComponent.getInstance();
        // The group's id is reused for host "db", so "db" sits inside "Servers" while "web" stays
        // at the top level.
        long groupId = component.getGroupDBAdapter().add(new GroupDBModel("Servers"));
        component.getHostsDBAdapter().add(new HostDBModel("web", "", "web.example.com", null, null, null, null,
                null, "2020-01-01 00:00:00"));
        component.getHostsDBAdapter().add(new HostDBModel("db", "", "db.example.com", null, null, null, groupId,
                null, "2020-01-01 00:00:00"));

        ActivityController<SshNavigationDrawerActivity> launcher =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcherIntent()).setup();
        // On a first run the launcher starts the welcome screen, found among the intents it
        // started.
        Intent welcome = startedActivity(launcher.get(), WelcomeActivity.class);
        assertNotNull(welcome);

        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // The finish button closes the welcome screen, and the subscription plan afterwards is
        // "Free".
        welcomeActivity.findViewById(R.id.finish_button).performClick();
        assertTrue(welcomeActivity.isFinishing());
        assertEquals("Free", AppSettings.getInstance().getSubscriptionPlan());

        // Pausing and resuming the launcher, followed by idle, refreshes it after returning from
        // the welcome screen. The top level then shows "web" and the group "Servers", but not
        // "db", which is inside the group.
        launcher.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = ScreenText.of(launcher.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("web"));
        assertTrue(texts.toString(), texts.contains("Servers"));
        assertTrue(texts.toString(), !texts.contains("db"));

        // A second start does not show the welcome screen again.
        SshNavigationDrawerActivity again =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcherIntent()).setup().get();
        // The welcome screen recorded that it was seen, so a new launcher does not start it again.
        assertNull(startedActivity(again, WelcomeActivity.class));
    }

    /** A tap on a view reaches its nearest clickable ancestor. */
    private static void tap(View view) {
        // Climbs from the given view, usually a text found by ScreenText, to the first clickable
        // ancestor, so the click reaches the row's listener.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The intent among those the activity started that opens the given screen, or null. */
    private static Intent startedActivity(android.app.Activity activity, Class<?> screen) {
        // Started intents are consumed in order, and those for other screens are dropped from the
        // queue. Intents without a component are skipped.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
                intent = shadowOf(activity).getNextStartedActivity()) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The launcher after the welcome screen was once skipped, with a host "web" and a group "Servers". */
    private static ActivityController<SshNavigationDrawerActivity> startWithHostAndGroup() {
        // Writes the onboarding flag straight into the default preferences file, named after the
        // package with "_preferences", before the launcher starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
        AppComponent component = AppComponent.getInstance();
        component.getGroupDBAdapter().add(new GroupDBModel("Servers"));
        component.getHostsDBAdapter().add(new HostDBModel("web", "", "web.example.com", null, null, null, null,
                null, "2020-01-01 00:00:00"));
        ActivityController<SshNavigationDrawerActivity> launcher =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcherIntent()).setup();
        // Idle lets the host and group lists load before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    /** Checks that the screen shows the section with this title, and its texts contain the given one. */
    private static Fragment assertSection(SshNavigationDrawerActivity activity, String title, String content) {
        // Idle first so pending fragment transactions are committed; the action bar title names
        // the section, and the content must include the expected text.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(title, String.valueOf(activity.getSupportActionBar().getTitle()));
        List<String> texts = ScreenText.of(shown.getView());
        assertTrue(title + " shows " + texts, texts.contains(content));
        return shown;
    }

    /**
     * Parallel to SECTION_SCREENS: the first six ids belong to the top navigation view and the
     * last two to the bottom one. Their order is also the order of Ctrl+1 to Ctrl+8.
     */
    private static final int[] SECTIONS = {R.id.hosts_nav_item, R.id.terminals_nav_item, R.id.pf_rules_nav_item,
            R.id.keychains_nav_item, R.id.known_hosts_nav_item, R.id.histories_nav_item, R.id.settings_nav_item,
            R.id.feedback_nav_item};
    /**
     * For each section, the expected action bar title and a text its screen shows: the host "web"
     * or an empty-state message.
     */
    private static final String[][] SECTION_SCREENS = {{"Hosts", "web"}, {"Terminals", "No open terminals"},
            {"Port forwarding", "Add a rule to forward a port"}, {"Keychain", "Your keychain is empty"},
            {"Known hosts", "No known hosts yet"}, {"History", "Your connection history is empty"},
            {"Settings", "Hotkeys"}, {"Help and feedback", "Send feedback"}};

    @Test
    public void eachDrawerItemOpensItsSectionAndHelpOpensTheHelpSite() {
        SshNavigationDrawerActivity activity = startWithHostAndGroup().get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The SFTP and snippets items are present in the menu but hidden.
        assertTrue(!navigation.getMenu().findItem(R.id.sftp_nav_item).isVisible());
        assertTrue(!navigation.getMenu().findItem(R.id.snippets_nav_item).isVisible());
        for (int i = 0; i < SECTIONS.length; i++) {
            // Indices 0 to 5 look in nav_view and 6 and 7 in nav_view_bottom, matching the split
            // in SECTIONS.
            Menu menu = ((NavigationView) activity.findViewById(i < 6 ? R.id.nav_view : R.id.nav_view_bottom)).getMenu();
            assertEquals(SECTION_SCREENS[i][0], menu.findItem(SECTIONS[i]).getTitle().toString());
            // The drawer is opened and closed without animation around the item action, so no
            // animation is left pending.
            drawer.openDrawer(Gravity.START, false);
            menu.performIdentifierAction(SECTIONS[i], 0);
            drawer.closeDrawer(Gravity.START, false);
            assertSection(activity, SECTION_SCREENS[i][0], SECTION_SCREENS[i][1]);
        }

        // The help section's Help button opens the help page, whose button opens the help site.
        ScreenText.find(activity.findViewById(R.id.content_frame), "Help").performClick();
        assertSection(activity, "Help", "Open help");
        ScreenText.find(activity.findViewById(R.id.content_frame), "Open help").performClick();
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The help page's button must send a view intent to the app's help_url string.
        assertEquals(activity.getString(R.string.help_url), site.getDataString());
    }

    private static void pressCtrl(SshNavigationDrawerActivity activity, int keyCode) {
        // A key down and a key up, both carrying the Ctrl meta state, make up one press; idle then
        // applies the section change.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, KeyEvent.META_CTRL_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ctrlDigitsOpenTheDrawerItemsInOrderAndCtrlNAddsAHost() {
        SshNavigationDrawerActivity activity = startWithHostAndGroup().get();
        // Going from last to first makes every press change the section: i = 7 gives KEYCODE_1 + 7
        // = KEYCODE_8, the help and feedback section, and the loop ends on Ctrl+1, Hosts.
        for (int i = SECTIONS.length - 1; i >= 0; i--) {
            pressCtrl(activity, KeyEvent.KEYCODE_1 + i);
            assertSection(activity, SECTION_SCREENS[i][0], SECTION_SCREENS[i][1]);
        }
        // Hosts is shown: Ctrl+N opens the new host editor.
        pressCtrl(activity, KeyEvent.KEYCODE_N);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewHostFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();

        // With hotkeys set to "disabled", neither Ctrl+2 nor Ctrl+N has an effect and Hosts stays
        // on screen.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.settings_key_hotkeys_settings), "disabled").apply();
        pressCtrl(activity, KeyEvent.KEYCODE_2);
        pressCtrl(activity, KeyEvent.KEYCODE_N);
        assertSection(activity, "Hosts", "web");
    }

    @Test
    public void editFromAHostsMenuChangesThatHost() {
        SshNavigationDrawerActivity activity = startWithHostAndGroup().get();
        View row = ScreenText.find(activity.findViewById(R.id.content_frame), "web");
        // Climbs to the nearest long-clickable ancestor of the "web" text, so the long click
        // reaches the row's menu.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Edit action of that menu opens the host editor in the content frame, filled with the
        // alias and the address.
        activity.findViewById(R.id.edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(editor), editor instanceof EditHostFragment);
        List<String> texts = ScreenText.of(editor.getView());
        assertTrue(texts.toString(), texts.contains("web") && texts.contains("web.example.com"));

        ((TextView) ScreenText.find(editor.getView(), "web")).setText("web2");
        activity.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "web" is the only host, so it is the first adapter item; only its alias changes.
        Host host = AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().get(0);
        assertEquals("web2", host.getAlias());
        assertEquals("web.example.com", host.getHost());
        assertSection(activity, "Hosts", "web2");
    }

    /** Runs the main looper until the condition holds, at most about 10 seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle plus a 20 ms sleep, about 10 seconds with the idle time
        // added; the final assert fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next started activity that opens the connection prompt, once one has been started. */
    private static Intent nextPrompt() throws InterruptedException {
        // A one-element array lets the lambda keep the first prompt intent found across polls.
        // Other intents started by the application are consumed and discarded.
        Intent[] prompt = new Intent[1];
        await(() -> {
            for (Intent intent; prompt[0] == null
                    && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (KeyboardInteractiveRequestActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    prompt[0] = intent;
                }
            }
            return prompt[0] != null;
        });
        return prompt[0];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sshLinkOpensTheAppAndConnectsToTheHost() throws Exception {
        // The server accepts user "user" with password "secret" and uses the temporary folder as
        // its root.
        LoopbackSshServer server = new LoopbackSshServer("user", "secret", folder.getRoot().toPath());
        try {
            KnownHostsManager.save(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(), server.getHostKey()));
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ssh://user@127.0.0.1:" + server.getPort()));
            // Resolving through the package manager checks that the manifest routes ssh links to
            // the launcher activity.
            ResolveInfo opener = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
            assertEquals(SshNavigationDrawerActivity.class.getName(), opener.activityInfo.name);
            Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                    link.setClassName(opener.activityInfo.packageName, opener.activityInfo.name)).setup();

            // The server asks for the password the link does not carry.
            Intent prompt = nextPrompt();
            assertEquals(KeyboardInteractiveRequestActivity.ACTION_PROMPT_PASSWORD, prompt.getAction());
            KeyboardInteractiveRequestActivity screen = HostListTerminalTest.showPrompt(prompt);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(ScreenText.of(dialog).toString(), ScreenText.of(dialog).contains("user@127.0.0.1"));
            ((TextView) dialog.findViewById(R.id.authPromptEditText)).setText("secret");
            ScreenText.find(dialog, "OK").performClick();
            // After the password is accepted, the next prompt intent carries the success action,
            // and it is delivered to the screen that showed the password dialog.
            Intent success = nextPrompt();
            assertEquals(KeyboardInteractiveRequestActivity.ACTION_SUCCESS, success.getAction());
            // the screen that took the password shows the success, then closes itself
            assertSame(screen, HostListTerminalTest.showPrompt(success));
            assertTrue(ScreenText.of(dialog).toString(), ScreenText.of(dialog).contains("Connected"));
            // Advancing the clock by a second runs the delayed close of the success screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(screen.isFinishing());

            // The link opened one session, the first id; the shell must expand $((40+2)) to 42 for
            // "from-42" to appear on screen.
            TerminalSession session = SessionManager.getInstance().getTerminalSession(
                    SessionManager.getInstance().getTerminalSessionIds().get(0));
            session.sendText("echo from-$((40+2))\n");
            await(() -> Screens.text(session.getEmulator()).contains("from-42"));
        } finally {
            // Runs even when an assertion fails, so no session or server outlives the test.
            SessionManager.getInstance().disconnectAllSessions();
            server.close();
        }
    }

    /** Runs the main looper and the sync requests the app started, as Android would, until the condition holds. */
    private static void awaitSync(BooleanSupplier condition) throws InterruptedException {
        // Each poll drains the services the app started and runs every sync request synchronously
        // through its handler, since nothing else runs them here. Other started services are
        // dropped.
        await(() -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (intent.getComponent() != null
                        && SyncIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildIntentService(SyncIntentService.class, intent).create().handleIntent();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    @Test
    public void loginFromTheHeaderShowsTheUserAndTheTrial() throws Exception {
        // validUntil is 20 days minus one hour from now, so the header should count 19 whole days
        // left: "19 days of trial left".
        String validUntil = DateUtils2.fromDate(new Date(System.currentTimeMillis() + 20L * 86400000 - 3600000));
        // Port 0 binds a free port on the loopback address; the server's real port goes into the
        // sync address below.
        HttpServer sync = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        java.util.Set<String> appVersions = java.util.concurrent.ConcurrentHashMap.newKeySet();
        sync.createContext("/", exchange -> {
            // Records the app version header of every request; the set must end up holding the
            // single expected value.
            appVersions.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-SA-DEVICE-APP-VERSION")));
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String now = DateUtils2.fromDate(new Date());
            // Canned JSON is answered by method and path; any other call gets no body.
            String body = call.equals("POST /api/v3/team/auth/is_member/") ? "{\"is_team_member\": false}"
                    : call.equals("POST /api/v3.1/auth/device/login/") ? "{\"credentials\": {\"username\": \"ada@example.com\","
                            + " \"key\": \"k1\", \"salt\": \"c2FsdA==\", \"hmac_salt\": \"aG1hYw==\"}}"
                    : call.equals("GET /api/v3/account/profile/") ? "{\"id\": 1, \"user_id\": 1, \"pro_mode\": true,"
                            + " \"plan_type\": \"Trial\", \"updated_at\": \"" + now + "\"}"
                    : call.equals("GET /api/v3/trial/") ? "{\"is_active\": true, \"created_at\": \"" + now
                            + "\", \"valid_until\": \"" + validUntil + "\"}"
                    : call.equals("GET /api/v3/subscription/") ? "{\"now\": \"" + now + "\", \"updated_at\": \"" + now
                            + "\", \"valid_until\": \"" + validUntil + "\"}"
                    : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Calls without a body get 404 for GET and 204 for anything else; a length of -1 tells
            // HttpServer that no body follows.
            exchange.sendResponseHeaders(body != null ? 200 : call.startsWith("GET") ? 404 : 204, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        sync.start();
        // Sync requests go to the local server while this property is set; it is cleared in
        // finally so later tests do not inherit it.
        System.setProperty("sync.base.url", "http://127.0.0.1:" + sync.getAddress().getPort() + "/");
        try {
            ActivityController<SshNavigationDrawerActivity> launcher = startWithHostAndGroup();
            SshNavigationDrawerActivity activity = launcher.get();
            // The drawer's header views: default, profile, promo (the login button) and trial.
            NavigationView navigation = activity.findViewById(R.id.nav_view);
            // Header view 2 is the promo view; tap climbs from its "Create account" text to the
            // clickable view that starts the login screen.
            tap(ScreenText.find(navigation.getHeaderView(2), "Create account"));
            Intent loginIntent = startedActivity(activity, LoginActivity.class);
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            ((TextView) login.get().findViewById(R.id.editTextLogin)).setText("ada@example.com");
            ((TextView) login.get().findViewById(R.id.editTextPassword)).setText("correct horse battery");
            login.get().findViewById(R.id.login_button).performClick();
            // Login runs through sync requests, so awaitSync runs them until the login screen
            // finishes.
            awaitSync(() -> login.get().isFinishing());
            // The login result is handed back to the launcher by hand, using the result code and
            // intent the login screen set.
            shadowOf(activity).receiveResult(loginIntent, shadowOf(login.get()).getResultCode(),
                    shadowOf(login.get()).getResultIntent());
            // Resuming the launcher is what is expected to refresh the drawer's header views with
            // the new account.
            launcher.pause().resume();
            // The header's trial view names the user and the days of trial left.
            awaitSync(() -> ScreenText.of(navigation.getHeaderView(3)).contains("19 days of trial left"));
            assertTrue(ScreenText.of(navigation.getHeaderView(3)).contains("ada@example.com"));
            // After login the promo view no longer shows "Create account", so find returns null.
            assertNull(ScreenText.find(navigation.getHeaderView(2), "Create account"));
            // Every request named the installed version (the manifest's versionName).
            assertEquals(java.util.Collections.singleton("1.0"), appVersions);
        } finally {
            // Clearing the property and stopping the server right away run even if the test fails.
            System.clearProperty("sync.base.url");
            sync.stop(0);
        }
    }
}
