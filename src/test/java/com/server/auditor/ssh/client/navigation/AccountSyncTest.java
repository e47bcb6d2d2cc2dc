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
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.synchronization.HistorySyncService;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.valmenex.host.LoopbackSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Account and sync against the loopback sync server, driven from the launcher's welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    private static final String EMAIL = "ada@example.com";
    private static final String PASSWORD = "correct horse battery";

    private LoopbackSyncServer server;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        server = new LoopbackSyncServer();
        System.setProperty("sync.base.url", server.getBaseUrl());
        LauncherTest.bindSessionService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void registerLogInWithTwoFactorAndManageTheAccount() {
        WelcomeActivity welcome = launchToWelcome();
        welcome.findViewById(R.id.create_account_button).performClick();
        Intent registration = nextStarted(welcome, LoginActivity.class);
        LoginActivity registerScreen = Robolectric.buildActivity(LoginActivity.class, registration).setup().get();
        enterCredentials(registerScreen, EMAIL, PASSWORD);
        await(registerScreen::isFinishing);
        assertNotNull(server.account(EMAIL));
        shadowOf(welcome).receiveResult(registration, shadowOf(registerScreen).getResultCode(),
                shadowOf(registerScreen).getResultIntent());
        Intent trialLogin = nextStarted(welcome, TrialLoginActivity.class);
        TrialLoginActivity loginScreen = Robolectric.buildActivity(TrialLoginActivity.class, trialLogin).setup().get();
        loginScreen.findViewById(R.id.login_button).performClick();
        await(loginScreen::isFinishing);
        assertTrue(AppSettings.getInstance().isLoggedIn());
        assertEquals(EMAIL, AppSettings.getInstance().getUser().getUsername());

        // The account screen names the user.
        UserProfileActivity account = openAccountScreen(launch());
        assertTrue(ScreenText.of(account.getWindow().getDecorView()).contains(EMAIL));

        // Two-factor sign-in on: phone number, then the code the authenticator shows.
        ((CompoundButton) ((ViewGroup) account.findViewById(R.id.user_2fa_layout_item)).getChildAt(0)).setChecked(true);
        answerDialog(null);
        answerDialog("+1 555 0100");
        await(() -> server.account(EMAIL).cellphone != null);
        answerDialog(server.twoFactorCode(EMAIL));
        await(() -> server.account(EMAIL).isTwoFactorOn());

        // Restoring a subscription the store does not have says so.
        account.findViewById(R.id.restore_subscription).performClick();
        await(() -> true);
        assertTrue(ScreenText.of(account.getWindow().getDecorView())
                .contains(account.getString(R.string.no_subscription_found_snackbar)));

        // Log out, then log in from the drawer: a wrong password is refused, the right one asks
        // for the two-factor code.
        account.findViewById(R.id.buttonLogout).performClick();
        answerDialog(null);
        await(() -> !AppSettings.getInstance().isLoggedIn());
        launch();
        LoginActivity login = openLogin();
        enterCredentials(login, EMAIL, "wrong password");
        await(() -> ((EditText) login.findViewById(R.id.editTextPassword)).getError() != null);
        assertFalse(AppSettings.getInstance().isLoggedIn());
        enterCredentials(login, EMAIL, PASSWORD);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        answerDialog(server.twoFactorCode(EMAIL));
        await(() -> AppSettings.getInstance().isLoggedIn());
    }

    private WelcomeActivity launchToWelcome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SshNavigationDrawerActivity.class);
        SshNavigationDrawerActivity drawer =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcher).setup().get();
        return Robolectric.buildActivity(WelcomeActivity.class, nextStarted(drawer, WelcomeActivity.class)).setup().get();
    }

    private static SshNavigationDrawerActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SshNavigationDrawerActivity.class);
        SshNavigationDrawerActivity drawer =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcher).setup().get();
        ((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        await(() -> true);
        return drawer;
    }

    /** The drawer's way to the account screen (its account header calls it). */
    private static UserProfileActivity openAccountScreen(SshNavigationDrawerActivity drawer) {
        drawer.getCurrentTitle();
        UserProfileActivity account = Robolectric.buildActivity(UserProfileActivity.class,
                nextStarted(drawer, UserProfileActivity.class)).setup().get();
        await(() -> true);
        return account;
    }

    private static LoginActivity openLogin() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction("sa_action_login");
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Types into the shown dialog's text field (if text is given) and taps its positive button. */
    private static void answerDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        if (text != null) {
            EditText field = firstEditText(dialog.getWindow().getDecorView());
            assertNotNull("no text field in the dialog", field);
            field.setText(text);
        }
        View positive = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        positive.performClick();
        await(() -> true);
    }

    private static EditText firstEditText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText) {
            return (EditText) view;
        }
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

    private static void enterCredentials(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.editTextLogin)).setText(email);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
    }

    /** The intent among those the activity started that opens the given screen. */
    private static Intent nextStarted(Activity activity, Class<?> screen) {
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
                intent = shadowOf(activity).getNextStartedActivity()) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        fail(activity.getClass().getSimpleName() + " started no " + screen.getSimpleName());
        return null;
    }

    /**
     * Lets the app run until the condition holds: the main looper, and the sync services the app
     * started, as Android runs them; network answers arrive on their own threads.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean ranService = false;
            for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
                    intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(SyncIntentService.class.getName())) {
                    Robolectric.buildIntentService(SyncIntentService.class, intent).create().handleIntent();
                } else if (name.equals(HistorySyncService.class.getName())) {
                    Robolectric.buildIntentService(HistorySyncService.class, intent).create().handleIntent();
                }
                ranService = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!ranService && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("the app did not get there");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
