/*
 * Runs account, settings, history and data-sync requests against the remote sync API, one intent
 * at a time on the IntentService worker thread. onHandleIntent reads the action and extras, drops
 * the request when there is no network or when an earlier request was marked unauthorized
 * (re-login excepted), and then dispatches to one handler per action. Each handler makes a
 * blocking Retrofit call and writes what it learns into shared preferences or AppSettings. Most
 * handlers then send the HTTP status and the bundle, tagged with the action, to the caller's
 * ResultReceiver. The sync handlers raise the "sync_in_progress" preference and the AppSettings
 * sync flag before their bulk request and clear both once the response is handled. The fields
 * mResultReceiver, mApiKey and mAction are set from each intent and read by the handlers.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.preferences.ChoosePlanExperimentMigration;
import com.server.auditor.ssh.client.crypto.CryptoUtils;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.notifications.NotificationsFactory;
import com.server.auditor.ssh.client.notifications.PushTokenManager;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryRemote;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthResponseModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.IsTeamMemberResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.TeamInfo;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialStatus;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserProfile;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserTrial;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.RegistrationBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.TrialRegistrationBadRequest;
import com.server.auditor.ssh.client.synchronization.api.request.DeviceChangeStatus;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import timber.log.Timber;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * IntentService queues intents and handles them one after another on a single worker thread, so
 * the per-intent fields below are not used by two requests at the same time.
 */
