/*
 * Drives sign-in on top of BaseAuthFragment. A login runs only when a device-online check passes
 * and both fields are valid. It then stores a Google credential and runs a team membership check
 * before logging in. A team member with unsynced data is first sent to TeamLoginActivity (request
 * 31); everyone else goes straight to startExperimentalLogin. Results come back through
 * handleServiceAction: success completes the login through generateKeysAndSync, and error bodies
 * are parsed as JSON. A 487 status opens two-factor code entry, which resends the same
 * UserAuthModel with an Authy token. The fragment also offers a password reset dialog and, below
 * Android O, asks for saved credentials on each start.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordHelper;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorManager;
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;
import com.server.auditor.ssh.client.utils.ConfirmDialogHelper;
import com.server.auditor.ssh.client.utils.EmailUtils;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsDialogBuilder;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import timber.log.Timber;

public class LoginFragment extends BaseAuthFragment {

    /**
     * Created in onCreate and used for the two-factor prompt and its loading state across the
     * whole login flow.
     */
    private TwoFactorManager twoFactorHelper;

    @Override
    protected void attemptLogin() {
        // The answer arrives in the callback, so validation and field errors happen only after the
        // device is found to be online.
        ConfirmDialogHelper.asyncOnlineChecker(getActivity(), isInternetAvailable -> {
            if (!isInternetAvailable) {
                showToast(R.string.toast_internet_available);
            } else if (validateFields()) {
                readCredentials();
                startLogin();
            }
            return;
        });
    }

    @Override
    protected void initViews(View parent) {
        super.initViews(parent);

        Bundle args = getArguments();

        // Relies on arguments being set; both factory methods set a Bundle. The "already have an
        // account" hint and the prefilled email are shown only when the flag is true.
        if (args.getBoolean("is_already_have_account", false)) {
            parent.findViewById(R.id.alreadyHaveAnAccountView).setVisibility(View.VISIBLE);
            this.loginEditText.setText(getArguments().getString("already_entered_email", ""));
        }

        setupForgotPasswordButton(parent);

        View loginButton = parent.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new LoginClickListener(this));
    }

    @Override
    protected void handleServiceAction(String action, int resultCode, Bundle data) {
        switch(action) {
            case "action_login":
                twoFactorHelper.setLoading(false);

                // Only 200 and 201 count as success for the login action, while the team check
                // below accepts any 2xx.
                if (resultCode == 200 || resultCode == 201) {
                    TermiusApplication.setLoggedOut(false);

                    AnalyticsManager.getInstance().trackLogin(AvoTracker.AppType.ANDROID_APP, login);

                    BusProvider.getInstance().post(new ResetHeaderEvent());
                    completeLogin(data);
                } else {
                    // Any other status is passed to handleLoginError with the raw body. For
                    // example, 487 with a body that asks for a code opens two-factor entry.
                    handleLoginError(resultCode, data.getString("bundle_error_body"));
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                break;
            case "action_reset_password":
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Only 201 shows the instructions toast; any other status just closes the progress
                // dialog with no message.
                if (resultCode == 201) {
                    showToast(R.string.toast_password_reset_instructions);
                }
                break;
            case "action_check_team_membership":
                if (resultCode >= 200 && resultCode < 300) {
                    handleTeamMembership(data);
                } else {
                    handleLoginError(resultCode, data.getString("bundle_error_body"));
                    twoFactorHelper.setLoading(false);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                break;
        }
    }

    private void handleLoginError(int resultCode, String body) {
        // Only malformed JSON is caught. It is logged, and a generic error is shown to the user.
        try {
            UserLoginErrorModel error = new Gson().fromJson(body, UserLoginErrorModel.class);
            // Gson returns null for a null or empty body, so that case falls back to the generic
            // wrong login or password message.
            if (error == null) {
                showLoginErrorResId(R.string.error_wrong_login_password);
                return;
            }
            // With 487, a body that needs a code opens code entry and one with a code error shows
            // it in the prompt. If neither flag is set, nothing is shown.
            if (resultCode == 487) {
                if (error.isAuthiCodeRequired()) {
                    twoFactorHelper.startCodeEntry(new AuthyCodeCallback(this));
                } else if (error.isAuthyCode()) {
                    twoFactorHelper.setPromptError(error.getAuthyError());
                }
            } else if (error.isAuthBlocked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                ConnectionsDialogBuilder connectionsDialogBuilder = new ConnectionsDialogBuilder(builder);
                AlertDialog.Builder alertDialogBuilder = connectionsDialogBuilder.buildAuthBlockedDialog();
                alertDialogBuilder
                        .setPositiveButton(R.string.ok, DismissDialogClickListener.INSTANCE)
                        .show();
            } else if (!TextUtils.isEmpty(error.getDetail())) {
                showLoginError(error.getDetail());
                passwordEditText.setHideUnderline(false);
                passwordEditText.setError(error.getDetail());
            } else {
                showLoginErrorResId(R.string.error_wrong_login_password);
                passwordEditText.setHideUnderline(false);
                passwordEditText.setError(getString(R.string.error_wrong_login_password));
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            showLoginErrorResId(R.string.error_wrong_login_password);
        }
    }

    /**
     * Has the DialogInterface.OnClickListener signature, so it can serve as a button handler;
     * which is ignored.
     */
    static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
    }

    void requestCredentials() {
        // Saved credentials are requested only below API 26 (Android O); on newer devices nothing
        // is asked for here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            final CredentialRequest credentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();
            Auth.CredentialsApi.request(googleApiClient, credentialRequest).setResultCallback(new CredentialResultCallback(this));
        }
    }

    /**
     * A success fills the form, and RESOLUTION_REQUIRED opens the account picker. Other failures
     * are ignored, and all three paths end in reconnectGoogleApi.
     */
    void onCredentialRetrieved(CredentialRequestResult credentialRequestResult) {
        Status status = credentialRequestResult.getStatus();
        if (status.isSuccess()) {
            Credential credential = credentialRequestResult.getCredential();
            fillCredential(credential);
        } else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            resolveCredentialStatus(status);
        }
        reconnectGoogleApi();
    }

    private void resolveCredentialStatus(Status status) {
        if (status.hasResolution()) {
            try {
                // request code 2 is handled as a credential read result
                status.startResolutionForResult(getActivity(), 2);
            } catch (IntentSender.SendIntentException e) {
                Timber.v(e, "STATUS: Failed to send resolution.");
            }
        }
    }

    void onForgotPasswordClick(View parent) {
        showResetPasswordDialog(loginEditText.getText().toString());
    }

    private void showResetPasswordDialog(final String alreadyEnteredEmail)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView  = View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        final MaterialEditText editText = (MaterialEditText) dialogView.findViewById(R.id.editTextDialog);
        editText.setText(alreadyEnteredEmail);
        editText.setHint(R.string.email_hint);

        AlertDialog resetDialog = alertDialogBuilder
                .setTitle(R.string.reset_password_dialog_title)
                .setMessage(R.string.reset_password_dialog_message)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // The positive listener is set after show() because getButton returns null before that.
        // Setting it directly keeps the dialog open when the email is invalid, since AlertDialog's
        // own handler would dismiss it.
        resetDialog.show();
        Button positiveButton  = resetDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new ResetPasswordConfirmListener(this, editText, resetDialog));
    }

    void onResetPasswordConfirmed(final MaterialEditText editText, AlertDialog resetDialog, View v) {
        if (isValidEmailField(editText)) {
            // The email is trimmed only after validation, and the dialog closes only when a reset
            // request was sent.
            String email = editText.getText().toString().trim();
            requestPasswordReset(email);
            resetDialog.dismiss();
        }
    }

    private boolean isValidEmailField(final MaterialEditText editText) {
        return validateEmailFormat(editText);
    }

    public static LoginFragment newInstanceWithEmail(String alreadyEnteredEmail) {
        LoginFragment fragment = newInstance();
        // Reuses the Bundle created by newInstance, so both keys land next to any existing
        // arguments.
        Bundle arguments = fragment.getArguments();
        arguments.putBoolean("is_already_have_account", true);
        arguments.putString("already_entered_email", alreadyEnteredEmail);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void setupForgotPasswordButton(View parent) {
        Button forgetPasswordButton = (Button) parent.findViewById(R.id.buttonForgotPassword);
        forgetPasswordButton.setVisibility(View.VISIBLE);
        forgetPasswordButton.setOnClickListener(new LoginForgotPasswordClickListener(this));
    }

    void onLoginClick(View v) {
        attemptLogin();
    }

    private boolean validateEmailFormat(final MaterialEditText editText) {
        FieldValidator fieldValidator = new FieldValidator(editText);
        return fieldValidator.validate(R.string.error_incorrect_format, s -> isValidEmailFormat(s));
    }

    private void requestPasswordReset(String enteredEmail) {
        if (!progressDialog.isShowing()) {
            progressDialog.show(getContext());
        }
        syncServiceHelper.resetPassword(enteredEmail);
    }

    private void handleTeamMembership(Bundle data) {
        boolean isTeamMember = data.getBoolean("bundle_is_team_member", false);
        int unsyncedData = data.getInt("bundle_unsynced_data_count", 0);
        // Missing keys default to false and 0. For example, a team member with 3 unsynced items
        // goes to TeamLoginActivity, while one with 0 logs in directly.
        if (isTeamMember && unsyncedData > 0) {
            startActivityForResult(new Intent(getContext(), TeamLoginActivity.class), 31);
        } else {
            startExperimentalLogin();
        }
    }

    /**
     * Needs userAuthModel from an earlier start; it resends the same login and hashed password
     * with the token added.
     */
    void loginWithAuthyToken(String authyToken) {
        twoFactorHelper.setLoading(true);
        userAuthModel.setAuthyToken(authyToken);
        syncServiceHelper.startExperimentalLogin(userAuthModel);
    }

    private static boolean isNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    private static boolean isValidLogin(String str) {
        return !TextUtils.isEmpty(str) && EmailUtils.isValidEmail(str);
    }

    private static boolean isValidEmailFormat(String str) {
        return !TextUtils.isEmpty(str) && EmailUtils.isValidEmail(str);
    }

    public static LoginFragment newInstance() {
        Bundle bundle = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Both validators run before the && so both fields show their errors in one pass.
     */
    private boolean validateFields() {
        boolean isLoginValid =  loginValidator.validate(R.string.error_incorrect_format, s -> isValidLogin(s));

        boolean isPasswordValid = passwordValidator.validate(R.string.required_field, s -> isNotEmpty(s));

        return isLoginValid && isPasswordValid;
    }

    private void logoutAndExit() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SessionManager.getInstance().disconnectAllSessions();

        if (getActivity() != null) {
            // Result code 1 is handed to the calling activity before it finishes; sessions are
            // already disconnected.
            getActivity().setResult(1);
            getActivity().finish();
        }
    }

    public void startLogin() {
        // Built from the login read earlier and the current password text. generateKeysAndSync
        // deletes it from the Google store after a successful login.
        credential = new Credential.Builder(login)
                .setPassword(passwordEditText.getText().toString())
                .build();

        if (!progressDialog.isShowing()) {
            progressDialog.show(getContext());
        }
        startTeamMembershipCheck();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 31 is TeamLoginActivity. A result of -32 first runs password-change
            // handling, RESULT_OK logs in directly, and any other result stops loading and closes
            // the progress dialog.
            case 31:
                if (resultCode == -32) {
                    ChangePasswordHelper.handlePasswordChange(getContext());
                    startExperimentalLogin();
                } else if (resultCode == Activity.RESULT_OK) {
                    startExperimentalLogin();
                } else {
                    twoFactorHelper.setLoading(false);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                break;
        }
    }

    private void completeLogin(Bundle data) {
        twoFactorHelper.dismissDialog();
        // onLogoutRequested serves as the KeyStoredCallback; when invoked, it disconnects sessions
        // and finishes the activity.
        generateKeysAndSync(this::onLogoutRequested, data);
    }

    private void onLogoutRequested() {
        logoutAndExit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already connected the Google client and set up services, so only the
        // two-factor helper remains.
        twoFactorHelper = new TwoFactorManager(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen below Android O asks for saved
        // credentials again.
        requestCredentials();
    }
}
