/*
 * Hosts the shared login screen logic: it inflates the form, validates the login and password
 * fields, reads them into the login, password and encryptedPassword fields, and hands the work to
 * the shared SyncServiceHelper. In onCreate, the Google credentials client is connected before the
 * services are set up, and this fragment is registered as a sync listener. onServiceCallback later
 * routes each result to the subclass through handleServiceAction, keyed by its action string.
 * After a successful login, generateKeysAndSync deletes the saved Google credential, which ends in
 * a manual reconnect of the client. It then queues key generation and the account requests.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.CryptoUtils;
import com.server.auditor.ssh.client.crypto.KeyStorage;
import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.notifications.NotificationsFactory;
import com.server.auditor.ssh.client.notifications.PushTokenManager;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import timber.log.Timber;

public abstract class BaseAuthFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SyncCallbackResultReceiver {

    protected SshKeyDBAdapter sshKeyDBAdapter;
    protected SharedPreferences preferences;
    protected SyncServiceHelper syncServiceHelper;
    protected UserAuthModel userAuthModel;
    protected GoogleApiClient googleApiClient;
    protected ProgressDialogHelper progressDialog;

    protected KeyStorage authHelper;

    /**
     * Filled only by readCredentials. The plain password is kept because generateKeysAndSync
     * passes it to generateKeys, while encryptedPassword is what goes into UserAuthModel.
     */
    protected String login, password, encryptedPassword;

    /**
     * Set by the subclass before a login attempt. deleteSavedCredential deletes it only when it is
     * non-null.
     */
    protected Credential credential;

    protected MaterialEditText loginEditText;

    protected MaterialEditText passwordEditText;

    protected FieldValidator loginValidator;
    protected FieldValidator passwordValidator;

    private PushTokenManager pushTokenManager;

    /**
     * Returns true only when it starts a login, so the editor action is consumed in that case
     * alone.
     */
    boolean handleEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Soft keyboards report actions with a null event, and hardware keys send both down and
        // up, so acting only on null or ACTION_DOWN starts one login per key press.
        if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // The test is bitwise: IME_ACTION_DONE is 6, so an id that shares a bit with it also
            // matches. For example, IME_ACTION_GO (2) gives 2 & 6 = 2, and IME_ACTION_NEXT (5)
            // gives 5 & 6 = 4. IME_NULL (0) is matched by the second check.
            if ((id & EditorInfo.IME_ACTION_DONE) != 0 || id == EditorInfo.IME_NULL) {
                textView.clearFocus();
                attemptLogin();
                return true;
            }
        }
        return false;
    }

    public static String getStoreName() {
        return "google_play";
    }

    protected abstract void attemptLogin();

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    /**
     * Must run before the form is used: onDestroy calls removeListener on syncServiceHelper, and
     * pushTokenManager is read in onStart, onResume and both login starters.
     */
    private void initServices() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        progressDialog = new ProgressDialogHelper(getResources().getString(R.string.progressdialog_login));
        pushTokenManager = NotificationsFactory.create(getContext());

        syncServiceHelper = AppComponent.getInstance().getSyncServiceHelper();
        // Registers this fragment so sync results reach onServiceCallback. onDestroy undoes this.
        syncServiceHelper.addListener(this);

        authHelper = new KeyStorage();

        sshKeyDBAdapter = AppComponent.getInstance().getSshKeyDBAdapter();
    }

    /**
     * Needs loginEditText and passwordEditText already looked up, so initViews calls it only after
     * findViewById.
     */
    private void initValidators() {
        loginEditText.requestFocus();
        loginValidator = new FieldValidator(loginEditText);
        passwordValidator = new FieldValidator(passwordEditText);
    }

    private void setEditorListener() {
        // The listener is set only on the password field, so the keyboard action on the login
        // field does not start a login.
        passwordEditText.setOnEditorActionListener(new BaseAuthEditorActionListener(this));
    }

    protected void initViews(View parent) {
        loginEditText = (MaterialEditText) parent.findViewById(R.id.editTextLogin);
        passwordEditText = (MaterialEditText) parent.findViewById(R.id.editTextPassword);

        initValidators();
        setEditorListener();
    }

    /**
     * The cursor is moved to the end of the filled password so the user can submit or edit it
     * straight away.
     */
    protected void fillCredential(Credential credential) {
        loginEditText.setText(credential.getId());
        passwordEditText.setText(credential.getPassword());

        passwordEditText.requestFocus();
        passwordEditText.setSelection(passwordEditText.getText().length());
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * login and password must already hold the values from readCredentials. The four requests on
     * the sync helper are issued in this order, with the credential deletion first.
     */
    protected void generateKeysAndSync(KeyStoredCallback callback, Bundle bundle) {
        deleteSavedCredential();

        AppComponent.getInstance().getSyncServiceHelper().generateKeys(callback, bundle, login, password);

        AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();

        AppComponent.getInstance().getSyncServiceHelper().getUserTeamInfo();

        AppComponent.getInstance().getSyncServiceHelper().activateDevice();
    }

    protected void showLoginError(String err) {
        loginEditText.setHideUnderline(false);
        loginEditText.setError(err);
    }

    protected abstract void handleServiceAction(String action, int resultCode, Bundle data);

    /**
     * Must run before startTeamMembershipCheck or startExperimentalLogin, which build
     * UserAuthModel from login and encryptedPassword.
     */
    protected void readCredentials() {
        login = loginEditText.getEditableText().toString();
        password = passwordEditText.getEditableText().toString();
        encryptedPassword = CryptoUtils.sha256Hex(password);
    }

    protected void showLoginErrorResId(int resId) {
        loginEditText.setHideUnderline(false);
        loginEditText.setError(getString(resId));
    }

    /**
     * Builds a fresh UserAuthModel each time. This replaces any one from an earlier attempt,
     * including an Authy token added to it.
     */
    protected void startTeamMembershipCheck() {
        userAuthModel = new UserAuthModel(login, encryptedPassword);
        userAuthModel.setPushToken(pushTokenManager.getToken());
        syncServiceHelper.startTeamMembershipChecking(userAuthModel);
    }

    protected void showToast(int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike the team check, this also tells pushTokenManager that a login has started.
     */
    protected void startExperimentalLogin() {
        userAuthModel = new UserAuthModel(login, encryptedPassword);
        userAuthModel.setPushToken(pushTokenManager.getToken());
        syncServiceHelper.startExperimentalLogin(userAuthModel);
        pushTokenManager.onLoginStarted(getActivity());
    }

    /**
     * Does nothing unless a credential was captured and googleApiClient.isConnected() holds. Both the
     * success and the unresolvable failure path end in reconnectGoogleApi.
     */
    protected void deleteSavedCredential() {
        if (credential != null && googleApiClient.isConnected()) {
            // With ResolvingResultCallbacks, a failure that has a resolution is started for result
            // with request code 1, which onActivityResult here does not handle.
            // onUnresolvableFailure covers the other failures.
            Auth.CredentialsApi.delete(googleApiClient, credential).setResultCallback(new ResolvingResultCallbacks(getActivity(), 1) {
                @Override
                public void onSuccess(@NonNull Result result) {
                    // CredentialsApi.delete yields a Status, so the cast holds.
                    handleSuccess((Status) result);
                }

                @Override
                public void onUnresolvableFailure(@NonNull Status status) {
                    Timber.d("onUnresolvableFailure");
                    Timber.d("status message: %s", status.getStatusMessage());
                    reconnectGoogleApi();
                }

                public void handleSuccess(@NonNull Status status) {
                    Timber.d("onSuccess");
                    Timber.d("status message: %s", status.getStatusMessage());
                    reconnectGoogleApi();
                }
            });
        }
    }

    /**
     * Builds a client only when the fragment is attached and either no client exists or the
     * current one fails both the isConnected() and isConnecting() checks.
     */
    protected void connectGoogleApi() {
        FragmentActivity activity = getActivity();
        // Skipped while a client is connected or still connecting, so calling it again does not
        // build a second client.
        if (activity != null && (googleApiClient == null ||
                (!googleApiClient.isConnected() && !googleApiClient.isConnecting()))) {
            try {
                // With enableAutoManage, the activity lifecycle connects and disconnects the
                // client. If building throws IllegalStateException, the exception is dropped and
                // googleApiClient keeps its previous value, which may be null.
                googleApiClient = new GoogleApiClient.Builder(activity)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .enableAutoManage(getActivity(), this)
                        .addApi(Auth.CREDENTIALS_API)
                        .build();
            } catch (IllegalStateException ingnore) {
            }
        }
    }

    /**
     * stopAutoManage detaches the client from the activity's lifecycle handling. After that, the
     * callbacks are registered again and connect is called by hand.
     */
    protected void reconnectGoogleApi() {
        FragmentActivity activity = getActivity();
        if (googleApiClient != null && activity != null) {
            googleApiClient.stopAutoManage(activity);
            googleApiClient.registerConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            googleApiClient.connect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 2 is the request code that LoginFragment.resolveCredentialStatus uses when it
            // shows the saved-credential picker.
            case 2: // credential read request
                if (resultCode == Activity.RESULT_OK) {
                    // The extra key is the constant under which the credentials API stores the
                    // chosen Credential.
                    Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    fillCredential(credential);
                } else {
                    Timber.e("Credential Read: NOT OK");
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Requires a created view whose passwordAndLoginViews sits in a FrameLayout; otherwise the
        // cast or getView() fails. Only the top margin is reset, to 0.
        LinearLayout passwordAndLoginViews =
                (LinearLayout) getView().findViewById(R.id.passwordAndLoginViews);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) passwordAndLoginViews.getLayoutParams();
        layoutParams.topMargin = 0;
        passwordAndLoginViews.setLayoutParams(layoutParams);
        loginEditText.requestFocus();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before initServices while the activity is attached, because connectGoogleApi does
        // nothing when getActivity() is null.
        connectGoogleApi();
        initServices();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View parent = inflater.inflate(R.layout.user_fragment, container, false);
        initViews(parent);
        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a showing progress dialog so it does not outlive the fragment's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        syncServiceHelper.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart does the same, so a normal start followed by a resume reports the screen twice.
        pushTokenManager.onScreenShown(getActivity());
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle data) {
        // Callbacks without a "bundle_action" string are ignored. resultCode is passed on
        // unchanged, and LoginFragment reads it as an HTTP-style status.
        if (data == null || data.getString("bundle_action") == null) {
            return;
        }

        String action = data.getString("bundle_action");
        if (action == null) {
            return;
        }

        handleServiceAction(action, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        pushTokenManager.onScreenShown(getActivity());
    }
}