public class SyncIntentService extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String sNameSyncIntentService = SyncIntentService.class.getSimpleName();
    /**
     * Sent back as "bundle_result_message" whenever the username check does not return a usable
     * result.
     */
    private static final String DEFAULT_BAD_REQUEST_MESSAGE = "Enter a valid email address.";

    /**
     * Taken from the current intent and possibly null; every handler checks it before reporting,
     * so a caller that passes no receiver still gets the side effects but no reply.
     */
    private ResultReceiver mResultReceiver;
    /**
     * Only replaced when an intent carries "bundle_api_key", so an intent without one uses the key
     * left by an earlier intent handled by this instance, or null.
     */
    private ApiKey mApiKey;
    /**
     * Default shared preferences, assigned in onCreate before any intent is handled.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Action of the intent being handled; handlers copy it into the result bundle as
     * "bundle_action" so the receiver can tell the replies apart.
     */
    private String mAction;

    public enum MergeType {
        FirstMerge,
        DefaultMerge
    }

    /**
     * Android creates services through a public no-argument constructor, so this one must stay
     * even though no code in this class calls it.
     */
    @SuppressWarnings("UnusedDeclaration")
    public SyncIntentService() {
        super(sNameSyncIntentService);
    }

    public SyncIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned here, because onHandleIntent reads the unauthorized flag from it before
        // dispatching.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A freshly created service has no sync running, so a "sync_in_progress" value still true
        // from an earlier run that did not finish is reset, together with the in-memory sync flag,
        // so a new sync is not blocked.
        if (AppComponent.getInstance().getPreferences().getBoolean("sync_in_progress", false)) {
            AppComponent.getInstance().getPreferences().edit().putBoolean("sync_in_progress", false).apply();
            AppSettings.getInstance().getSyncFlag().set(false);
        }

        Timber.d("onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("onHandleIntent");

        // IntentService may pass a null intent; a null intent and one with no extras are both
        // ignored without any reply to a receiver.
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle == null) {
            Timber.e("Bundle is null");
            return;
        }

        mResultReceiver = intent.getParcelableExtra("bundle_result_receiver");
        mAction = intent.getAction();

        boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);
        boolean unauthorizedRequest = mSharedPreferences.getBoolean("unauthorized_request", false);
        // && binds tighter than ||, so this reads "offline, or (unauthorized and not re-login)".
        // Offline drops every action; online with "unauthorized_request" set lets only
        // "action_relogin" through. A dropped request sends nothing to the receiver.
        if (!networkAvailable || unauthorizedRequest && !mAction.equals("action_relogin")) {
            return;
        }

        // Read after the network check, so a dropped request leaves the previous key in place.
        if (bundle.containsKey("bundle_api_key")) {
            mApiKey = bundle.getParcelable("bundle_api_key");
        }

        // An action that matches none of these branches is ignored and gets no reply.
        try {
            if (mAction.equals("action_check_team_membership")) {
                checkTeamMembership(bundle);
            } else if (mAction.equals("action_login") || mAction.equals("action_relogin")) {
                experimentalAuth(bundle);
            } else if (mAction.equals("action_check_password")) {
                checkPass(bundle);
            } else if (mAction.equals("action_logout")) {
                experimentalLogout();
            } else if (mAction.equals("action_api_migration")) {
                migrationAPI(bundle);
            } else if (mAction.equals("action_cancel_request")) {
                cancelRequest(bundle);
            } else if (mAction.equals("action_check_username")) {
                restCheckUsername(bundle);
            } else if (mAction.equals("action_registration")) {
                restRegistration(bundle);
            } else if (mAction.equals("action_registration_for_trial")) {
                restTrialRegistration(bundle);
            } else if (mAction.equals("action_get_trial_status")) {
                restGetTrialStatus();
            } else if (mAction.equals("action_get_user_profile")) {
                restGetUserProfile(bundle);
            } else if (mAction.equals("action_activate_current_mobile_device") ||
                    mAction.equals("action_deactivate_current_mobile_device")) {
                restSendDevice(mAction);
            } else if (mAction.equals("action_get_user_subscription_info")) {
                restGetSubscription();
            } else if (mAction.equals("action_get_team_info")) {
                restGetTeamInfo();
            } else if (mAction.equals("action_change_password")) {
                restChangePassword(bundle);
            } else if (mAction.equals("action_reset_password")) {
                restResetPassword(bundle);
            } else if (mAction.equals("action_get_bulk_with_last_synced")) {
                restSendBulkGetWithLastSynced(bundle);
            } else if (mAction.equals("action_first_sync")) {
                restStartFirstSync(bundle);
            } else if (mAction.equals("action_full_sync")) {
                // true is passed as sendAll, so a full sync hands BulkModelCreator the flag for
                // sending everything rather than only recent changes.
                restSendBulkPut(true, bundle);
            } else if (mAction.equals("action_reload_all_data")) {
                restReloadAllData(bundle);
            } else if (mAction.equals("action_verify_email")) {
                restVerifyEmail(bundle);
            } else if (mAction.equals("action_change_username")) {
                restChangeUsername(bundle);
            } else if (mAction.equals("action_get_settings")) {
                restGetSettings(bundle);
            } else if (mAction.equals("action_put_settings")) {
                restPutSettings(bundle);
            } else if (mAction.equals("action_regenerate_crypto_specs")) {
                restRegenerateCryptoSpecs(bundle);
            } else if (mAction.equals("action_retrieve_all_history")) {
                // Null limit and offset let the server choose the first page; startLoadingHistory
                // then pages onward by itself.
                startLoadingHistory(null, null, bundle);
            }
        } catch (IOException e) {
            if (NetworkUtils.isNetworkAvailable(this)) {
            }
            // A failed request clears the sync flags it raised, as a finished one does.
            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            AppSettings.getInstance().getSyncFlag().set(false);
        }
    }

    /**
     * Reads isWidgetEnabled before and after applying the profile, so that it can tell whether the
     * new plan settings changed it.
     */
    private void handleUserProfileResponse(boolean isSuccessful, UserProfile userProfile) {
        boolean before = AppSettings.getInstance().isWidgetEnabled();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Plan, pro mode, verified email and team flags are copied only from a successful response
        // with a body; on failure the earlier values remain.
        if (isSuccessful && userProfile != null) {
            AppSettings.getInstance().setPlanType(userProfile.getPlanType());
            AppSettings.getInstance().setProMode(userProfile.isProMode());
            AppSettings.getInstance().setEmailVerified(userProfile.isEmailVerified());
            AppSettings.getInstance().getTeamFlag().set(userProfile.isHasTeam());
            // The two-factor preference is only written when the profile carries a user id.
            if (userProfile.getUserId() != null) {
                editor.putBoolean("settings_two_factor_enabled", userProfile.isTwoFactorAuth());
            }
        }
        // Saved on every call, so the stored value follows AppSettings even when the profile
        // request failed.
        editor.putBoolean("is_widget_enabled", AppSettings.getInstance().isWidgetEnabled());
        // Only when applying the profile changed the widget state is "action_send_connections"
        // broadcast, which prevents a broadcast after each profile fetch.
        if (before != AppSettings.getInstance().isWidgetEnabled()) {
            Intent intent = new Intent("action_send_connections");
            TermiusApplication.getInstance().sendBroadcast(intent);
        }
        // Set even after a failed request, so this key records that a profile response arrived,
        // not that it succeeded.
        editor.putBoolean("key_is_user_profile_received", true).apply();
    }

    /**
     * Makes no network call: it returns the caller's bundle at once with status 200 and the action
     * tag.
     */
    private void cancelRequest(Bundle bundle) throws IOException {
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(200, bundle);
        }
    }

    /**
     * Uses the regular interface, which is built without an API key, because the check runs before
     * an account exists.
     */
    private void restCheckUsername(Bundle bundle) throws IOException {
        String username = bundle.getString("bundle_username");
        Response<CheckUserName> response = RetrofitHelper.getRegularSyncRestInterface().checkUserName(username).execute();
        // On success "bundle_result" holds the server's answer; any failed status gets the default
        // message instead, and the receiver gets the real status code either way.
        if (response.isSuccessful() && response.body() != null) {
            CheckUserName checkUserNameJSON = response.body();
            if (checkUserNameJSON != null) {
                bundle.putBoolean("bundle_result", checkUserNameJSON.getResult());
            }
        } else {
            bundle.putString("bundle_result_message", DEFAULT_BAD_REQUEST_MESSAGE);

        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * The response is left untyped because the handler only needs its status and, on failure, the
     * error body.
     */
    private void restRegistration(Bundle bundle) throws IOException {
        User user = bundle.getParcelable("bundle_user_object");
        Response response = RetrofitHelper.getRegularSyncRestInterface().postUser(user).execute();

        if (!response.isSuccessful() && response.errorBody() != null) {
            // The converter comes from the same Retrofit instance as the API calls, so the error
            // JSON is parsed the same way success bodies are; the empty array means no annotations
            // apply.
            Converter<ResponseBody, RegistrationBadRequest> errorConverter =
                    RetrofitHelper.getRetrofit().responseBodyConverter(RegistrationBadRequest.class, new Annotation[0]);
            RegistrationBadRequest errorBody = errorConverter.convert(response.errorBody());
            if (errorBody != null) {
                bundle.putParcelable("bundle_result", errorBody);
                // The username error becomes the message the caller shows, while the whole parsed
                // error object travels as "bundle_result".
                bundle.putString("bundle_result_message", errorBody.getUsernameError());
            }
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Builds a UserTrial from the stored user's username and both password fields;
     * "send_sync_email" reads as false when absent.
     */
    private void restTrialRegistration(Bundle bundle) throws IOException {
        User user = bundle.getParcelable("bundle_user_object");
        boolean sendSyncEmail = bundle.getBoolean("send_sync_email");
        Response response = RetrofitHelper.getRegularSyncRestInterface()
                .postTrialUser(new UserTrial(user.getUsername(), user.getPassword1(), user.getPassword2(), sendSyncEmail))
                .execute();

        if (!response.isSuccessful() && response.errorBody() != null) {
            Converter<ResponseBody, TrialRegistrationBadRequest> errorConverter =
                    RetrofitHelper.getRetrofit().responseBodyConverter(TrialRegistrationBadRequest.class, new Annotation[0]);
            TrialRegistrationBadRequest errorBody = errorConverter.convert(response.errorBody());
            if (errorBody != null) {
                bundle.putParcelable("bundle_result", errorBody);
                bundle.putString("bundle_result_message", errorBody.getUsernameError());
            }
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Sends nothing to the receiver; its only output is the trial state written into AppSettings.
     */
    private void restGetTrialStatus() throws IOException {
        Response<TrialStatus> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getTrialStatus().execute();
        if (response.isSuccessful() && response.body() != null) {
            TrialStatus trialStatus = response.body();
            if (trialStatus != null) {
                AppSettings.getInstance().setTrialActive(trialStatus.isActive());
                AppSettings.getInstance().setTrialStarted(true);
                AppSettings.getInstance().setTrialCreatedAt(trialStatus.getCreatedAt());
                AppSettings.getInstance().setTrialValidUntil(trialStatus.getValidUntil());
                // The trial flag is true only when both dates are non-empty: a created-at value
                // with an empty valid-until still yields false.
                AppSettings.getInstance().getTrialFlag().set(!TextUtils.isEmpty(trialStatus.getCreatedAt())
                        && !TextUtils.isEmpty(trialStatus.getValidUntil()));
            }
        } else {
            // Any failed status marks the trial as not started and clears the flag, so stale trial
            // data does not remain after an error.
            AppSettings.getInstance().setTrialStarted(false);
            AppSettings.getInstance().getTrialFlag().set(false);
        }
    }

    private void restGetUserProfile(Bundle bundle) throws IOException {
        Response<UserProfile> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getUserProfile().execute();
        UserProfile userProfile = null;
        if (response.isSuccessful() && response.body() != null) {
            userProfile = response.body();
        }
        // The raw success flag is passed along with a profile that may be null;
        // handleUserProfileResponse only uses the profile when both are present.
        handleUserProfileResponse(response.isSuccessful(), userProfile);
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * The authorized interface is built from the push token in the login model, because no API key
     * exists before login.
     */
    private void restLogin(Bundle bundle) throws IOException {
        UserLoginModel userLoginModel = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel");
        SyncRestInterface apiKeyAdapter = RetrofitHelper.getAuthSyncRestInterface(userLoginModel.getPushToken());
        Response<ApiKey> loginResponse = apiKeyAdapter.login(userLoginModel).execute();

        if (loginResponse.isSuccessful() && loginResponse.body() != null) {
            bundle.putParcelable("bundle_api_key", loginResponse.body());
        } else {
            // On failure the error body is forwarded as text so the caller can parse the server's
            // reason.
            bundle.putString("bundle_error_body", loginResponse.errorBody().string());
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(loginResponse.code(), bundle);
        }
    }

    /**
     * Team membership and the unsynced data count travel together, so the caller can weigh both in
     * a single reply.
     */
    private void checkTeamMembership(Bundle bundle) throws IOException {
        UserAuthModel userAuthModel = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel");
        // Counted from the local database before the network call, so the number reflects local
        // data at the time of the request.
        int unsyncedDataCount = AppComponent.getInstance().getSyncDataAdapter().calcUnsyncedDataCount();
        Response<IsTeamMemberResponse> response = RetrofitHelper.getRegularSyncRestInterface()
                .isTeamMember(userAuthModel).execute();
        IsTeamMemberResponse responseBody = null;
        int responseCode = response.code();
        if (response.isSuccessful() && response.body() != null) {
            responseBody = response.body();
        } else {
            if (response.errorBody() != null) {
                bundle.putString("bundle_error_body", response.errorBody().string());
            }
        }

        // Membership and count are added only when the response parsed; a failure carries
        // "bundle_error_body" instead, when the server sent one.
        if (responseBody != null) {
            bundle.putBoolean("bundle_is_team_member", responseBody.isTeamMember());
            bundle.putInt("bundle_unsynced_data_count", unsyncedDataCount);
        }
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(responseCode, bundle);
        }
    }

    /**
     * Handles both login and re-login; the interface is built from the model's push token rather
     * than mApiKey.
     */
    private void experimentalAuth(Bundle bundle) throws IOException {
        UserAuthModel userAuthModel = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel");
        SyncRestInterface apiKeyAdapter = RetrofitHelper.getAuthSyncRestInterface(userAuthModel.getPushToken());

        Response<AuthResponseModel> response = apiKeyAdapter.deviceAuth(userAuthModel).execute();
        if (response.isSuccessful() && response.body() != null) {
            // The new key is only placed in the returned bundle; this method does not assign
            // mApiKey, so the caller must store it for later intents.
            bundle.putParcelable("bundle_api_key", response.body().getApiKey());
            // The experiment group is recorded only after a successful device authentication.
            ChoosePlanExperimentMigration.companion.trackExperimentGroup(AnalyticsManager.getInstance());
        } else {
            ResponseBody errorBody = response.errorBody();
            bundle.putString("bundle_error_body", errorBody.string());
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * The logout call is enqueued and both callbacks are empty, so the server's reply is never
     * looked at.
     */
    private void experimentalLogout() {
        SyncRestInterface sharedRestInterface = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Call<Void> call = sharedRestInterface.logout();
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
        // The 204 is sent at once in a fresh bundle, before the logout call finishes, so the reply
        // says nothing about the server's outcome.
        if (mResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle_action", "action_logout");
            mResultReceiver.send(204, bundle);
        }
    }

    /**
     * Verifies the current password by sending a change-password request that carries only the
     * hashed old password, then reading the server's validation error.
     */
    public void checkPass(Bundle bundle) throws IOException {
        String passwordForCheck = bundle.getString("password_for_check");
        String hashedPassword = passwordForCheck;
        if (passwordForCheck != null) {
            // The password is sent as its SHA-256 hex digest; a null password stays null.
            hashedPassword = CryptoUtils.sha256Hex(passwordForCheck);
        }
        // Only the hashed password is filled; the other arguments are empty strings or null, and
        // the serializer used below leaves nulls out of the JSON.
        ChangePasswordModel changePasswordModel = new ChangePasswordModel("", hashedPassword, null, "", "");
        Response<ApiKey> response = RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey).postUserChangePassword(changePasswordModel).execute();
        // Each byte is cast to one char, which is enough for matching the ASCII marker text that
        // follows.
        byte[] responseArray = response.errorBody().bytes();
        char[] responseCharArr = new char[responseArray.length];
        for (int i = 0; i < responseArray.length; i++) {
            responseCharArr[i] = (char) responseArray[i];
        }
        // When the body holds the "old_password" error text the password was rejected and 401 is
        // reported; any other body counts as accepted and reports 200.
        if (String.copyValueOf(responseCharArr).contains("\"old_password\":[\"It is not checked\"]")) {
            if (mResultReceiver != null) {
                bundle.putString("bundle_action", mAction);
                mResultReceiver.send(401, bundle);
            }
        } else {
            if (mResultReceiver != null) {
                bundle.putString("bundle_action", mAction);
                mResultReceiver.send(200, bundle);
            }
        }
    }

    /**
     * Registers the device through the older authorized interface using the current key; the
     * server answers with a new API key.
     */
    private void migrationAPI(Bundle bundle) throws IOException {
        PushTokenManager pushTokenManager = NotificationsFactory.create(this);
        MigrationDeviceModel mobileDevice = bundle.getParcelable("com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel");
        // The push token from the factory's PushTokenManager is written into the migration model
        // before it is sent.
        mobileDevice.setPushToken(pushTokenManager.getToken());
        SyncRestInterface apiKeyAdapter = RetrofitHelper.getOldAuthSyncRestInterface(mApiKey);

        Response<AuthResponseModel> response = apiKeyAdapter.registerDevice(mobileDevice).execute();

        if (response.isSuccessful() && response.body() != null) {
            bundle.putParcelable("bundle_api_key", response.body().getApiKey());
        } else {
            ResponseBody errorBody = response.errorBody();
            bundle.putString("bundle_error_body", errorBody.string());
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * The request runs even without a receiver; the error body and the success flag are only read
     * when there is someone to tell.
     */
    private void restChangeUsername(Bundle bundle) throws IOException {
        ChangeUsernameModel changeUsernameModel = bundle.getParcelable("bundle_user_object");
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey)
                .postChangeUsername(changeUsernameModel)
                .execute();
        if (mResultReceiver != null) {
            if (!response.isSuccessful()) {
                bundle.putString("bundle_error_body", response.errorBody().string());
            }
            // "is_successful" is sent alongside the status code so the caller need not interpret
            // the code itself.
            bundle.putBoolean("is_successful", response.isSuccessful());
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Sends the "bundle_sa_settings" object from the bundle and reports only the status code.
     */
    private void restPutSettings(Bundle bundle) throws IOException {
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey)
                .putSettings((SASettings) bundle.getParcelable("bundle_sa_settings"))
                .execute();

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Does nothing, including replying, when the user is not logged in.
     */
    private void restGetSettings(Bundle bundle) throws IOException {
        if (AppSettings.getInstance().isLoggedIn()) {
            Response<SASettings> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey)
                    .getMobileSettings()
                    .execute();

            if (response.isSuccessful()) {
                SASettings saSettings = response.body();
                // A successful response's settings are applied to the running application at once.
                saSettings.apply(TermiusApplication.getInstance());
            }

            if (mResultReceiver != null) {
                bundle.putString("bundle_action", mAction);
                mResultReceiver.send(response.code(), bundle);
            }
        }
    }

    /**
     * Asks the server for new crypto salts and stores them in AppSettings.
     */
    private void restRegenerateCryptoSpecs(Bundle bundle) throws IOException {
        Response<CryptoSpec> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getCryptoRegenerate().execute();

        if (response.isSuccessful() && response.body() != null) {
            CryptoSpec cryptoSpec = response.body();
            if (cryptoSpec != null) {
                // setCryptoHmacSalt stores the HMAC salt, and set on its return value stores the
                // plain salt.
                AppSettings.getInstance().setCryptoHmacSalt(cryptoSpec.getBase64HMacSalt())
                        .set(cryptoSpec.getBase64Salt());
            }
        }

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Asks the server to send a confirmation email and forwards the status code.
     */
    private void restVerifyEmail(Bundle bundle) throws IOException {
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getEmailConfirmation().execute();
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Uses the regular interface, as a password reset is requested without being logged in.
     */
    private void restResetPassword(Bundle bundle) throws IOException {
        User user = bundle.getParcelable("bundle_user_object");
        Response<Void> response = RetrofitHelper.getRegularSyncRestInterface().postPasswordReset(user).execute();

        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Fetches the changes made since the stored "Last Synced Time for bulk" value.
     */
    private void restSendBulkGetWithLastSynced(Bundle bundle) throws IOException {
        // The flags are raised before the checks below, so an early return leaves them raised
        // until the next onCreate or a finished sync clears them.
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        AppSettings.getInstance().getSyncFlag().set(true);

        String lastSyncedTime = mSharedPreferences.getString("Last Synced Time for bulk", "");

        if (lastSyncedTime.isEmpty()) {
            return;
        }

        // Replaces every space with "T", the ISO 8601 date-time separator.
        String requestBody = lastSyncedTime.replace(" ", "T");

        if (mApiKey == null) {
            return;
        }
        SyncRestInterface apiKeyAdapter = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        Response<BulkModelFullData> response = apiKeyAdapter.fullDataLastSynced(requestBody).execute();
        new BulkResponseHandler(mSharedPreferences).handleBulkResponse(mAction, response, bundle);
        // "last_sync_datetime" is only updated after a successful response, formatted with the
        // shared format in SyncConstants.
        if (response.isSuccessful()) {
            mSharedPreferences.edit().putString("last_sync_datetime",
                    SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
        }

        mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
        AppSettings.getInstance().getSyncFlag().set(false);
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            // Reports the raw HTTP status, unlike sendBulkGet, which reports the handler's
            // returned code.
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Uploads local data together with the last synced time and handles the server's bulk reply
     * like a bulk get.
     */
    private void restSendBulkPut(boolean sendAll, Bundle bundle) throws IOException {
        String lastSyncedTime = mSharedPreferences.getString("Last Synced Time for bulk", "");

        // Returns before raising the sync flags, so a skipped upload leaves nothing to clear; a
        // prior bulk sync time is required.
        if (!AppSettings.getInstance().isLoggedIn() || TextUtils.isEmpty(lastSyncedTime)) {
            return;
        }

        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        AppSettings.getInstance().getSyncFlag().set(true);

        AppComponent appComponent = AppComponent.getInstance();
        // sendAll goes through to BulkModelCreator unchanged; the only caller shown,
        // action_full_sync, passes true.
        BulkModel requestModel = new BulkModelCreator().getBulkModel(
                sendAll,
                appComponent,
                lastSyncedTime);

        Response<BulkModelFullData> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey)
                .postFullBulk(requestModel)
                .execute();
        // The handler receives the same bundle that later goes to the receiver.
        new BulkResponseHandler(mSharedPreferences).handleBulkResponse(mAction, response, bundle);
        if (response.isSuccessful()) {
            mSharedPreferences.edit().putString("last_sync_datetime",
                    SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
        }

        // The flags are cleared after the response has been handled, so the UI sees sync end only
        // after the data is in.
        mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
        AppSettings.getInstance().getSyncFlag().set(false);
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Deletes local synced records and then runs a first sync to download everything again.
     */
    private void restReloadAllData(Bundle bundle) throws IOException {
        AppComponent appComponent = AppComponent.getInstance();
        // remove(null) passes no selection, which clears every row the adapter manages.
        appComponent.getSnippetDBAdapter().remove(null);

        appComponent.getIdentityDBAdapter().remove(null);

        appComponent.getSshKeyDBAdapter().remove(null);

        appComponent.getPFRulesDBAdapter().remove(null);

        HostsDBAdapter hostsAdapter = appComponent.getHostsDBAdapter();
        // Hosts are the one table filtered: only rows whose "local_config_id" is NULL are removed,
        // so hosts tied to a local config survive the reload.
        hostsAdapter.remove(String.format("%s IS NULL", "local_config_id"));

        appComponent.getGroupDBAdapter().remove(null);

        appComponent.getTagDBAdapter().remove(null);

        appComponent.getTagHostDBAdapter().remove(null);

        appComponent.getProxyDBAdapter().remove(null);

        appComponent.getSshConfigDBAdapter().remove(null);

        appComponent.getKnownHostsDBAdapter().remove(null);

        appComponent.getSnippetDBAdapter().remove(null);

        // The refill uses the same path as a first sync, so the flags and the reply follow that
        // method's rules.
        restStartFirstSync(bundle);
    }

    /**
     * Raises the sync flags before delegating, and sendBulkGet clears them after handling the
     * response.
     */
    private void restStartFirstSync(Bundle bundle) throws IOException {
        mSharedPreferences.edit().putBoolean("sync_in_progress", true).apply();
        AppSettings.getInstance().getSyncFlag().set(true);

        // The handler receives "action_get_first_bulk" as its action, while the reply to the
        // receiver still carries mAction.
        sendBulkGet("action_get_first_bulk", bundle);
    }

    /**
     * When the user is not logged in nothing is requested or reported.
     */
    private void sendBulkGet(String action, Bundle bundle) throws IOException {
        if (AppSettings.getInstance().isLoggedIn()) {
            Response<BulkModelFullData> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey)
                    .fullDataLastSynced(null).execute();
            int responseCode = new BulkResponseHandler(mSharedPreferences).handleBulkResponse(action, response, bundle);
            if (response.isSuccessful()) {
                mSharedPreferences.edit().putString("last_sync_datetime",
                        SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
            }

            mSharedPreferences.edit().putBoolean("sync_in_progress", false).apply();
            AppSettings.getInstance().getSyncFlag().set(false);

            if (mResultReceiver != null) {
                bundle.putString("bundle_action", mAction);
                // Sends the code returned by BulkResponseHandler rather than the raw HTTP status.
                mResultReceiver.send(responseCode, bundle);
            }
        }
    }

    /**
     * Needs an API key; without one it returns silently and sends no reply.
     */
    private void restSendDevice(String action) throws IOException {
        if (mApiKey == null) {
            return;
        }

        DeviceChangeStatus isActive = new DeviceChangeStatus(action.equals("action_activate_current_mobile_device"));
        SyncRestInterface apiKeyAdapter = RetrofitHelper.getAuthSyncRestInterface(mApiKey);
        MobileDeviceHelper helper = new MobileDeviceHelper();
        MobileDevice mobileDevice = new MobileDevice();
        mobileDevice.setToken(helper.getToken());
        mobileDevice.setOsVersion(helper.getOsVersion());
        mobileDevice.setMobileType(helper.getType());
        mobileDevice.setName(helper.getName());
        mobileDevice.setSubName(helper.getSubName());
        // The active state follows the action: true only for
        // "action_activate_current_mobile_device", false for the deactivate action.
        mobileDevice.setActive(action.equals("action_activate_current_mobile_device"));
        // InstanceID.getToken is a blocking network call that can throw IOException, which
        // onHandleIntent's catch handles.
        mobileDevice.setPushToken(InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID", "GCM", null));
        Response<Void> response = apiKeyAdapter.putDeviceActivationStatus(mobileDevice).execute();
        if (mResultReceiver != null) {
            // A fresh bundle is used, tagged with the action argument, so none of the caller's
            // extras come back.
            Bundle bundle = new Bundle();
            bundle.putString("bundle_action", action);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Loads connection history page by page, recursing once per further page; a null limit and
     * offset mean the first page.
     */
    private void startLoadingHistory(Integer limit, Integer offset, Bundle bundle) throws IOException {
        LegacyStringCipher decrypter = new LegacyStringCipher();
        if (mApiKey == null) {
            return;
        }
        SyncRestInterface apiKeyAdapter = RetrofitHelper.getAuthSyncRestInterface(mApiKey);

        Response<HistoryPageResponse> response = apiKeyAdapter.getHistoryPaginated(limit, offset).execute();
        if (response.isSuccessful()) {
            // The last-connection cache table is cleared for every page that loads successfully.
            AppComponent.getInstance().getLastConnectionCacheDBAdapter().remove(null);

            HistoryPageResponse historyPageResponse = response.body();

            List<HistoryRemote> historyRemotes = historyPageResponse.getObjects();
            LastConnectionDbModel dbModel;
            JsonParser parser = new JsonParser();
            Gson gson = new Gson();
            for (HistoryRemote historyRemote : historyRemotes) {
                // Each history command is decrypted with LegacyStringCipher; entries that decrypt
                // to an empty string are skipped.
                String decryptedCommand = decrypter.decrypt(historyRemote.getCommand());
                if (TextUtils.isEmpty(decryptedCommand)) {
                    continue;
                }

                JsonObject jsonObject = parser.parse(decryptedCommand).getAsJsonObject();
                // Entries without "version_code" are skipped, and only version 1 is converted; any
                // other version yields no row.
                if (!jsonObject.has("version_code")) {
                    continue;
                }
                dbModel = null;
                int versionCode = jsonObject.get("version_code").getAsInt();
                if (versionCode == 1) {
                    HistoryApiModel historyApiModel = gson.fromJson(jsonObject, HistoryApiModel.class);
                    if (historyApiModel != null) {
                        dbModel = new LastConnectionDbModel(historyApiModel);

                    }
                }

                if (dbModel != null) {
                    // Downloaded entries get server id -1, status 1 and the id of the device that
                    // recorded them before being stored.
                    dbModel.setIdOnServer(-1);
                    dbModel.setDeviceId(historyRemote.getDevice().getId());
                    dbModel.setStatus(1);
                    AppComponent.getInstance().getLastConnectionDBAdapter().add(dbModel);
                }
            }

            // On the first page the server's limit and offset are adopted; later calls keep the
            // values passed in.
            limit = limit == null ? historyPageResponse.getPageModel().getLimit() : limit;
            offset = offset == null ? historyPageResponse.getPageModel().getOffset() : offset;
            int totalCount = historyPageResponse.getPageModel().getTotalCount();

            // More pages are fetched when the server gives a next link or the arithmetic shows
            // rows remain: limit 50, offset 0, total 120 fetches offsets 50 and 100, then 150 is
            // not below 120 and paging stops.
            if (historyPageResponse.getPageModel().getNext() != null ||
                    offset + limit < totalCount) {
                int newOffset = offset + limit;
                startLoadingHistory(limit, newOffset, bundle);
                Timber.d("histsync offset %d", newOffset);
                // The last page reports the result
                return;
            } else {
                Timber.d("histsync done");
            }
        }
        // Reached by the last page or by any failed page, which reports its error status; earlier
        // pages return without replying.
        if (mResultReceiver != null) {
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Stores subscription dates from the server, or removes them when the server returns nothing
     * usable.
     */
    private void restGetSubscription() throws IOException {
        Response<UserSubscription> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getUserSubscription().execute();
        if (response.isSuccessful() && response.body() != null) {
            UserSubscription userSubscription = response.body();
            if (userSubscription != null) {
                mSharedPreferences
                        .edit()
                        .putString("SA_SUB_VALID", userSubscription.getValidUntil())
                        .putString("SA_SERV_TIME", userSubscription.getServerTime())
                        .putString("SA_UPD_AT_TIME", userSubscription.getUpdatedAt())
                        .apply();
                // The server time is also stored in the AppSettings subscription preference.
                AppSettings.getInstance().getSubscriptionPref().set(userSubscription.getServerTime());
            } else {
                mSharedPreferences
                        .edit()
                        .remove("SA_SUB_VALID")
                        .remove("SA_SERV_TIME")
                        .remove("SA_UPD_AT_TIME")
                        .apply();
                // A missing body clears the same three keys and the preference as a failed request
                // does.
                AppSettings.getInstance().getSubscriptionPref().set((String) null);
            }
        } else {
            mSharedPreferences
                    .edit()
                    .remove("SA_SUB_VALID")
                    .remove("SA_SERV_TIME")
                    .remove("SA_UPD_AT_TIME")
                    .apply();
            AppSettings.getInstance().getSubscriptionPref().set((String) null);
        }

        // Only failures are reported, in a fresh bundle; a successful fetch sends nothing to the
        // receiver.
        if (mResultReceiver != null && !response.isSuccessful()) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle_action", "action_get_user_subscription_info");
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * Stores the team name and owner, or removes them along with the team info flag when no team
     * info is returned.
     */
    private void restGetTeamInfo() throws IOException {
        Response<TeamInfo> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getTeamInfo().execute();
        if (response.isSuccessful() && response.body() != null) {
            TeamInfo userSubscription = response.body();
            if (userSubscription != null) {
                mSharedPreferences
                        .edit()
                        .putString("TEAM_INFO_NAME", userSubscription.getName())
                        .putString("TEAM_INFO_OWNER", userSubscription.getOwner())
                        .apply();
                AppSettings.getInstance().getTeamInfoFlag().set(true);
            } else {
                mSharedPreferences
                        .edit()
                        .remove("TEAM_INFO_NAME")
                        .remove("TEAM_INFO_OWNER")
                        .apply();
                // The flag is set to null rather than false when there is no team info.
                AppSettings.getInstance().getTeamInfoFlag().set((Boolean) null);
            }
        } else {
            mSharedPreferences
                    .edit()
                    .remove("TEAM_INFO_NAME")
                    .remove("TEAM_INFO_OWNER")
                    .apply();
            AppSettings.getInstance().getTeamInfoFlag().set((Boolean) null);
        }

        // As with the subscription, only a failed request reaches the receiver.
        if (mResultReceiver != null && !response.isSuccessful()) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle_action", "action_get_team_info");
            mResultReceiver.send(response.code(), bundle);
        }
    }

    /**
     * The change-password data arrives as a JSON string and is parsed with Gson before it is sent.
     */
    private void restChangePassword(Bundle bundle) throws IOException {
        String json = bundle.getString("bundle_change_password_object");
        ChangePasswordModel changePasswordModel = new Gson().fromJson(json, ChangePasswordModel.class);
        // The serializer used here leaves nulls out of the request body; the request runs even
        // when there is no receiver.
        Response<ApiKey> response = RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey).postUserChangePassword(changePasswordModel).execute();
        if (mResultReceiver != null) {
            if (response.isSuccessful()) {
                // A successful change returns a new ApiKey, which the caller must store; failures
                // carry the error body text.
                bundle.putParcelable("bundle_api_key", response.body());
            } else {
                bundle.putString("bundle_error_body", response.errorBody().string());
            }
            bundle.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), bundle);
        }
    }
}
