/*
 * Drives the app through whole user journeys under Robolectric, against a loopback sync server and
 * a store billing service that records buy requests. It asserts both on what the screens show and
 * on what the server recorded. show and back keep a stack of activity controllers and move their
 * lifecycles as Android would. nextStarted picks out the intent a screen fired, answerDialog fills
 * and confirms the dialog on top, and await pumps the main looper and runs queued sync services
 * until a condition holds or 20 seconds pass. Each test starts from fresh singletons, points sync
 * at the server, and reaches the logged-in drawer by registering or by logging into an account
 * created beforehand.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordHelper;
import com.server.auditor.ssh.client.crypto.CryptoUtils;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment;
import com.server.auditor.ssh.client.fragments.history.HistoryFragment;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.KnownHostsManager;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.loginregistration.TeamLoginActivity;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import android.support.design.widget.NavigationView;
import java.util.Date;
import java.util.List;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.synchronization.HistorySyncService;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.valmenex.host.LoopbackSyncServer;
import com.valmenex.host.StoreBillingService;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/** Account and sync against the loopback sync server, driven from the launcher's welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    private static final String EMAIL = "ada@example.com";
    /**
     * The server receives passwords as their SHA-256 hex, which is what the assertions compare its
     * stored value with.
     */
    private static final String PASSWORD = "correct horse battery";
    private static final String NEW_EMAIL = "ada.lovelace@example.com";
    private static final String NEW_PASSWORD = "staple battery horse";

    private LoopbackSyncServer server;
    private StoreBillingService store;
    /**
     * Live screens with the front one on top; show pushes, back pops, and tests peek to reach the
     * front activity.
     */
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        server = new LoopbackSyncServer();
        // Points the app's sync requests at this test's loopback server; it is set before any
        // screen is shown.
        System.setProperty("sync.base.url", server.getBaseUrl());
        LauncherTest.bindSessionService();
        // The returned store records every buy request, which the purchase test inspects.
        store = LauncherTest.openStore();
    }

    @After
    public void tearDown() {
        // Each test opens its own server, so it is closed after every test, whether the test
        // passed or not.
        server.close();
    }

    @Test
    public void registerLogInWithTwoFactorAndManageTheAccount() {
        // On first launch the drawer starts the welcome screen, which registerAndLogIn then picks
        // up.
        SshNavigationDrawerActivity drawer = show(SshNavigationDrawerActivity.class, launcherIntent());
        registerAndLogIn(drawer, false);
        // The stored hash must be neither empty nor a string that contains the plain SHA-256 of
        // the password, which is the value sent to the server.
        String storedHash = AppComponent.getInstance().getPreferences().getString("master_password_hash", "");
        assertFalse(storedHash.isEmpty() || storedHash.contains(CryptoUtils.sha256Hex(PASSWORD)));

        // Sync is off for an unpaid account: this device's connections are the history.
        AppComponent.getInstance().getHistoryDBAdapter().postItem(new LastConnectionDbModel(new ActiveConnection(
                new Host("web.example.com", "web", new SshProperties()))));
        HistoryFragment history = openHistory(drawer);
        // The fragment fills its list asynchronously, so the host name is waited for rather than
        // read at once.
        await(() -> ScreenText.of(history.getView()).contains("web"));
        assertHistoryEntryOpens(drawer, history);

        // The account screen names the user.
        UserProfileActivity account = show(UserProfileActivity.class, accountScreen(drawer));
        assertTrue(ScreenText.of(account.getWindow().getDecorView()).contains(EMAIL));

        // Two-factor sign-in on: phone number, then the code the authenticator shows.
        ((CompoundButton) ((ViewGroup) account.findViewById(R.id.user_2fa_layout_item)).getChildAt(0)).setChecked(true);
        // Turning the switch on opens a confirmation first, then the phone-number dialog, then the
        // code dialog.
        answerDialog(null);
        answerDialog("+1 555 0100");
        await(() -> server.account(EMAIL).cellphone != null);
        // The server supplies the code an authenticator would show for this account at this
        // moment.
        answerDialog(server.twoFactorCode(EMAIL));
        await(() -> server.account(EMAIL).isTwoFactorOn());

        // Restoring asks the store, which holds no purchase: the screen says so.
        account.findViewById(R.id.restore_subscription).performClick();
        // await with a condition that is always true drains the looper and any queued sync
        // services once, then returns.
        await(() -> true);
        assertTrue(ScreenText.of(account.getWindow().getDecorView())
                .contains(account.getString(R.string.no_subscription_found_snackbar)));

        // Log out, then log in: a wrong password is refused, the right one asks for the
        // two-factor code.
        account.findViewById(R.id.buttonLogout).performClick();
        // Logout finishes asynchronously, so the logged-in flag is awaited instead of checked
        // immediately.
        answerDialog(null);
        await(() -> !AppSettings.getInstance().isLoggedIn());
        back();
        LoginActivity login = show(LoginActivity.class,
                new Intent(drawer, LoginActivity.class).setAction("sa_action_login"));
        enterCredentials(login, EMAIL, "wrong password");
        // A refused password shows up as an error on the password field, not as a dialog.
        await(() -> ((EditText) login.findViewById(R.id.editTextPassword)).getError() != null);
        assertFalse(AppSettings.getInstance().isLoggedIn());
        enterCredentials(login, EMAIL, PASSWORD);
        // Because two-factor was turned on earlier, the right password now leads to the code
        // dialog.
        answerDialog(server.twoFactorCode(EMAIL));
        await(login::isFinishing);
        assertEquals(EMAIL, AppSettings.getInstance().getUser().getUsername());
        back();

        // A new user name: the password, then the two-factor code are asked.
        account = show(UserProfileActivity.class, accountScreen(drawer));
        account.findViewById(R.id.buttonChangeUsername).performClick();
        // The rename asks three dialogs in order: the new name, the current password, and the
        // code, which is still computed for the old name.
        answerDialog(NEW_EMAIL);
        answerDialog(PASSWORD);
        answerDialog(server.twoFactorCode(EMAIL));
        // The server files the account under the new name once the change succeeds.
        await(() -> server.account(NEW_EMAIL) != null);
        assertEquals(NEW_EMAIL, AppSettings.getInstance().getUser().getUsername());
        assertTrue(ScreenText.of(account.getWindow().getDecorView()).contains(NEW_EMAIL));

        // Two-factor sign-in off again, with a code.
        CompoundButton twoFactor = (CompoundButton) ((ViewGroup) account.findViewById(R.id.user_2fa_layout_item)).getChildAt(0);
        assertTrue(twoFactor.isChecked());
        twoFactor.setChecked(false);
        // The code is now asked for under the new name, since the account was renamed.
        answerDialog(server.twoFactorCode(NEW_EMAIL));
        await(() -> !server.account(NEW_EMAIL).isTwoFactorOn());

        // A new password: a wrong old password is refused (the history stays), the right one
        // changes it.
        account.findViewById(R.id.buttonChangePassword).performClick();
        // The change-password button does not open the screen itself; its started intent is taken
        // and shown.
        ChangePasswordActivity change = show(ChangePasswordActivity.class, nextStarted(account, ChangePasswordActivity.class));
        ((EditText) change.findViewById(R.id.oldPassword)).setText("not my password");
        ((EditText) change.findViewById(R.id.newPassword)).setText(NEW_PASSWORD);
        shadowOf(change).clickMenuItem(R.id.change);
        await(() -> ((EditText) change.findViewById(R.id.oldPassword)).getError() != null);
        // After the refusal the server still holds the old hash and the local history still has
        // its one entry, so a failed change wipes nothing.
        assertEquals(CryptoUtils.sha256Hex(PASSWORD), server.account(NEW_EMAIL).password);
        assertEquals(1, AppComponent.getInstance().getHistoryDBAdapter().getItemListWhichNotDeleted().size());
        ((EditText) change.findViewById(R.id.oldPassword)).setText(PASSWORD);
        shadowOf(change).clickMenuItem(R.id.change);
        await(change::isFinishing);
        // The server now holds the hash of the new password.
        assertEquals(CryptoUtils.sha256Hex(NEW_PASSWORD), server.account(NEW_EMAIL).password);
        back();

        // The trial-expired screen and its team tab's request for team-creation instructions.
        TermiusTrialExpiredActivity.Companion.start(account, true);
        TermiusTrialExpiredActivity plans = show(TermiusTrialExpiredActivity.class,
                nextStarted(account, TermiusTrialExpiredActivity.class));
        ViewPager pager = plans.findViewById(R.id.view_pager);
        pager.setCurrentItem(1, false); // Premium: the store's monthly price, and the yearly one per month
        // Each price is shown as the amount, a newline and "/month", so the texts are matched
        // exactly as the views lay them out.
        await(() -> ScreenText.of(plans.getWindow().getDecorView()).containsAll(Arrays.asList("$6.99\n/month", "$4.99\n/month")));
        // Laid out again, the tab strip keeps that page's tab in the middle.
        TermiusTabStrip strip = plans.findViewById(R.id.tab_strip);
        // requestLayout only marks the strip; the await that follows lets the looper run the
        // layout pass before the tab is measured.
        strip.requestLayout();
        assertTrue(strip.isLayoutRequested());
        await(() -> true);
        View premiumTab = strip.getChildAt(1);
        // The Premium tab's centre must lie within one pixel of the strip's centre.
        assertEquals(strip.getWidth() / 2, (premiumTab.getLeft() + premiumTab.getRight()) / 2, 1);
        // Taken off the window and put back, the strip has one tab a page again, and the shadow.
        ViewGroup pagerParent = (ViewGroup) pager.getParent();
        // The pager is detached and re-attached at the same index, which makes the strip rebuild
        // its tabs.
        int pagerIndex = pagerParent.indexOfChild(pager);
        pagerParent.removeView(pager);
        pagerParent.addView(pager, pagerIndex);
        await(() -> true);
        // One child for each page, plus one extra child, which is the shadow.
        assertEquals(pager.getAdapter().getCount() + 1, strip.getChildCount());
        // The last page is the team tab, which holds the team plan button.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        await(() -> true);
        plans.findViewById(R.id.team_plan_button).performClick();
        TeamCreationActivity team = show(TeamCreationActivity.class, nextStarted(plans, TeamCreationActivity.class));
        ((EditText) team.findViewById(R.id.managers_email_field)).setText("boss@example.com");
        team.findViewById(R.id.send_invite_button).performClick();
        // The server's mail log records the request by recipient.
        await(() -> server.mail.contains("boss@example.com: team creation instructions"));
        // Closes the team screen, then the plans screen, so the account screen is in front for the
        // logout.
        back();
        back();

        account.findViewById(R.id.buttonLogout).performClick();
        answerDialog(null);
        await(() -> !AppSettings.getInstance().isLoggedIn());
    }

    @Test
    public void aPlanBoughtFromThePremiumListButLeftUnpaidAtTheStoreLeavesTheAccountUnpaid() {
        SshNavigationDrawerActivity drawer = show(SshNavigationDrawerActivity.class, launcherIntent());
        registerAndLogIn(drawer, false);
        // A locked feature's upsell (sync's) links to the premium list, which shows the store's prices.
        OnboardingActivity.start(drawer, 105);
        // The upsell is opened through the intent the drawer fired after start.
        OnboardingActivity upsell = show(OnboardingActivity.class, nextStarted(drawer, OnboardingActivity.class));
        upsell.findViewById(R.id.full_features_layout).performClick();
        TermiusPremiumFeaturesListActivity list = show(TermiusPremiumFeaturesListActivity.class,
                nextStarted(upsell, TermiusPremiumFeaturesListActivity.class));
        // Both the monthly price and the yearly total must be shown before any plan is tapped.
        await(() -> ScreenText.of(list.getWindow().getDecorView()).containsAll(Arrays.asList("$6.99", "$59.88")));

        // Each plan opens the store's buy screen, which the user leaves without paying.
        for (int plan : new int[] {R.id.monthly_subscription_button, R.id.yearly_subscription_button}) {
            // The count is taken before each click, so each round waits for exactly its own buy
            // request.
            int asked = store.buyRequests.size();
            list.findViewById(plan).performClick();
            await(() -> store.buyRequests.size() > asked);
            // The purchase is cancelled on the store side, which returns to the list the way a
            // user backing out would.
            store.cancelPurchase(list);
        }
        await(() -> true);
        // Both products were requested, in button order, and nothing else.
        assertEquals(Arrays.asList("monthly_v4_6.99", "annual_v4_59.88"), store.buyRequests);
        // No restore reached the server and the account is still not pro, yet the list stays open.
        assertTrue(server.account(EMAIL).restoreRequests.isEmpty());
        assertFalse(AppSettings.getInstance().isProAccount() || list.isFinishing());
    }

    @Test
    public void hostsKnownHostsAndHistorySyncWithAPaidAccount() {
        SshNavigationDrawerActivity drawer = show(SshNavigationDrawerActivity.class, launcherIntent());
        registerAndLogIn(drawer, true);

        // A host with a password and an accepted host key; "Sync now" uploads them, the password
        // encrypted.
        AppComponent.getInstance().getHostUpdater().addHost(new Host("10.0.0.7", "db",
                new SshProperties(22, null, null, null, new Identity("root", "s3cret", null, false), null, null)));
        // Saves an accepted host key locally, so the sync has exactly one known host to upload.
        KnownHostsManager.save(new KnownHostsDBModel("10.0.0.7", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIHostKey"));
        UserProfileActivity account = show(UserProfileActivity.class, accountScreen(drawer));
        // The sync row on the account screen starts a full sync.
        account.findViewById(R.id.syncLinLay).performClick();
        await(() -> server.account(EMAIL).records("host_set").size() == 1
                && server.account(EMAIL).records("identity_set").size() == 1
                && server.account(EMAIL).records("knownhost_set").size() == 1);
        // The plain password never appears in the identity records the server received.
        assertFalse(server.account(EMAIL).records("identity_set").values().toString().contains("s3cret"));

        // This device's data goes, the account's comes back with a new login: the password
        // decrypts again.
        account.findViewById(R.id.buttonLogout).performClick();
        answerDialog(null);
        await(() -> !AppSettings.getInstance().isLoggedIn());
        back();
        // Wipes the local data; the assertion that follows confirms the hosts are gone.
        ChangePasswordHelper.handlePasswordChange(drawer);
        assertTrue(AppComponent.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted().isEmpty());
        LoginActivity login = show(LoginActivity.class, new Intent(drawer, LoginActivity.class).setAction("sa_action_login"));
        enterCredentials(login, EMAIL, PASSWORD);
        await(login::isFinishing);
        back();
        account = show(UserProfileActivity.class, accountScreen(drawer));
        account.findViewById(R.id.syncLinLay).performClick();
        // The host comes back from the server, and its identity password decrypts with the keys
        // derived at the new login.
        await(() -> AppComponent.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted().size() == 1);
        Host merged = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(
                AppComponent.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted().get(0).getIdInDatabase());
        assertEquals("10.0.0.7", merged.getHost());
        assertEquals("s3cret", merged.getSshProperties().getIdentity().getPassword());
        back();

        // A connection made here is listed in the history once pull-to-refresh syncs it.
        AppComponent.getInstance().getHistoryDBAdapter().postItem(new LastConnectionDbModel(new ActiveConnection(
                new Host("web.example.com", "web", new SshProperties()))));
        // Another device's entry that does not decode to a connection is passed over.
        JsonObject broken = new JsonObject();
        // A record added straight to the server's history: its command is encrypted with the
        // account keys but holds cut-off JSON, so it cannot be read as a connection.
        broken.addProperty("id", 9000);
        broken.addProperty("command", new LegacyStringCipher().encrypt("{\"version_code\":"));
        broken.addProperty("timestamp", "2026-01-02T03:04:05");
        server.account(EMAIL).history.add(broken);
        HistoryFragment history = openHistory(drawer);
        SwipeRefreshLayout refresh = drawer.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The server ends with two entries, the broken one and the upload, while only the readable
        // one appears in the list.
        await(() -> server.account(EMAIL).history.size() == 2
                && ScreenText.of(history.getView()).contains("web"));
        assertHistoryEntryOpens(drawer, history);

        // Clearing it all clears the account's history too.
        shadowOf(drawer).clickMenuItem(R.id.clear_all_connections);
        // Confirms the clear-all prompt; both the local and the server history must end up empty.
        answerDialog(null);
        await(() -> server.account(EMAIL).history.isEmpty()
                && AppComponent.getInstance().getHistoryDBAdapter().getItemListWhichNotDeleted().isEmpty());
    }

    @Test
    public void aSessionEndedOnTheServerKeepsHistoryAndIsRestoredWithTheMasterPassword() {
        SshNavigationDrawerActivity drawer = show(SshNavigationDrawerActivity.class, launcherIntent());
        registerAndLogIn(drawer, true);
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(server, "keys")).clear();

        // The refused history upload stays on the device and is not sent again and again.
        AppComponent.getInstance().getHistoryDBAdapter().postItem(new LastConnectionDbModel(new ActiveConnection(
                new Host("web.example.com", "web", new SshProperties()))));
        // The server's key map was emptied above, so every authenticated request fails as if the
        // session had ended, including the history upload the refresh triggers.
        openHistory(drawer);
        SwipeRefreshLayout refresh = drawer.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // One round of work; the refused upload must not be queued again, or await would keep
        // running services.
        await(() -> true);
        assertTrue(server.account(EMAIL).history.isEmpty());
        assertEquals(1, AppComponent.getInstance().getLastConnectionDBAdapter().getItemListWhichNotDeleted().size());

        // Back in the app the master password is asked; with it the account syncs again.
        AppComponent.getInstance().getHostUpdater().addHost(new Host("10.0.0.7", "db", new SshProperties()));
        // Pausing and resuming the front screen is how these tests model returning to the app.
        screens.peek().pause().resume();
        // Waits for the master-password dialog in particular, recognised by its password field,
        // not for any dialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.editForPassword) != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.editForPassword)).setText(PASSWORD);
        ask.findViewById(R.id.buttonOk).performClick();
        await(() -> server.account(EMAIL).records("host_set").size() == 1);
        // The dialog closes once the password is accepted and the sync has run.
        assertFalse(ask.isShowing());

        // With the server out of reach, "Sync now" ends instead of showing as running.
        server.close();
        UserProfileActivity account = show(UserProfileActivity.class, accountScreen(drawer));
        account.findViewById(R.id.syncLinLay).performClick();
        await(() -> true);
        // The in-progress value returns to false even though the request failed.
        assertEquals(Boolean.FALSE, AppSettings.getInstance().getSyncInProgress().getValue());
    }

    @Test
    public void hostsSyncUnderALocaleWithItsOwnDigits() {
        java.util.Locale before = java.util.Locale.getDefault();
        // This locale formats numbers with Arabic-Indic digits, so a time written with the default
        // locale would not match ASCII digits.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG"));
        try {
            SshNavigationDrawerActivity drawer = show(SshNavigationDrawerActivity.class, launcherIntent());
            registerAndLogIn(drawer, true);
            AppComponent.getInstance().getHostUpdater().addHost(new Host("10.0.0.7", "db", new SshProperties()));
            UserProfileActivity account = show(UserProfileActivity.class, accountScreen(drawer));
            account.findViewById(R.id.syncLinLay).performClick();
            await(() -> server.account(EMAIL).records("host_set").size() == 1);
            // The time kept for the next sync is in the server's digits.
            String lastSynced = AppComponent.getInstance().getPreferences().getString("Last Synced Time for bulk", "");
            // Java's \d matches only ASCII 0-9, so any localised digit fails the match; the
            // message shows the stored value.
            assertTrue(lastSynced, lastSynced.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        } finally {
            // Restored in finally, so a failure does not leave later tests running under this
            // locale.
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void teamMembersFirstLoginWithLocalHostsChoosesToDeleteThem() throws Exception {
        // The account exists on the server before the app logs in for the first time.
        accountMadeElsewhere();
        server.setTeam(EMAIL, "Acme", "boss@example.com", true);
        // A host added before login, which the team account does not have.
        AppComponent.getInstance().getHostUpdater().addHost(new Host("10.0.0.7", "db", new SshProperties()));
        SshNavigationDrawerActivity drawer = show(SshNavigationDrawerActivity.class, launcherIntent());
        logInFromWelcome(drawer);
        LoginActivity login = (LoginActivity) screens.peek().get();
        // After login the team choice is started asynchronously, so the test waits until an intent
        // is queued.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);

        // The local host is not the team's: keep it in the team account, or delete it from this device.
        Intent choice = nextStarted(login, TeamLoginActivity.class);
        TeamLoginActivity team = show(TeamLoginActivity.class, choice);
        assertNotNull(team.findViewById(R.id.add_data_to_team_account));
        team.findViewById(R.id.delete_data_from_device).performClick();
        answerDialog(null);
        back();
        // Delivers the choice screen's result code to the login screen, which then completes the
        // login.
        shadowOf(login).receiveResult(choice, shadowOf(team).getResultCode(), null);
        await(() -> AppSettings.getInstance().isLoggedIn());
        // The host added before login is gone after the delete choice.
        assertTrue(AppComponent.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted().isEmpty());
    }

    @Test
    public void runningTrialShowsItsDaysLeftAndOnceEndedTheTrialExpiredScreenOpens() throws Exception {
        accountMadeElsewhere();
        long now = System.currentTimeMillis();
        // The trial started 5 days ago and ends 9 days plus one hour from now; the extra hour
        // keeps the remaining time above nine whole days while the test runs.
        server.setTrial(EMAIL, new Date(now - 5 * 86400000L), new Date(now + 9 * 86400000L + 3600000));
        SshNavigationDrawerActivity drawer = show(SshNavigationDrawerActivity.class, launcherIntent());
        finishLogin(logInFromWelcome(drawer));
        View header = ((NavigationView) drawer.findViewById(R.id.nav_view)).getHeaderView(3);
        await(() -> ScreenText.of(header).contains("9 days of trial left"));

        // The trial ends on the server: back in the app the header says so, and on the next return
        // the trial-expired screen opens.
        server.setTrial(EMAIL, new Date(now - 14 * 86400000L), new Date(now - 3600000));
        // The first return refreshes the header; only the second opens the trial-expired screen,
        // and nextStarted fails the test if it did not.
        screens.peek().pause().resume();
        await(() -> ScreenText.of(header).contains(drawer.getString(R.string.header_premium_subtitle_your_trial_has_expired)));
        screens.peek().pause().resume();
        nextStarted(drawer, TermiusTrialExpiredActivity.class);
    }

    @Test
    public void memberOfALapsedTeamIsBlockedWithAButtonThatMailsTheOwner() throws Exception {
        accountMadeElsewhere();
        server.setTeam(EMAIL, "Acme", "boss@example.com", false);
        SshNavigationDrawerActivity drawer = show(SshNavigationDrawerActivity.class, launcherIntent());
        finishLogin(logInFromWelcome(drawer));
        // Waits until the team information from the server has been stored.
        await(() -> Boolean.TRUE.equals(AppSettings.getInstance().getTeamInfo().getValue()));

        // Coming back to the app is the point at which the lapsed team blocks the member.
        screens.peek().pause().resume();
        TeamSubscriptionExpiredActivity blocked = show(TeamSubscriptionExpiredActivity.class,
                nextStarted(drawer, TeamSubscriptionExpiredActivity.class));
        List<String> texts = ScreenText.of(blocked.getWindow().getDecorView());
        // The member message must contain the team name set on the server; the assertion message
        // lists all the texts on the screen.
        assertTrue(texts.toString(), texts.contains(blocked.getString(R.string.team_subscription_expired_member_message, "Acme")));
        android.widget.Button mailOwner = blocked.findViewById(R.id.action_button);
        // The action button's label must differ from the logout button's, so the two are separate
        // actions.
        assertFalse(texts.toString(), mailOwner.getText().equals(((android.widget.Button) blocked.findViewById(R.id.logout_button)).getText()));
        mailOwner.performClick();
        Intent mail = shadowOf(blocked).getNextStartedActivity();
        // The action opens a mail composer addressed to the team owner through a mailto URI.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:boss@example.com", mail.getDataString());
    }

    /** The account was made on another device: the server knows it before this device logs in. */
    private void accountMadeElsewhere() throws java.io.IOException {
        // Registers directly through the REST interface, with the hashed password passed in both
        // password fields.
        String password = CryptoUtils.sha256Hex(PASSWORD);
        RetrofitHelper.getRegularSyncRestInterface().postUser(new User(EMAIL, password, password)).execute();
    }

    /** First run: the welcome screen's "Log in", with the account's e-mail and password entered. */
    private Intent logInFromWelcome(SshNavigationDrawerActivity drawer) {
        WelcomeActivity welcome = show(WelcomeActivity.class, nextStarted(drawer, WelcomeActivity.class));
        welcome.findViewById(R.id.login_button).performClick();
        Intent loginIntent = nextStarted(welcome, LoginActivity.class);
        // The credentials are submitted here; finishLogin or the caller waits for the result.
        enterCredentials(show(LoginActivity.class, loginIntent), EMAIL, PASSWORD);
        return loginIntent;
    }

    /** The login screen closes and hands its result to the welcome screen, which closes too. */
    private void finishLogin(Intent loginIntent) {
        // The login screen is expected on top of the stack at this point.
        LoginActivity login = (LoginActivity) screens.peek().get();
        await(login::isFinishing);
        back();
        WelcomeActivity welcome = (WelcomeActivity) screens.peek().get();
        // Hands the login screen's result code and intent to the welcome screen, as
        // onActivityResult would.
        shadowOf(welcome).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(welcome.isFinishing());
        back();
    }

    /** Shows the drawer's history section, as its History item does. */
    static HistoryFragment openHistory(SshNavigationDrawerActivity drawer) {
        android.support.v4.widget.DrawerLayout layout = drawer.findViewById(R.id.drawer_layout);
        // The drawer is opened and closed without animation around the selection, as a tap in the
        // drawer would do.
        layout.openDrawer(android.view.Gravity.START, false);
        drawer.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                drawer.findViewById(R.id.nav_view)).getMenu().findItem(R.id.histories_nav_item));
        layout.closeDrawer(android.view.Gravity.START, false);
        await(() -> true);
        // The selected section replaces the fragment in the content frame.
        return (HistoryFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the history's first entry: its details screen opens; back to the list. */
    private static void assertHistoryEntryOpens(SshNavigationDrawerActivity drawer, HistoryFragment history) {
        RecyclerView list = history.getView().findViewById(R.id.recycler_view);
        // Taps the first row that holds a clickable layout; rows without one are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.clickable_layout) != null) {
                list.getChildAt(i).findViewById(R.id.clickable_layout).performClick();
                break;
            }
        }
        await(() -> true);
        Fragment details = drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(details), details instanceof HistoryDetailsFragment);
        // Pops the details fragment synchronously, so the list is back before this returns.
        drawer.getSupportFragmentManager().popBackStackImmediate();
        await(() -> true);
    }

    /**
     * First run: the welcome screen's "create account", then the trial login it leads to; a paid
     * account (set by the test, as only test code may) also syncs keys and passwords.
     */
    private void registerAndLogIn(SshNavigationDrawerActivity drawer, boolean paid) {
        WelcomeActivity welcome = show(WelcomeActivity.class, nextStarted(drawer, WelcomeActivity.class));
        welcome.findViewById(R.id.create_account_button).performClick();
        Intent registration = nextStarted(welcome, LoginActivity.class);
        LoginActivity registerScreen = show(LoginActivity.class, registration);
        enterCredentials(registerScreen, EMAIL, PASSWORD);
        // The registration screen closes once the server has the account.
        await(registerScreen::isFinishing);
        assertNotNull(server.account(EMAIL));
        back();
        shadowOf(welcome).receiveResult(registration, shadowOf(registerScreen).getResultCode(),
                shadowOf(registerScreen).getResultIntent());
        Intent trialLogin = nextStarted(welcome, TrialLoginActivity.class);
        TrialLoginActivity loginScreen = show(TrialLoginActivity.class, trialLogin);
        // Paid status is set on the server before login and the sync switch is turned on, so this
        // login enables sync.
        if (paid) {
            server.setPaid(EMAIL, true);
            ((CompoundButton) loginScreen.findViewById(R.id.syncSwitch)).setChecked(true);
        }
        loginScreen.findViewById(R.id.login_button).performClick();
        await(loginScreen::isFinishing);
        back();
        // The trial login hands back only a result code, no data intent.
        shadowOf(welcome).receiveResult(trialLogin, shadowOf(loginScreen).getResultCode(), null);
        assertTrue(welcome.isFinishing());
        back();
        assertEquals(EMAIL, AppSettings.getInstance().getUser().getUsername());
    }

    private static Intent launcherIntent() {
        // The same main/launcher intent the home screen sends.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SshNavigationDrawerActivity.class);
    }

    /** Brings a screen to the front; the one showing goes to the background, as Android does. */
    private <T extends Activity> T show(Class<T> type, Intent intent) {
        if (!screens.isEmpty()) {
            // The previous front screen is paused and stopped, so only one activity is resumed at
            // a time.
            screens.peek().pause().stop();
        }
        // setup takes the new screen through create, start, resume and visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.push(screen);
        await(() -> true);
        return screen.get();
    }

    /** The front screen is gone (it finished); the one below comes back. */
    private void back() {
        // The front screen is destroyed; the one below is restarted and resumed.
        screens.pop().pause().stop().destroy();
        if (!screens.isEmpty()) {
            screens.peek().restart().resume();
        }
        await(() -> true);
    }

    /** The drawer's way to the account screen (its account header calls it). */
    private static Intent accountScreen(SshNavigationDrawerActivity drawer) {
        // Called only for its side effect of starting the account screen, which nextStarted then
        // picks up.
        drawer.getCurrentTitle();
        return nextStarted(drawer, UserProfileActivity.class);
    }

    /** Types into the shown dialog's text field (if text is given) and taps its positive button. */
    private static void answerDialog(String text) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            // Searches the dialog's view tree for the first visible text field.
            EditText field = firstEditText(dialog.getWindow().getDecorView());
            assertNotNull("no text field in the dialog", field);
            field.setText(text);
        }
        // Handles both the platform dialog class and the support-library one; any other dialog
        // type fails the cast.
        View positive = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        positive.performClick();
        await(() -> true);
    }

    private static EditText firstEditText(View view) {
        // An invisible view hides its whole subtree, so fields inside hidden parts are never
        // chosen.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first search in child order; the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Used for both the login and the registration screens, which share these field ids.
     */
    private static void enterCredentials(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.editTextLogin)).setText(email);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
    }

    /** The intent among those the activity started that opens the given screen. */
    private static Intent nextStarted(Activity activity, Class<?> screen) {
        // Each call consumes one queued intent, so intents ahead of the match are discarded and
        // later ones stay queued.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
                intent = shadowOf(activity).getNextStartedActivity()) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // fail throws, so the null return is never reached.
        fail(activity.getClass().getSimpleName() + " started no " + screen.getSimpleName());
        return null;
    }

    /**
     * Lets the app run until the condition holds: the main looper, and the sync services the app
     * started, as Android runs them; network answers arrive on their own threads.
     */
    private static void await(BooleanSupplier condition) {
        // One 20-second budget covers the whole wait, across all rounds.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean ranService = false;
            // Drains every started service intent; only the two sync services are run, built and
            // handled on this thread, and other intents are dropped.
            for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
                    intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(SyncIntentService.class.getName())) {
                    Robolectric.buildIntentService(SyncIntentService.class, intent).create().handleIntent();
                } else if (name.equals(HistorySyncService.class.getName())) {
                    Robolectric.buildIntentService(HistorySyncService.class, intent).create().handleIntent();
                }
                // Any drained intent counts as activity, so the condition is checked only after a
                // round that started nothing; await(() -> true) returns on the first such round.
                ranService = true;
                // Also checked inside the loop, so services that keep starting one another cannot
                // run past the deadline.
                if (System.currentTimeMillis() > deadline) {
                    fail("the app did not get there");
                }
            }
            // Idles again, so callbacks posted by the services run before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (!ranService && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("the app did not get there");
            }
            try {
                // The short pause lets network replies on other threads arrive before the next
                // round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
