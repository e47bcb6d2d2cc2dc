/*
 * Runs the account screen of the user profile. It shows the username and whether the email is
 * verified, the last sync time, and the subscription or team plan with a time-left bar, plus
 * buttons for reload, sync, cloud import, password change and logout. Views are bound once in
 * onCreateView, and LiveData observers call refreshSubscriptionUi whenever subscription, trial,
 * team or username state changes. Server requests go through SyncServiceHelper, and their results
 * arrive in onServiceCallback only while the fragment is registered, which is from onResume to
 * onPause. A username change runs as a chain of dialogs and server callbacks, with newUsername
 * kept across the steps.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.billing.BillingStateViewModel;
import com.server.auditor.ssh.client.billing.SubscriptionBillingManager;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.layout.HostBaseFragment;
import com.server.auditor.ssh.client.fragments.layout.LayoutUtils;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorManager;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.UserProfile2faLayout;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.navigation.TeamSubscriptionExpiredActivity;
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.ChangeUserNameErrorModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.ConfirmDialogHelper;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.EmailUtils;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsDialogBuilder;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import kotlin.Unit;

import java.text.ParseException;
import java.util.Date;

/**
 * ItemTyped is met by getItemType and SyncCallbackResultReceiver by onServiceCallback. Most view
 * fields stay null until onCreateView has bound them, so the refresh methods must not run before
 * then.
 */
public class UserInfoFragment extends HostBaseFragment implements ItemTyped, SyncCallbackResultReceiver {

    /**
     * Comes from the activity-scoped ViewModelProvider, so it is the same instance for every
     * fragment of that activity; it supplies the billing manager LiveData.
     */
    private UserProfileActivity.UserProfileViewModel profileViewModel;
    private View rootView;
    /**
     * Kept from onCreateView so that onServiceCallback can show the password dialog again after a
     * failed password check.
     */
    private LayoutInflater layoutInflater;
    /**
     * Created anew in onPasswordEntered and onLogoutConfirmed. onPause and the username callbacks
     * dismiss whichever instance was created last.
     */
    private ProgressDialogHelper progressDialog;

    private TwoFactorManager user2faHelper;
    private UserProfile2faLayout user2faLayout;
    /**
     * Set only in onUsernameDialogConfirmed. It is read later by the password-check callback, the
     * two-factor retry and onUsernameChanged, so it must survive the round trips to the server.
     */
    private String newUsername;

    private TextView syncTimeTextView;
    private TextView reloadButton;
    private TextView premiumTitle;
    private TextView saveTitle;
    private TextView todayTextView;
    private ProgressBar progressBar;
    private ConstraintLayout buySubscriptionLayout;
    private LinearLayout monthlySubscriptionButton;
    private LinearLayout yearlySubscriptionButton;
    private TextView monthlyPriceTextView;
    private TextView yearlyPriceTextView;
    private View restoreSubscriptionView;
    private TextView linkToAccount;
    private TextView managerOfTeamInfo;
    private TextView teamManageLink;
    private ConstraintLayout managerUserLayout;
    private TextView renewalInfoTitle;

    /**
     * The %s placeholder is filled with the current username in openAccountPage.
     */
    private final String accountUrl = "https://account.vendor.example/?email=%s";
    /**
     * Read once when the fragment is built. It is the same store that AppComponent hands out
     * elsewhere in this class.
     */
    private SharedPreferences preferences = AppComponent.getInstance().getPreferences();
    /**
     * Set to the result of canShowExpiredScreen, so the expired screen is tried again on each
     * refresh until that call reports true. After that it is not started again by this fragment
     * instance.
     */
    private boolean expiredActivityShown = false;

    /**
     * Fallback period for unknown SKUs. applySubscriptionPlan compares against the same literal to
     * choose a status check instead of a purchase.
     */
    private static final String defaultPlan = "old";

    public UserInfoFragment() {

    }

    private static void enableView(View view) {
        view.setEnabled(true);
    }

    private static boolean isValidUsername(String username) {
        return !TextUtils.isEmpty(username)
                && EmailUtils.isValidEmail(username);
    }

    /**
     * Maps a store SKU string to a billing period. The two annual SKUs give "yearly", the one
     * monthly SKU gives "monthly", and anything else gives defaultPlan. For example,
     * "monthly_v4_6.99" becomes "monthly", which applySubscriptionPlan passes to purchase.
     */
    private String periodFromSku(String sku) {
        switch (sku) {
            case "termius_annual_59.88":
            case "annual_v4_59.88":
                return "yearly";
            case "monthly_v4_6.99":
                return "monthly";
            default:
                return defaultPlan;
        }
    }

