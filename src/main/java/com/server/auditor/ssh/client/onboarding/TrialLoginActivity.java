/*
 * Completes a login with credentials handed over in extras after trial registration, then sets up
 * keys and account data. The login button and the back key both call onLoginRequested, which
 * starts the login only when no user is logged in. startLogin registers this activity with the
 * SyncServiceHelper, whose replies arrive in onServiceCallback. A successful login sets
 * loginStarted and triggers key generation and account requests, and the key-stored callback ends
 * the activity with result 1 or 3; any other reply before that closes it with the default result.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.CryptoUtils;
import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;
import com.server.auditor.ssh.client.notifications.NotificationsFactory;
import com.server.auditor.ssh.client.notifications.PushTokenManager;
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;

import logging.core.Logger;

public class TrialLoginActivity extends AppCompatActivity implements SyncCallbackResultReceiver {

    /**
     * Extra keys also used by OnboardingActivity and WelcomeActivity when they forward credentials
     * here.
     */
    public static String extraName = "name";
    public static String extraPassword = "password";
    public static String extraIsTrial = "is_trial";

    private ProgressDialogHelper progressDialog;
    private String userName;
    private String userPassword;
    private boolean isTrial;
    private View loginButton;
    private SwitchCompat syncSwitch;
    /**
     * Set once login succeeds; from then on, non-login replies no longer close the screen, so key
     * generation can finish.
     */
    private boolean loginStarted = false;

    /**
     * The title string is rendered as HTML markup. The sync switch is looked up again here after
     * setupSyncSwitch has already bound it.
     */
    private void initViews() {
        String title = getString(R.string.lucky_day_title);
        ((TextView) findViewById(R.id.title)).setText(Html.fromHtml(title));
        syncSwitch = (SwitchCompat) findViewById(R.id.syncSwitch);

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLoginRequested();
                    }
                }
        );
    }

    /**
     * When a user is already logged in nothing happens, so neither the button nor the back key can
     * leave the screen then. Otherwise the IS_TRIAL_PROMO_SHOWED preference is removed before the
     * login starts.
     */
    private void onLoginRequested() {
        boolean isLoggedIn = AppSettings.getInstance().isLoggedIn();
        if (!isLoggedIn) {
            AppComponent.getInstance().getPreferences().edit().remove("IS_TRIAL_PROMO_SHOWED").apply();
            startLogin();
        }
    }

    private void applyDarkTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.DefaultDark);
    }

    /**
     * Each toggle writes the switch state to the sync-identities preference; the initial state is
     * stored only after the user toggles it.
     */
    private void setupSyncSwitch() {
        syncSwitch = (SwitchCompat) findViewById(R.id.syncSwitch);
        syncSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        AppComponent.getInstance().getPreferences().edit()
                                .putBoolean(getString(R.string.settings_key_sync_identities), isChecked).apply();
                    }
                }
        );
    }

    /**
     * Relies on progressDialog created in onCreate. The dialog is shown only if it is not already
     * visible. Credentials are read from the launch intent on each call, and the password is sent
     * as its SHA-256 hex digest. The listener is added before startExperimentalLogin so the reply
     * reaches onServiceCallback. The push token is read before the request and refreshed after it.
     */
    private void startLogin() {
        if (!progressDialog.isShowing()) {
            progressDialog.show(this);
        }
        userName = getIntent().getStringExtra(extraName);
        userPassword = getIntent().getStringExtra(extraPassword);
        isTrial = getIntent().getBooleanExtra(extraIsTrial, false);
        final UserAuthModel userAuthModel = new UserAuthModel(userName, CryptoUtils.sha256Hex(userPassword));
        final SyncServiceHelper helper = AppComponent.getInstance().getSyncServiceHelper();
        final PushTokenManager pushTokenManager = NotificationsFactory.create(TrialLoginActivity.this);
        helper.addListener(this);
        userAuthModel.setPushToken(pushTokenManager.getToken());
        helper.startExperimentalLogin(userAuthModel);
        pushTokenManager.refreshPushToken(this);
    }

    /**
     * Phones are locked to portrait; tablets keep the default.
     */
    private void lockPortraitOrientation() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Disconnects all open sessions, then reports 1 for a regular login and 3 when the is_trial
     * extra was true; OnboardingActivity and WelcomeActivity finish on 1.
     */
    private void finishWithResult() {
        SessionManager.getInstance().disconnectAllSessions();
        if (!isTrial) {
            setResult(1);
        } else {
            setResult(3);
        }
        finish();
    }

    /**
     * Builds a credential from the name and password captured in startLogin. The save is attempted
     * only if the client reports connected. Both outcomes are only logged, and
     * ResolvingResultCallbacks with request code 1 starts the resolution for failures that have
     * one.
     */
    void saveCredential() {
        Credential credential = new Credential.Builder(userName)
                .setPassword(userPassword).build();

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        if (credential != null && googleApiClient.isConnected()) {
            Auth.CredentialsApi.save(googleApiClient, credential)
                    .setResultCallback(new ResolvingResultCallbacks<Status>(this, 1) {
                        @Override
                        public void onSuccess(@NonNull Status status) {
                            Logger.log("onSuccess, status message: %s", status.getStatusMessage());
                        }

                        @Override
                        public void onUnresolvableFailure(@NonNull Status status) {
                            Logger.log("onUnresolvableFailure, status message: %s", status.getStatusMessage());
                        }
                    });
        }
    }

    /**
     * Back does not call super. It retries the login instead, so the screen closes only through a
     * login reply.
     */
    @Override
    public void onBackPressed() {
        onLoginRequested();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate. The progress dialog is created last, but
        // still before any click can reach startLogin.
        lockPortraitOrientation();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky_login);
        applyDarkTheme();
        setupSyncSwitch();
        initViews();

        progressDialog = new ProgressDialogHelper(getResources().getString(R.string.progressdialog_login));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // Ignores replies that have no data or no bundle_action string.
        if (resultData == null || resultData.getString("bundle_action") == null) {
            return;
        }
        String action = resultData.getString("bundle_action");
        if (action == null) {
            return;
        }
        handleLoginResult(action, resultCode, resultData);
    }

    /**
     * The credential save and key generation start first, and finishCallback runs once the keys
     * are stored. The subscription, team and device requests are sent right after that, without
     * waiting for the callback.
     */
    protected void generateKeysAndSync(Bundle resultData, KeyStoredCallback finishCallback) {
        saveCredential();
        AppComponent.getInstance().getSyncServiceHelper().generateKeys(finishCallback, resultData, userName, userPassword);
        AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
        AppComponent.getInstance().getSyncServiceHelper().getUserTeamInfo();
        AppComponent.getInstance().getSyncServiceHelper().activateDevice();
    }

    /**
     * Only action_login with HTTP 200 or 201 counts as success. On success the header is reset
     * over the bus and keys are generated, and finishWithResult runs from the key-stored callback.
     * Any other reply closes the screen while loginStarted is false and is ignored once it is
     * true.
     */
    protected void handleLoginResult(String loginAction, int resultCode, Bundle resultData) {
        if (loginAction.equals("action_login") && ((resultCode == 200) || (resultCode == 201))) {
            BusProvider.getInstance().post(new ResetHeaderEvent());

            loginStarted = true;

            generateKeysAndSync(resultData, new KeyStoredCallback() {
                @Override
                public void onKeyStored() {
                    finishWithResult();
                }
            });
        } else if (!loginStarted) {
            finish();
        }
    }
}
