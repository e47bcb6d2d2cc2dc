/*
 * Runs account creation for the login screens. A create-account tap starts an online check, after
 * which credentials are read, validated and sent to a username check, and a passing check builds a
 * User and asks the sync service helper for a regular or a trial registration. Service replies
 * arrive in handleServiceAction keyed by action name and request code, and either show an error,
 * finish the activity with a result, or go on to key generation and sync. The password field feeds
 * a ViewModel whose LiveData score drives the strength bar, while futureType from the arguments
 * picks the analytics feature name and the trial registration flag.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.arch.lifecycle.MutableLiveData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingSkus;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.AmplitudeSession;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.server.auditor.ssh.client.utils.EmailUtils;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;
import com.server.auditor.ssh.client.widget.PasswordStrengthBar;

import kotlin.Unit;

public class RegistrationFragment extends BaseAuthFragment {

    private CheckBox syncIdentitiesCheckBox;
    private PasswordStrengthStatusViewModel passwordStrengthViewModel;
    /**
     * Read by handleServiceAction and initValidators; onViewCreated replaces it with the
     * "future_type" argument, or with 109 when that key is absent.
     */
    private int futureType = 109;

    /**
     * The "future_type" key is written only for a non-null futureType: newInstance(true, null)
     * leaves the fragment on the 109 default, while newInstance(true, 117) makes initValidators
     * request a trial registration flagged as coming from the sync trial onboarding.
     */
    public static RegistrationFragment newInstance(boolean isTrial, Integer futureType) {
        Bundle args = new Bundle();
        RegistrationFragment fragment = new RegistrationFragment();
        args.putBoolean("is_trial", isTrial);
        if (futureType != null) {
            args.putInt("future_type", futureType);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void attemptLogin() {
        // Nothing is sent to the server here; the result of the online check goes to a callback
        // object built around this fragment.
        AsyncOnlineCheckerKt.asyncOnlineChecker(getActivity(), new RegistrationFragmentConnectionCheckedCallback(this));
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        syncIdentitiesCheckBox = view.findViewById(R.id.checkBoxSyncSshKeyPassword);
        // The sync-identities box and the forgot-password button are hidden on this screen, but
        // initServices still saves the box's checked state.
        syncIdentitiesCheckBox.setVisibility(View.GONE);
        view.findViewById(R.id.buttonForgotPassword).setVisibility(View.GONE);
        passwordEditText.setFloatingLabelText(getString(R.string.set_password_hint));
        setupPasswordStrengthBar(view);
        setupAlreadyHaveAccountButton(view);
        setupCreateAccountButton(view);
    }

    @Override
    protected void handleServiceAction(String action, int requestCode, Bundle resultData) {
        reconnectGoogleApi();

        switch (action) {
            case "action_check_username":
                // With requestCode 200, a false bundle_result shows the email-in-use error and the
                // existing-account dialog, while true goes on to initValidators.
                if (requestCode == 200) {
                    boolean result = resultData.getBoolean("bundle_result", false);
                    if (result) {
                        initValidators();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showLoginErrorResId(R.string.this_email_already_used);
                        // OK posts an ExistingAccountEvent carrying the typed email on the bus;
                        // the upper-cased Cancel uses the shared cancel listener.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
                        builder.setTitle(R.string.existing_account);
                        builder.setMessage(R.string.existing_account_dialog_text);
                        builder.setPositiveButton(getResources().getText(R.string.ok), (dialogInterface, which) -> onCheckUsernameClicked(dialogInterface, which));
                        builder.setNegativeButton(getResources().getText(R.string.cancel).toString()
                                .toUpperCase(), CancelDialogClickListener.INSTANCE);
                        final AlertDialog alertDialog = builder.create();
                        alertDialog.setOnShowListener(new DialogButtonColorsShowListener(this, alertDialog));
                        alertDialog.show();
                    }
                } else {
                    // Any other request code shows the reply's message, or the incorrect-format
                    // text when the reply has none.
                    String error = resultData.getString("bundle_result_message",
                            getString(R.string.error_incorrect_format));

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    showLoginError(error);
                }
                break;
            case "action_registration":
                if (requestCode == 201) {
                    // A successful registration removes the stored purchase token and subscription
                    // SKU that initValidators sent with the User, then startExperimentalLogin
                    // continues.
                    preferences.edit().remove("sa_pro_purchase_tooken").apply();
                    preferences.edit().remove("sa_pro_subscription_sku").apply();
                    startExperimentalLogin();
                } else {
                    showResultError(resultData);
                }
                break;
            case "action_registration_for_trial":
                if (requestCode == 201) {
                    // On trial success this reports analytics, returns the email and password with
                    // result code 2 on the activity's own intent, marks the trial as registered
                    // and finishes; SyncActivity reads those two extras when it receives code 2.
                    AnalyticsManager.getInstance().reportTrialRegistration(login,
                            AnalyticsManager.getInstance().getFeatureName(futureType));
                    Intent data = getActivity().getIntent();
                    data.putExtra(TrialLoginActivity.extraName, login);
                    data.putExtra(TrialLoginActivity.extraPassword, password);
                    getActivity().setResult(2, data);
                    AppSettings.getInstance().onTrialRegistered();

                    getActivity().finish();
                } else {
                    showResultError(resultData);
                }
                break;
            case "action_login":
                // Both 200 and 201 count as a successful login; any other code goes to
                // setEditorListener, which shows the wrong login or password error.
                if (requestCode == 200 || requestCode == 201) {
                    requestLoginAction(resultData);
                } else {
                    setEditorListener();
                }
                break;
            default:
                break;
        }
    }

    private void requestLoginAction(final Bundle resultData) {
        // finishWithSettings is passed in as a callback together with the reply bundle.
        generateKeysAndSync(this::finishWithSettings, resultData);
    }

    /**
     * Shared failure path for both registration actions: closes the progress dialog if it is open
     * and shows the reply's message, falling back to the incorrect-format text.
     */
    private void showResultError(Bundle resultData) {
        String error = resultData.getString("bundle_result_message",
                getString(R.string.error_incorrect_format));

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        showLoginError(error);
    }

    private void setupAlreadyHaveAccountButton(View view) {
        Button alreadyHaveAccount = view.findViewById(R.id.alreadyHaveAnAccount);

        ((View) view.findViewById(R.id.alreadyHaveAnAccountLayout)).setVisibility(View.VISIBLE);
        alreadyHaveAccount.setOnClickListener(this::onGoToLoginClick);
    }

    private void setupCreateAccountButton(View view) {
        Button createAccount = view.findViewById(R.id.login_button);

        createAccount.setText(com.server.auditor.ssh.client.R.string.create_account);
        createAccount.setOnClickListener(new RegistrationFragmentCreateAccountClickListener(this));
    }

    private void setupPasswordStrengthBar(View view) {
        PasswordStrengthBar bar = view.findViewById(R.id.password_strength_bar);
        bar.setVisibility(View.VISIBLE);

        // The observer is bound to this fragment's lifecycle, so LiveData stops delivering scores
        // once the fragment is destroyed.
        passwordStrengthViewModel.getStrength().observe(this, new PasswordStrengthObserver(bar));

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String password = s.toString();
                // Every edit pushes the full current text to the ViewModel, which recomputes the
                // score from scratch.
                passwordStrengthViewModel.updatePassword(password);
            }
        });

    }

    /**
     * A null strength is skipped, so the bar keeps showing its last score.
     */
    static void updatePasswordStrength(PasswordStrengthBar bar, Integer strength) {
        if (strength != null) {
            bar.setStrength(strength);
        }
    }

    void onCreateAccountClick(View view) {
        attemptLogin();
    }

    /**
     * openLoginActivity is posted to the main-thread Handler, so it runs after this click handler
     * has already called finish(); FLAG_ACTIVITY_FORWARD_RESULT then passes LoginActivity's result
     * on to this activity's caller.
     */
    private void onGoToLoginClick(View view) {
        new Handler().post(RegistrationFragment.this::openLoginActivity);
        getActivity().finish();
    }

    private void onCheckUsernameClicked(DialogInterface dialog, int which) {
        BusProvider.getInstance().post(new ExistingAccountEvent(loginEditText.getText().toString()));
    }

    /**
     * With no connection only a toast is shown; otherwise the credentials are read, the progress
     * dialog is shown unless it is already up, and initServices validates them and sends the
     * request.
     */
    Unit onConnectionChecked(Boolean isConnected) {
        if (!isConnected) {
            showToast(com.server.auditor.ssh.client.R.string.toast_internet_available);
        } else {
            readCredentials();
            if (!progressDialog.isShowing()) {
                progressDialog.show(getContext());
            }
            initServices();
        }

        return null;
    }

    /**
     * The email format is checked first and the empty password second; each failure closes the
     * progress dialog opened in onConnectionChecked and stops before any request. For example, a
     * well-formed email with an empty password marks only the password field.
     */
    private void initServices() {
        if (!EmailUtils.isValidEmail(login)) {
            progressDialog.dismiss();
            showLoginErrorResId(R.string.error_incorrect_format);
        } else if (TextUtils.isEmpty(password)) {
            progressDialog.dismiss();
            passwordEditText.setError(getString(R.string.error_empty_password));
        } else {
            // The checkbox state is stored under the sync-identities settings key before the
            // username check is requested.
            preferences.edit().putBoolean(getString(R.string.settings_key_sync_identities),
                    syncIdentitiesCheckBox.isChecked()).apply();

            AppComponent.getInstance().getSyncServiceHelper().checkUserName(login);
        }
    }

    private void initValidators() {
        // When nothing was saved, the purchase data defaults to an empty token and the annual SKU.
        String purchaseToken = preferences.getString("sa_pro_purchase_tooken", "");
        String subscriptionSku = preferences.getString("sa_pro_subscription_sku", BillingSkus.annualSku);
        User user;
        String packageNameFromActivity = getActivity().getPackageName();

        // A session object is sent only when both the session ID and the device ID are known; if
        // either is null, the User gets a null session.
        AmplitudeSession session = AnalyticsManager.getInstance().getSessionId() == null
                || AnalyticsManager.getInstance().getDeviceId() == null
                ? null
                : new AmplitudeSession(
                AnalyticsManager.getInstance().getSessionId(),
                AnalyticsManager.getInstance().getDeviceId(),
                null);

        user = new User(login,
                encryptedPassword,
                encryptedPassword,
                session,
                getStoreName(),
                purchaseToken,
                subscriptionSku,
                "",
                packageNameFromActivity);

        // Missing arguments count as a non-trial registration.
        boolean navigateFromTrial = getArguments() != null
                && getArguments().getBoolean("is_trial", false);

        if (navigateFromTrial) {
            // 117 is the future type SyncActivity passes for its trial registration
            boolean isFromSyncTrialOnboarding = futureType == 117;
            AppComponent.getInstance().getSyncServiceHelper().registrationForTrial(user, isFromSyncTrialOnboarding);
        } else {
            AppComponent.getInstance().getSyncServiceHelper().registration(user);
        }
    }

    /**
     * Failure handler for the login action: clears the progress dialog, shows the wrong login or
     * password error and marks the password field, with its underline shown.
     */
    private void setEditorListener() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        showLoginErrorResId(R.string.error_wrong_login_password);
        passwordEditText.setHideUnderline(false);
        passwordEditText.setError(getString(R.string.error_wrong_login_password));
    }

    /**
     * Cancels rather than dismisses, so any cancel listener on the dialog is also notified.
     */
    static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Needs the dialog's buttons to exist, which AlertDialog only guarantees once the dialog has
     * been created and shown.
     */
    void setDialogButtonColors(AlertDialog alertDialog, DialogInterface dialogInterface) {
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.accent));
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(getResources().getColor(R.color.black_alpha_54));
    }

    /**
     * The progress dialog is always closed, but settings are pushed and the activity finishes with
     * result code 1 only while the fragment is visible; SyncActivity finishes itself when it
     * receives code 1.
     */
    void finishWithSettings() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (isVisible()) {
            SASettings settings = new SASettings(getActivity());
            syncServiceHelper.putSettingsFirstly(settings);
            getActivity().setResult(1, getActivity().getIntent());
            getActivity().finish();
        }
    }

    private void openLoginActivity() {
        // Starts LoginActivity with the login action and with the is_need_update_subscription
        // extra set to true.
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.setAction("sa_action_login");
        intent.putExtra("is_need_update_subscription", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel is scoped to this fragment and so outlives configuration changes; it must
        // exist before setupPasswordStrengthBar observes it.
        passwordStrengthViewModel = ViewModelProviders.of(this).get(PasswordStrengthStatusViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // Without arguments, futureType keeps its current value.
            futureType = args.getInt("future_type", 109);
        }
    }

    /**
     * Holds the latest password text and exposes a strength score derived from it through
     * switchMap, so observers follow the score for the newest password only.
     */
    public static class PasswordStrengthStatusViewModel
            extends ViewModel {

        private MutableLiveData<String> password = new MutableLiveData<>();
        private LiveData<Integer> strength;

        public PasswordStrengthStatusViewModel() {
            super();

            // switchMap maps each password through PasswordStrengthMapper and forwards only the
            // LiveData returned for the latest value; the empty seed gives it a first value to map
            // as soon as strength is observed.
            this.strength = Transformations.switchMap(password, PasswordStrengthMapper.INSTANCE);
            this.password.setValue("");
        }

        /**
         * Zxcvbn scores range from 0 to 4; postValue is used because, unlike setValue, it may be
         * called off the main thread.
         */
        static void measureStrength(String s, MutableLiveData<Integer> strength) {
            Zxcvbn passwordStrengthChecker = new Zxcvbn();

            Strength measurement = passwordStrengthChecker.measure(s);
            strength.postValue(measurement.getScore());
        }

        // Strength is measured on a background thread and posted back when ready
        static LiveData<Integer> computeStrength(String s) {
            // A fresh LiveData is returned at once with no value and receives the score when the
            // thread finishes; each call starts a new thread.
            MutableLiveData<Integer> strength = new MutableLiveData<>();

            Thread calculateStrengthThread = new Thread(new PasswordStrengthMeasureTask(s, strength));

            calculateStrengthThread.start();

            return strength;
        }

        /**
         * Uses setValue, so it must be called on the main thread, as it is from the text watcher.
         */
        public void updatePassword(String newPassword) {
            this.password.setValue(newPassword);
        }

        public LiveData<Integer> getStrength() {
            return strength;
        }
    }
}