    /**
     * The returned value is a string resource id; it is this fragment's item type.
     */
    @Override
    public int getItemType() {
        return R.string.user_info_title;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 457 is the request code that openDigitalOceanServers and openAwsServers use for the
        // cloud servers screen. Only a RESULT_OK return carries a "message" extra to show.
        if (requestCode == 457) {
            if (resultCode == Activity.RESULT_OK) {
                String message = data.getStringExtra("message");
                // The result can arrive when there is no view; in that case the message is dropped
                // instead of crashing Snackbar.make.
                if (getView() != null) {
                    Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both view models are scoped to the activity, not to this fragment, so their state
        // outlives a recreated fragment view.
        profileViewModel = ViewModelProviders.of(getActivity()).get(UserProfileActivity.UserProfileViewModel.class);
        BillingStateViewModel billingManager = ViewModelProviders.of(getActivity()).get(BillingStateViewModel.class);

        // Copies the persisted sync flag into the LiveData before any observer sees it, so the
        // sync row starts out matching the stored state.
        loadSyncState();
        // The observers are tied to this fragment's lifecycle. LiveData delivers values only when
        // the owner is at least STARTED, which is after onCreateView has bound the views these
        // handlers touch.
        profileViewModel.getBillingManager().observe(this, this::onSubscriptionChanged);
        // The billing state only triggers a refresh when it is true; see onTeamInfoChanged.
        billingManager.getState().observe(this, this::onTeamInfoChanged);
        AppSettings.getInstance().getSubscriptionState().observe(this, this::onUserSubscriptionChanged);
        AppSettings.getInstance().getTeamInfo().observe(this, this::onTrialStatusChanged);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Forces the container to fill its parent in both directions before inflating. The layout
        // is inflated without attaching, because wrapContent places it inside the scrolling
        // background layout that is returned.
        ViewGroup.LayoutParams parentLayoutParams = container.getLayoutParams();
        parentLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        parentLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(parentLayoutParams);
        rootView = inflater.inflate(R.layout.user_info_fragment, container, false);

        layoutInflater = inflater;
        // All bind calls must run before any observer fires, because refreshSubscriptionUi and
        // updateSyncStatus use the fields they set.
        setupAccountSection(inflater, rootView);
        bindPremiumViews(rootView);
        bindReloadButton(rootView);
        bindSyncTimeView(rootView);
        bindSyncLayout(rootView);
        bindImportAwsButton(rootView);
        bindImportDigitalOceanButton(rootView);
        bindSubscriptionViews(rootView);
        bindChangePasswordButton(rootView);
        bindLogoutButton(rootView);
        bindUser2faLayout(rootView);

        LayoutUtils.playFadeInAnimation(rootView);
        // Created here rather than in onCreate. onServiceCallback uses it for two-factor prompts
        // during a username change.
        user2faHelper = new TwoFactorManager(getActivity());

        // Registered here with the fragment as owner. Each username state change reruns the
        // subscription refresh; the password value itself is not used.
        AppSettings.getInstance().getUsernameState().observe(this, this::onPasswordVerified);
        return wrapContent(rootView, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A progress dialog left open across a pause would outlive the callbacks that dismiss it,
        // because the listener is removed on the next line.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AppComponent.getInstance().getSyncServiceHelper().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppComponent.getInstance().getSyncServiceHelper().addListener(this);
        // Asks for the trial, subscription and team info again on each resume; fetchAccountInfo
        // only does this when the checker passes true.
        ConfirmDialogHelper.asyncOnlineChecker(getActivity(), UserInfoFragment::fetchAccountInfo);
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // An empty default lets a bundle without an action fall through every branch.
        final String bundleAction = resultData.getString("bundle_action", "");
        if (bundleAction.equals("action_get_user_profile")) {
            refreshUserProfile();
            // After the profile has loaded, the trial, subscription and team info are fetched
            // again. Their replies update the AppSettings LiveData that refreshSubscriptionUi
            // observes.
            AppComponent.getInstance().getSyncServiceHelper().getTrialStatus();
            AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
            AppComponent.getInstance().getSyncServiceHelper().getUserTeamInfo();
        }
        if (bundleAction.equals("action_change_username")) {
            // Any change-username reply ends the loading state of the two-factor prompt and the
            // progress dialog first, whatever the outcome.
            user2faHelper.setLoading(false);
            progressDialog.dismiss();
            boolean isSuccessful = resultData.getBoolean("is_successful");
            if (!isSuccessful) {
                String errorResultBody = resultData.getString("bundle_error_body", "");
                Gson gson = new Gson();
                // The error body is parsed with Gson. An empty body yields null, so each branch
                // below checks for null before use.
                ChangeUserNameErrorModel changeUsernameModel = gson.fromJson(errorResultBody, ChangeUserNameErrorModel.class);
                // For result code 487 the parsed model decides between two cases. If a code is
                // required, code entry starts and the request is sent again with the code; if a
                // code was rejected, its error is shown in the open prompt.
                if (resultCode == 487) {
                    if (changeUsernameModel != null) {
                        if (changeUsernameModel.isAuthiCodeRequired()) {
                            user2faHelper.startCodeEntry(new TwoFactorManager.AuthyCodeListener() {
                                @Override
                                public void onAuthyCode(String code) {
                                    // Resends the stored newUsername together with the entered
                                    // code. The reply comes back through this same branch, which
                                    // can lead to another prompt if the code is wrong again.
                                    user2faHelper.setLoading(true);
                                    ChangeUsernameModel model = new ChangeUsernameModel(newUsername, code);
                                    sendChangeUsername(model);
                                }
                            });
                        } else if (changeUsernameModel.isAuthyCode()) {
                            user2faHelper.setPromptError(changeUsernameModel.getAuthyError());
                        }
                    }
                } else if (changeUsernameModel != null) {
                    Toast.makeText(getActivity(), changeUsernameModel.getUsernameErrorMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                // On success the two-factor dialog is closed, which is harmless if none was
                // opened, and the new name is saved and shown.
                user2faHelper.dismissDialog();
                onUsernameChanged(true);
            }
        } else if (bundleAction.equals("action_check_password")) {
            // Second step of the chain. A 200 reply to the password check sends the change without
            // a code; any other code closes the progress dialog and asks for the password again
            // with the error text.
            if (resultCode == 200) {
                sendChangeUsername(new ChangeUsernameModel(newUsername));
            } else {
                progressDialog.dismiss();
                showPasswordDialog(layoutInflater, false);
            }
        }
    }

    /**
     * Static so that it can be passed as a method reference. It returns null as its Unit result;
     * when shouldRefresh is true it issues the same three info requests as the profile callback.
     */
    private static Unit fetchAccountInfo(Boolean shouldRefresh) {
        if (shouldRefresh) {
            AppComponent.getInstance().getSyncServiceHelper().getTrialStatus();
            AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
            AppComponent.getInstance().getSyncServiceHelper().getUserTeamInfo();
        }
        return null;
    }

    /**
     * Uses its own local preferences lookup; the value defaults to false when the key has never
     * been written.
     */
    private void loadSyncState() {
        SharedPreferences preferences = AppComponent.getInstance().getPreferences();
        boolean isSync = preferences.getBoolean("sync_in_progress", false);
        AppSettings.getInstance().getSyncInProgress().setValue(isSync);
    }

    private void onPasswordVerified(String password) {
        refreshSubscriptionUi();
    }

    /**
     * Builds the time-left text for both the plain and team views; the trial flag picks "expiry"
     * or "renewal" wording. When days are zero or more, the text is set in order: hours first,
     * then one hour if hours equals 1, then days if remainingDays is above 1. For example, 3 days
     * gives the days text; 0 days with 5 remaining hours gives the hours text.
     */
    private void updateTrialProgress(long remainingDays, Boolean trialAppSettings, Boolean teamAppSettings) {
        String trialEndTime;
        if (remainingDays >= 0) {
            // One is added, so hours equals 1 only when getRemainingHours returns 0. The strings
            // below still show the unadjusted count.
            long hours = DateUtils2.getRemainingHours() + 1;
            if (AppSettings.getInstance().isTrialSubscription()) {
                trialEndTime = getString(R.string.hours_before_expiry, DateUtils2.getRemainingHours());
            } else {
                trialEndTime = getString(R.string.hours_before_renewal, DateUtils2.getRemainingHours());
            }
            if (hours == 1) {
                if (AppSettings.getInstance().isTrialSubscription()) {
                    trialEndTime = getString(R.string.one_hour_before_expiry);
                } else {
                    trialEndTime = getString(R.string.one_hour_before_renewal);
                }
            }
            if (remainingDays > 1) {
                if (AppSettings.getInstance().isTrialSubscription()) {
                    trialEndTime = String.format(getString(R.string.days_before_expiry), remainingDays);
                } else {
                    trialEndTime = String.format(getString(R.string.days_before_renewal), remainingDays);
                }
            }
            // If either flag is still unknown, the bar shows as indeterminate and the today label
            // is hidden. Progress and text are still set below.
            if (trialAppSettings == null || teamAppSettings == null) {
                progressBar.setIndeterminate(true);
                todayTextView.setVisibility(View.GONE);
            }
            progressBar.setMax(100);
            // Progress is a percentage of 100; see calculateTrialProgress for how it is derived.
            progressBar.setProgress(calculateTrialProgress());
            // Only trial plans change colour by urgency. A paid plan keeps whatever tint the bar
            // already has.
            if (AppSettings.getInstance().isTrialSubscription()) {
                updateProgressColor(remainingDays);
            }
            todayTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            todayTextView.setText(trialEndTime);
            renewalInfoTitle.setText(trialEndTime);
        } else if (trialAppSettings != null && teamAppSettings != null) {
            todayTextView.setTextColor(Color.RED);
            todayTextView.setText(R.string.expired);
            renewalInfoTitle.setText(R.string.expired);
            progressBar.setIndeterminate(false);
            showBuySubscriptionOptions();
            FragmentActivity activity = getActivity();
            if (activity != null && !expiredActivityShown) {
                expiredActivityShown = TeamSubscriptionExpiredActivity.canShowExpiredScreen(activity);
            }
        } else {
            todayTextView.setVisibility(View.GONE);
        }
    }

    private void updateProgressColor(long daysLeft) {
        int redColor = ContextCompat.getColor(progressBar.getContext(), R.color.termius_red_accent);
        int accentColor = ContextCompat.getColor(progressBar.getContext(), R.color.accent);
        // Fewer than 4 days left, so 0 to 3, turns the bar red; 4 or more uses the accent colour.
        if (daysLeft < 4) {
            // Progress tint lists need Lollipop or later; older versions tint the progress
            // drawable with a SRC_IN colour filter instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.setProgressTintList(ColorStateList.valueOf(redColor));
            } else {
                progressBar.getProgressDrawable().setColorFilter(redColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.setProgressTintList(ColorStateList.valueOf(accentColor));
            } else {
                progressBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateSyncStatus(Boolean inProgress) {
        final String syncString = preferences.getString("last_sync_datetime", "");
        // The reload button starts disabled and is enabled again only when no sync is running and
        // a last sync time exists. A null flag counts as not in progress.
        setReloadEnabled(false);
        if (inProgress != null && inProgress) {
            syncTimeTextView.setText(R.string.sync_in_prog);
        } else if (TextUtils.isEmpty(syncString)) {
            syncTimeTextView.setText(R.string.no_sync);
        } else {
            // The stored time string is reformatted by DateUtils2 before it goes into the
            // last-sync text.
            syncTimeTextView.setText(String.format(getString(R.string.last_sync), DateUtils2.formatDate(syncString)));
            setReloadEnabled(true);
        }
    }

    /**
     * The enabled state and text colour are changed together, so a disabled reload button also
     * looks disabled.
     */
    private void setReloadEnabled(boolean enabled) {
        reloadButton.setEnabled(enabled);
        if (enabled) {
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        } else {
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), R.color.flat_disabled_text));
        }
    }

    private void showChangeUsernameDialog(final LayoutInflater inflater) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // The dialog layout is inflated with a null parent because AlertDialog attaches it through
        // setView.
        final LinearLayout dialogContentView = (LinearLayout) inflater.inflate(R.layout.edit_text_dialog, null);

        final MaterialEditText etTitle = (MaterialEditText) dialogContentView.findViewById(R.id.editTextDialog);
        TextView tvDescription = (TextView) dialogContentView.findViewById(R.id.description);
        tvDescription.setText(R.string.change_username_messsage);
        tvDescription.setVisibility(View.VISIBLE);
        // Pre-fills and selects the current username, when one exists, so that typing replaces it.
        if (AppSettings.getInstance().getUser() != null) {
            etTitle.setText(AppSettings.getInstance().getUser().getUsername());
            etTitle.requestFocus();
            etTitle.selectAll();
        }
        etTitle.setHint(R.string.change_user_dialog_text_hint);
        final FieldValidator validator = new FieldValidator(etTitle);
        // The buttons get null listeners so the default auto-dismiss is not used. The positive
        // listener set after show() keeps the dialog open until validation passes.
        final AlertDialog b = dialogBuilder.setTitle(R.string.change_user_dialog_title)
                .setView(dialogContentView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        if (b.getWindow() != null) {
            // Asks for the soft keyboard to be shown as the dialog opens.
            b.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        b.show();

        // getButton returns the button only after show(), which is why this listener is attached
        // last.
        b.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onUsernameDialogConfirmed(validator, etTitle, inflater, b, v));
    }

    private void setupAccountSection(LayoutInflater inflater, View v) {
        final View verifyEmailLayout = v.findViewById(R.id.verifyEmailLayout);
        final TextView verifyEmail = (TextView) v.findViewById(R.id.verifyEmail);
        // A verified email disables the row so it cannot be clicked; an unverified one leaves it
        // enabled to request a new email.
        if (AppSettings.getInstance().isEmailVerified()) {
            verifyEmail.setText(R.string.verified);
            verifyEmailLayout.setEnabled(false);
        } else {
            verifyEmail.setText(R.string.not_verified);
            verifyEmailLayout.setEnabled(true);
        }
        // This runs again after a username change or a profile refresh, and each time replaces the
        // listeners instead of adding more.
        verifyEmailLayout.setOnClickListener(v1 -> onVerifyEmailClicked(v1));
        if (AppSettings.getInstance().getUser() != null) {
            ((TextView) v.findViewById(R.id.user_name)).setText(AppSettings.getInstance().getUser().getUsername());
        }

        TextView changeUsername = (TextView) v.findViewById(R.id.buttonChangeUsername);
        changeUsername.setOnClickListener(v12 -> onChangeUsernameClicked(inflater, v12));
    }

    /**
     * Shared by the first password request and the retry after a failed check. isFirstTime only
     * changes the description text and colour, and the field always starts empty.
     */
    private void showPasswordDialog(final LayoutInflater inflater, boolean isFirstTime) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        final LinearLayout dialogContentView = (LinearLayout) inflater.inflate(R.layout.edit_text_dialog, null);

        final MaterialEditText etTitle = (MaterialEditText) dialogContentView.findViewById(R.id.editTextDialog);
        // Password input type, so the entered text is masked.
        etTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etTitle.setText("");
        TextView tvDescription = (TextView) dialogContentView.findViewById(R.id.description);
        if (isFirstTime) {
            tvDescription.setText("Enter your password");
        } else {
            tvDescription.setTextColor(Color.RED);
            tvDescription.setText("Incorrect password.Try again");
        }
        tvDescription.setVisibility(View.VISIBLE);
        final AlertDialog b = dialogBuilder.setTitle("Password request")
                .setView(dialogContentView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        if (b.getWindow() != null) {
            b.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        b.show();

        // As in the username dialog, the positive listener is set after show() so it replaces the
        // default dismiss.
        b.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onPasswordEntered(etTitle, b, v));
    }

    private void onSubscriptionChanged(SubscriptionBillingManager manager) {
        refreshSubscriptionUi();
    }

    private void onUserSubscriptionChanged(Boolean state) {
        refreshSubscriptionUi();
    }

    private void onTrialStatusChanged(Boolean teamInfo) {
        refreshSubscriptionUi();
    }

    /**
     * Only a true value triggers a refresh; false and null are ignored, unlike the other three
     * handlers, which refresh on every change.
     */
    private void onTeamInfoChanged(Boolean teamInfo) {
        if (teamInfo != null && teamInfo) {
            refreshSubscriptionUi();
        }
    }

    private boolean validateUsername(FieldValidator validator) {
        // A valid username must be non-empty and pass EmailUtils.isValidEmail. Otherwise the field
        // shows the incorrect-format error and false is returned.
        return validator.validate(R.string.error_incorrect_format, UserInfoFragment::isValidUsername);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Passing true also reloads identity data; only onReloadConfirmed can pass true.
     */
    private void reloadAccountData(boolean reloadIdentity) {
        AppComponent.getInstance().getSyncServiceHelper().reloadAllData(reloadIdentity);
    }

    private void onOnboarding105Clicked(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    /**
     * Logged-in users go straight to the DigitalOcean servers list; anyone else is sent to
     * onboarding.
     */
    private void onCloudButtonClicked(View v) {
        if (AppSettings.getInstance().isLoggedIn()) {
            openDigitalOceanServers();
        } else {
            OnboardingActivity.start(getActivity(), 114);
        }
    }

    private void onOnboarding108Clicked(View v) {
        OnboardingActivity.start(getActivity(), 108);
    }

    /**
     * Purchases only when the manager exists, isSubscribed returns true, there is no token yet,
     * and a monthly price text is known. Otherwise the tap does nothing. The manager is the one
     * captured when showBuySubscriptionOptions ran.
     */
    private static void onMonthlyClicked(SubscriptionBillingManager manager, View v) {
        if (manager != null && manager.isSubscribed() && TextUtils.isEmpty(manager.getToken()) && !TextUtils.isEmpty(manager.getPriceText("monthly"))) {
            manager.purchase("monthly");
        }
    }

    /**
     * Same checks as onMonthlyClicked, for the yearly period.
     */
    private static void onYearlyClicked(SubscriptionBillingManager manager, View v) {
        if (manager != null && manager.isSubscribed() && TextUtils.isEmpty(manager.getToken()) && !TextUtils.isEmpty(manager.getPriceText("yearly"))) {
            manager.purchase("yearly");
        }
    }

    private void openAccountPage() {
        Intent accountIntent = new Intent(Intent.ACTION_VIEW);
        // Assumes a user is stored; the username is put into the URL and opened with ACTION_VIEW.
        String username = AppSettings.getInstance().getUser().getUsername();
        accountIntent.setData(Uri.parse(String.format(accountUrl, username)));
        startActivity(accountIntent);
    }

    private void startSyncIfNeeded() {
        final LiveData<Boolean> syncState = AppSettings.getInstance().getSyncInProgress();
        // A null state is treated like a running sync, so nothing starts until the flag is known.
        // onReloadClicked treats null the other way.
        if (syncState.getValue() == null || syncState.getValue()) {
            return;
        }
        if (AppSettings.getInstance().isLoggedIn()) {
            AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        } else {
            OnboardingActivity.start(getActivity(), 105);
        }
    }

    private void openDigitalOceanServers() {
        Intent cloudIntent = new Intent(getContext(), CloudServersActivity.class);
        cloudIntent.setAction("action_do");
        // Both cloud screens use request code 457, so onActivityResult handles their results the
        // same way.
        startActivityForResult(cloudIntent, 457);
    }

    private void openAwsServers() {
        Intent cloudIntent = new Intent(getContext(), CloudServersActivity.class);
        cloudIntent.setAction("action_aws");
        startActivityForResult(cloudIntent, 457);
    }

    private void bindPremiumViews(View rootView) {
        premiumTitle = (TextView) rootView.findViewById(R.id.premium_title);
        saveTitle = (TextView) rootView.findViewById(R.id.save_title);
    }

    private void bindImportAwsButton(View rootView) {
        TextView importAws = (TextView) rootView.findViewById(R.id.importAWSLinLay);
        // The dark colour marks the normal, active state. bindSyncAndImportViews switches the same
        // views to the hint colour.
        importAws.setTextColor(getResources().getColor(R.color.black_alpha_100));
        importAws.setOnClickListener(v -> onCloudAwsClicked(v));
    }

    /**
     * Three cases. Logged-out users go to onboarding. If identities are not synced, a confirm
     * dialog with a checkbox is shown first. Otherwise a reload starts without identities.
     */
    private void checkIdentityAndReload() {
        if (!AppSettings.getInstance().isLoggedIn()) {
            OnboardingActivity.start(getActivity(), 105);
        } else if (!SyncServiceHelper.isIdentitySynced()) {
            View dialogView = View.inflate(getContext(), R.layout.reload_dialog_layout, null);
            final CheckBox cbConfirmReload = (CheckBox) dialogView.findViewById(R.id.checkbox);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final ConnectionsDialogBuilder dialogBuilder = new ConnectionsDialogBuilder(builder);
            // One listener serves both buttons; onReloadConfirmed acts only on the positive one.
            final DialogInterface.OnClickListener onClickListener = (dialog, which) -> onReloadConfirmed(cbConfirmReload, dialog, which);
            dialogBuilder.setView(dialogView)
                    .setPositiveButton(R.string.ok, onClickListener)
                    .setNegativeButton(R.string.cancel, onClickListener)
                    .create().show();
        } else {
            reloadAccountData(false);
        }
    }

    private void onReloadConfirmed(CheckBox cbConfirmReload, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // With the box checked, the local setting is turned on, the settings are pushed
            // through the sync helper and the identity table is marked as failed before the
            // reload. The reload then runs with identities included.
            final boolean reloadIdentity = cbConfirmReload.isChecked();
            if (reloadIdentity) {
                preferences.edit().putBoolean("use_sync_keys_and_passwords", true).apply();
                SASettings saSettings = new SASettings(getContext());
                AppComponent.getInstance().getSyncServiceHelper().putSettings(saSettings);
                AppComponent.getInstance().getIdentityDBAdapter().markTableAsUpdateFailed();
            }
            reloadAccountData(cbConfirmReload.isChecked());
        }
        dialog.cancel();
        dialog.dismiss();
    }

    private void showBuySubscriptionOptions() {
        // Reads the current billing manager value; null hides the buy section entirely.
        SubscriptionBillingManager billingManager = profileViewModel.getBillingManager().getValue();

        if (billingManager != null) {
            String priceMonthly;
            String priceYearly;

            // Both prices and the savings text are filled only when a yearly price text exists;
            // otherwise the section shows whatever text it had before.
            if (!TextUtils.isEmpty(billingManager.getPriceText("yearly"))) {
                priceYearly = billingManager.getPriceText("yearly");
                yearlyPriceTextView.setText(priceYearly);
                priceMonthly = billingManager.getPriceText("monthly");
                monthlyPriceTextView.setText(priceMonthly);
                saveTitle.setText(billingManager.calculateSavings(priceMonthly, priceYearly));
            }
            buySubscriptionLayout.setVisibility(View.VISIBLE);
        } else {
            buySubscriptionLayout.setVisibility(View.GONE);
        }

        // The listeners capture the manager as it is now, possibly null, and the click handlers
        // check for null themselves.
        monthlySubscriptionButton.setOnClickListener(v -> onMonthlyClicked(billingManager, v));
        yearlySubscriptionButton.setOnClickListener(v -> onYearlyClicked(billingManager, v));
    }

    /**
     * Besides hiding the buy section, this restores the normal sync, reload and import handlers
     * and colours that bindSyncAndImportViews may have replaced.
     */
    private void hideBuySubscription() {
        buySubscriptionLayout.setVisibility(View.GONE);
        bindAllViews();
    }

    /**
     * Used when a paid plan has ended. Sync, reload and both imports are greyed out and each opens
     * onboarding instead of doing its work. Every child of the sync row must be a TextView for the
     * cast to work.
     */
    private void bindSyncAndImportViews() {
        LinearLayout syncView = (LinearLayout) rootView.findViewById(R.id.syncLinLay);
        for (int i = 0; i < syncView.getChildCount(); i++) {
            TextView tv = (TextView) syncView.getChildAt(i);
            tv.setTextColor(getResources().getColor(R.color.hint_color));
        }
        syncView.setOnClickListener(v -> onReloadOnboardingClicked(v));

        // The local reloadButton shadows the field; both refer to the same view.
        TextView reloadButton = (TextView) rootView.findViewById(R.id.reloadButton);
        reloadButton.setEnabled(true);
        reloadButton.setTextColor(getResources().getColor(R.color.hint_color));
        reloadButton.setOnClickListener(v -> onOnboarding105Clicked(v));

        TextView importAws = (TextView) rootView.findViewById(R.id.importAWSLinLay);
        importAws.setTextColor(getResources().getColor(R.color.hint_color));
        importAws.setOnClickListener(v -> onOnboardingAwsClicked(v));

        TextView importDigitalOcean = (TextView) rootView.findViewById(R.id.importDigitalOceanLinLay);
        importDigitalOcean.setTextColor(getResources().getColor(R.color.hint_color));
        importDigitalOcean.setOnClickListener(v -> onOnboarding108Clicked(v));
    }

    private void onReloadOnboardingClicked(View v) {
        OnboardingActivity.start(getActivity(), 105);
    }

    private void onOnboardingAwsClicked(View v) {
        OnboardingActivity.start(getActivity(), 108);
    }

    // Listeners
    private void onVerifyEmailClicked(View v) {
        // Disables the tapped row for 10 seconds through a Handler, so repeated taps cannot queue
        // many verification emails.
        v.setEnabled(false);
        new Handler().postDelayed(() -> enableView(v), 10000L);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.email_verification)
                .setMessage(R.string.send_email_dialog_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> onVerifyEmailConfirmed(dialog, which))
                .setNegativeButton(R.string.no, (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();
    }

    private static void onVerifyEmailConfirmed(DialogInterface dialog, int which) {
        AppComponent.getInstance().getSyncServiceHelper().requestVerifyEmail();
        dialog.dismiss();
    }

    private void onChangeUsernameClicked(LayoutInflater inflater, View v) {
        showChangeUsernameDialog(inflater);
    }

    private void onPasswordEntered(MaterialEditText etTitle, AlertDialog b, View v) {
        // The progress dialog stays open until the password-check callback in onServiceCallback
        // answers.
        progressDialog = new ProgressDialogHelper("Loading… Please wait.");
        progressDialog.show(getContext());
        requestPasswordVerify(etTitle.getText().toString());
        b.dismiss();
    }

    private void requestPasswordVerify(String password) {
        AppComponent.getInstance().getSyncServiceHelper().requestVerifyPassword(password);
    }

    private void onUsernameDialogConfirmed(FieldValidator validator, MaterialEditText etTitle,
                                           LayoutInflater inflater, AlertDialog alertDialog, View view) {
        // Invalid input leaves the dialog open with the validator's error. Valid input is trimmed,
        // stored in newUsername, and followed by the password dialog.
        if (validateUsername(validator)) {
            newUsername = etTitle.getText().toString().trim();
            showPasswordDialog(inflater, true);

            alertDialog.dismiss();
        }
    }

    private void sendChangeUsername(ChangeUsernameModel model) {
        AppComponent.getInstance().getSyncServiceHelper().requestChangeUsername(model);
    }

    /**
     * On success the in-memory user gets newUsername and is written back through a preferences
     * editor. The account section is then rebound so the new name appears.
     */
    public void onUsernameChanged(boolean isChanged) {
        if (isChanged) {
            AppSettings.getInstance().getUser().setUsername(newUsername);
            SharedPreferences preferences = AppComponent.getInstance().getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            AppSettings.getInstance().getUser().saveToPreferences(editor).apply();
            setupAccountSection(layoutInflater, rootView);
            Toast.makeText(getActivity(), getString(R.string.username_change_succes), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.username_change_fail), Toast.LENGTH_LONG).show();
        }
    }

    private void onReloadClicked(View v) {
        final LiveData<Boolean> syncState = AppSettings.getInstance().getSyncInProgress();
        // Skips only when a sync is known to be running; a null state lets the reload go ahead.
        if (syncState.getValue() != null && syncState.getValue()) {
            return;
        }
        checkIdentityAndReload();
    }

    private void onOpenAccountLinkClicked(View v) {
        openAccountPage();
    }

    private void onOpenAccountClicked(View v) {
        openAccountPage();
    }

    private void onRefreshSubscriptionClicked(View v) {
        applySubscriptionPlan();
    }

    void onSyncClicked(View v) {
        startSyncIfNeeded();
    }

    private void onChangePasswordClicked(View v) {
        openChangePassword();
    }

    private void onLogoutClicked(View v) {
        showLogoutDialog();
    }

    private void onCloudAwsClicked(View v) {
        if (AppSettings.getInstance().isLoggedIn()) {
            openAwsServers();
        } else {
            OnboardingActivity.start(getActivity(), 108);
        }
    }

    private void openChangePassword() {
        Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(intent);
    }

    private void showLogoutDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ConnectionsDialogBuilder dialogBuilder = new ConnectionsDialogBuilder(builder);
        final DialogInterface.OnClickListener onClickListener = (dialog, which) -> onLogoutConfirmed(dialog, which);
        dialogBuilder.getLogoutDialog()
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .create().show();
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        // The logout starts only on the positive button, and its progress dialog is left open;
        // onPause dismisses it.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AppComponent.getInstance().getSyncServiceHelper().startExperimentalLogout();

            Resources resources = getResources();
            progressDialog = new ProgressDialogHelper(resources.getString(R.string.progressdialog_logout));
            progressDialog.show(getActivity());
        }
        dialog.cancel();
        dialog.dismiss();
    }

    /**
     * Binds the plan-related views and their three click handlers. Both account links open the
     * same account page.
     */
    public void bindSubscriptionViews(View rootView) {
        managerOfTeamInfo = (TextView) rootView.findViewById(R.id.manager_of_team_info);
        teamManageLink = (TextView) rootView.findViewById(R.id.team_subscription_manage_link);
        renewalInfoTitle = (TextView) rootView.findViewById(R.id.team_subscription_renewal_info_title);
        managerUserLayout = (ConstraintLayout) rootView.findViewById(R.id.manager_user_layout);
        buySubscriptionLayout = (ConstraintLayout) rootView.findViewById(R.id.buy_subscription_layout);
        monthlySubscriptionButton = (LinearLayout) rootView.findViewById(R.id.monthly_subscription_button);
        yearlySubscriptionButton = (LinearLayout) rootView.findViewById(R.id.yearly_subscription_button);
        monthlyPriceTextView = (TextView) rootView.findViewById(R.id.monthly_price_value_title);
        yearlyPriceTextView = (TextView) rootView.findViewById(R.id.yearly_price_value_title);
        restoreSubscriptionView = rootView.findViewById(R.id.restore_subscription);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSubscript);
        todayTextView = (TextView) rootView.findViewById(R.id.textViewToday);
        linkToAccount = (TextView) rootView.findViewById(R.id.link_to_account);

        restoreSubscriptionView.setOnClickListener(v -> onRefreshSubscriptionClicked(v));
        teamManageLink.setOnClickListener(v -> onOpenAccountLinkClicked(v));
        linkToAccount.setOnClickListener(v -> onOpenAccountClicked(v));
    }

    private void bindReloadButton(View rootView) {
        reloadButton = (TextView) rootView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(v -> onReloadClicked(v));
    }

    private void bindSyncTimeView(View rootView) {
        syncTimeTextView = (TextView) rootView.findViewById(R.id.syncTimeTextView);
        syncTimeTextView.setTextColor(getResources().getColor(R.color.black_alpha_54));
        // Every call registers another observer with this fragment as owner; bindAllViews calls
        // this method again.
        AppSettings.getInstance().getSyncInProgress().observe(this, this::updateSyncStatus);
    }

    private void bindSyncLayout(View rootView) {
        LinearLayout syncView = (LinearLayout) rootView.findViewById(R.id.syncLinLay);
        for (int i = 0; i < syncView.getChildCount(); i++) {
            TextView tv = (TextView) syncView.getChildAt(i);
            tv.setTextColor(getResources().getColor(R.color.black_alpha_100));
        }
        // The sync row gets a SyncClickListener built around this fragment, rather than a lambda.
        syncView.setOnClickListener(new SyncClickListener(this));
    }

    private void bindImportDigitalOceanButton(View rootView) {
        TextView importDigitalOcean = (TextView) rootView.findViewById(R.id.importDigitalOceanLinLay);
        importDigitalOcean.setTextColor(getResources().getColor(R.color.black_alpha_100));
        importDigitalOcean.setOnClickListener(v -> onCloudButtonClicked(v));
    }

    private void bindChangePasswordButton(View rootView) {
        TextView changePassword = (TextView) rootView.findViewById(R.id.buttonChangePassword);
        // Shown with a click handler only for logged-in users. refreshUserProfile runs this again
        // so the button follows later login changes.
        if (AppSettings.getInstance().isLoggedIn()) {
            changePassword.setVisibility(View.VISIBLE);
            changePassword.setOnClickListener(v -> onChangePasswordClicked(v));
        } else {
            changePassword.setVisibility(View.GONE);
        }
    }

    private void bindLogoutButton(View rootView) {
        TextView logOff = (TextView) rootView.findViewById(R.id.buttonLogout);
        logOff.setOnClickListener(v -> onLogoutClicked(v));
    }

    private void bindUser2faLayout(View rootView) {
        user2faLayout = (UserProfile2faLayout) rootView.findViewById(R.id.user_2fa_layout_item);
    }

    /**
     * Restores the logged-in click handlers and colours for the sync and import rows.
     */
    private void bindAllViews() {
        bindSyncLayout(rootView);
        bindSyncTimeView(rootView);
        bindReloadButton(rootView);
        bindImportAwsButton(rootView);
        bindImportDigitalOceanButton(rootView);
    }

    /**
     * Called after the profile has loaded. The two-factor layout is always refreshed, but the
     * subscription UI and account section are redrawn only while the fragment is visible.
     */
    public void refreshUserProfile() {
        if (user2faLayout != null) {
            user2faLayout.refresh();
            if (isVisible()) {
                refreshSubscriptionUi();
            }
        }
        if (getView() != null) {
            bindChangePasswordButton(getView());
            if (isVisible()) {
                setupAccountSection(LayoutInflater.from(getView().getContext()), getView());
            }
        }
    }

    private void applySubscriptionPlan() {
        // Restores a purchase from the billing manager's token and SKU. A missing manager shows an
        // error toast; an empty token or SKU shows a snackbar. For example, an annual SKU maps to
        // "yearly" and calls purchase("yearly"), while an unknown SKU maps to "old" and calls
        // checkSubscriptionStatus.
        SubscriptionBillingManager billingManager = profileViewModel.getBillingManager().getValue();
        if (billingManager != null) {
            String token = billingManager.getToken();
            String sku = billingManager.getSku();
            String plan = periodFromSku(sku);

            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(sku) || plan == null) {
                final View v = getView();
                if (v != null) {
                    Snackbar.make(v, R.string.no_subscription_found_snackbar, Snackbar.LENGTH_SHORT).show();
                }
                return;
            }

            if (plan.equals("old")) {
                billingManager.checkSubscriptionStatus();
            } else {
                billingManager.purchase(plan);
            }

        } else {
            Toast.makeText(getActivity(), R.string.error_restore_subscription, Toast.LENGTH_LONG).show();
        }
    }

    private void refreshSubscriptionUi() {
        // Redraws the plan section from three LiveData flags. The bar stays indeterminate and
        // nothing else changes until all three are known.
        long daysLeft = DateUtils2.getRemainingDays();
        hideBuySubscription();
        progressBar.setIndeterminate(true);
        Boolean subscriptionState = AppSettings.getInstance().getSubscriptionState().getValue();
        Boolean trialAppSettings = AppSettings.getInstance().getTrialLiveData().getValue();
        Boolean teamAppSettings = AppSettings.getInstance().getHasTeamLiveData().getValue();

        if (subscriptionState == null || trialAppSettings == null || teamAppSettings == null) {
            return;
        }
        // Team plan. The title shows a loading text until team info exists. The owner, found by
        // comparing SA_USERNAME with TEAM_INFO_OWNER, sees the bar and renewal text; other members
        // see the manager caption instead.
        if (teamAppSettings) {
            hideBuySubscription();
            todayTextView.setVisibility(View.GONE);
            restoreSubscriptionView.setVisibility(View.GONE);
            premiumTitle.setText(getString(R.string.progress_team_info_loading));
            Object teamInfo = AppSettings.getInstance().getTeamInfo().getValue();
            if (teamInfo != null) {
                progressBar.setIndeterminate(false);
                String ownerOfTeam = AppComponent.getInstance().getPreferences().getString("TEAM_INFO_OWNER", "");
                String teamName = AppComponent.getInstance().getPreferences().getString("TEAM_INFO_NAME", "");
                String subscriptionName = String.format(getString(R.string.team_subscription_name_format), teamName);
                String infoCaption = String.format(getString(R.string.team_manager_info_format), ownerOfTeam);

                String username = AppComponent.getInstance().getPreferences().getString("SA_USERNAME", "");
                if (username.equals(ownerOfTeam)) {
                    progressBar.setVisibility(View.VISIBLE);
                    managerUserLayout.setVisibility(View.VISIBLE);
                    managerOfTeamInfo.setVisibility(View.GONE);
                    updateTrialProgress(daysLeft, subscriptionState, trialAppSettings);
                } else {
                    progressBar.setVisibility(View.GONE);
                    managerUserLayout.setVisibility(View.GONE);
                    managerOfTeamInfo.setVisibility(View.VISIBLE);
                    // Members do not see the time left, but once days go negative they are still
                    // sent to the expired screen once.
                    if (daysLeft < 0) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && !expiredActivityShown) {
                            expiredActivityShown = TeamSubscriptionExpiredActivity.canShowExpiredScreen(activity);
                        }
                    }
                }
                premiumTitle.setText(subscriptionName);
                managerOfTeamInfo.setText(infoCaption);
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            managerOfTeamInfo.setVisibility(View.GONE);
            progressBar.setIndeterminate(false);
            todayTextView.setVisibility(View.VISIBLE);
            restoreSubscriptionView.setVisibility(View.VISIBLE);
            linkToAccount.setVisibility(View.VISIBLE);

            // The plan counts as a trial when the trial date string equals the stored valid-until
            // string exactly.
            final String trialDate = AppSettings.getInstance().getTrialDate();
            String subscription_valid_until = AppComponent.getInstance().getPreferences().getString("SA_SUB_VALID", "");
            final boolean isTrialEndTime = trialDate.equals(subscription_valid_until);
            long endTime = 0;
            try {
                // If parsing fails, endTime stays 0, which is earlier than now, so the plan is
                // treated as ended and the buy options appear.
                endTime = DateUtils2.parseToMillis(subscription_valid_until);
            } catch (ParseException ignored) {
            }

            final long nowTime = new Date().getTime();
            if (isTrialEndTime) {
                premiumTitle.setText(R.string.premium_trial_section_title);
            } else {
                premiumTitle.setText(R.string.premium_subscription_section_title);
            }
            // The buy options show for any trial and for an ended paid plan. Only the ended paid
            // plan also has its sync and import rows redirected to onboarding.
            if (endTime < nowTime || isTrialEndTime) {
                showBuySubscriptionOptions();
                if (!isTrialEndTime) {
                    bindSyncAndImportViews();
                }
            } else {
                hideBuySubscription();
            }
            updateTrialProgress(daysLeft, subscriptionState, trialAppSettings);
            if (!TextUtils.isEmpty(trialDate)) {
                showTrialPromoIfNeeded(trialDate);
            }
        }
    }

    /**
     * Returns the share of time left between the last refresh and the end date, from 0 to 100. For
     * example, a refresh 2 days ago and an end 8 days from now give elapsed 2, remaining 8, period
     * 10, so 80. An empty refresh time or a parse failure gives 100.
     */
    private int calculateTrialProgress() {
        int result;
        String subscription_valid_until = preferences.getString("SA_SUB_VALID", "");
        String refresh_time = preferences.getString("SA_UPD_AT_TIME", "");
        long elapsedTime;
        long remainingTime;
        long trialPeriod;
        try {
            if (!TextUtils.isEmpty(refresh_time)) {
                long nowTime = System.currentTimeMillis();
                elapsedTime = nowTime - DateUtils2.parseToMillis(refresh_time);
                remainingTime = DateUtils2.parseToMillis(subscription_valid_until) - nowTime;
                trialPeriod = remainingTime + elapsedTime;
                // trialPeriod - elapsedTime equals remainingTime, so any end time at or before now
                // gives 0.
                if (trialPeriod - elapsedTime > 0) {
                    result = (int) ((100f * remainingTime) / trialPeriod);
                } else {
                    result = 0;
                }
            } else {
                result = 100;
            }
        } catch (ParseException e) {
            result = 100;
        }
        return result;
    }

    private void showTrialPromoIfNeeded(String subscriptionEndDate) {
        long endTimeMillis = DateUtils2.toMillis(subscriptionEndDate);
        long nowTimeMillis = System.currentTimeMillis();

        // Only the key's presence is checked, not its value. The promo opens at most once per
        // install, and only once the end date has passed and an activity is attached.
        boolean isShown = preferences.contains("IS_TRIAL_PROMO_SHOWED");
        if (!isShown && endTimeMillis <= nowTimeMillis) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                TermiusTrialExpiredActivity.Companion.start(activity, true);
                preferences.edit().putBoolean("IS_TRIAL_PROMO_SHOWED", true).apply();
            }
        }
    }
}
