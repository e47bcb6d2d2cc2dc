package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.KeyStorage;
import com.server.auditor.ssh.client.crypto.MasterPasswordDialog;
import com.server.auditor.ssh.client.crypto.SecretKeyManager;
import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;
import com.server.auditor.ssh.client.crypto.keys.KeyHolder;
import com.server.auditor.ssh.client.synchronization.api.adapters.UnauthorizedApiResponseEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Starts the account and sync requests of {@link SyncIntentService} and hands their results to
 * the registered listeners, on the main thread.
 * <p>
 * Every request carries the stored API key and a result receiver. Requests that act on the
 * account are not started without an API key; data syncs also need the sync feature of the plan.
 */
public class SyncServiceHelper {

    private static final String KEY_SYNC_IDENTITIES = "use_sync_keys_and_passwords";
    private static final String KEY_LAST_SYNCED_TIME = "Last Synced Time for bulk";

    private final Context mContext;
    private final List<SyncCallbackResultReceiver> mListeners = new CopyOnWriteArrayList<>();
    private final ResultReceiver mResultReceiver;

    public SyncServiceHelper(Context context) {
        mContext = context.getApplicationContext();
        final SyncCallbackResultReceiver receiver = new SyncServiceHelperCallbackReceiver(this);
        mResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                receiver.onServiceCallback(resultCode, resultData);
            }
        };
    }

    /** Keys and identities sync when the user turned it on and the plan allows it. */
    public static boolean isIdentitySynced() {
        return AppComponent.getInstance().getPreferences().getBoolean(KEY_SYNC_IDENTITIES, false)
                && !AppSettings.getInstance().isIdentitySyncLocked();
    }

    /**
     * Hands a service result to every listener of the helper. A 401 that no listener takes is
     * posted as {@link UnauthorizedApiResponseEvent}.
     */
    public static void onServiceResult(SyncServiceHelper helper, int resultCode,
                                       Bundle resultData) {
        Bundle data = resultData != null ? resultData : new Bundle();
        for (SyncCallbackResultReceiver listener : helper.mListeners) {
            listener.onServiceCallback(resultCode, data);
        }
        if (resultCode == 401 && helper.mListeners.isEmpty()) {
            BusProvider.getInstance().post(new UnauthorizedApiResponseEvent());
        }
    }

    /**
     * Called each time one of the account keys is stored; tells the callback once both are.
     */
    public static void generateKeysAndNotify(KeyStorage keyStorage, String keyName,
                                             KeyStoredCallback callback) {
        Timber.d("Account key stored: %s", keyName);
        if (keyStorage.hasKeys() && callback != null) {
            callback.onKeyStored();
        }
    }

    public void addListener(SyncCallbackResultReceiver listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SyncCallbackResultReceiver listener) {
        mListeners.remove(listener);
    }

    // Account

    public void startTeamMembershipChecking(UserAuthModel userAuthModel) {
        startService("action_check_team_membership", UserAuthModel.BUNDLE_KEY, userAuthModel);
    }

    public void startExperimentalLogin(UserAuthModel userAuthModel) {
        startService("action_login", UserAuthModel.BUNDLE_KEY, userAuthModel);
    }

    /** Login again after a 401, with the master password the user entered. */
    public void startExperimentalReLogin(UserAuthModel userAuthModel) {
        startService("action_relogin", UserAuthModel.BUNDLE_KEY, userAuthModel);
    }

    /** Logs this device out on the server; the result (204) comes at once. */
    public void startExperimentalLogout() {
        startAccountService("action_logout", new Bundle());
    }

    /** Trades an API key of the old format for a device key. */
    public void migrateAPI(MigrationDeviceModel device) {
        Bundle extras = new Bundle();
        extras.putParcelable(MigrationDeviceModel.BUNDLE_KEY, device);
        startAccountService("action_api_migration", extras);
    }

    /** Asks the server to mail password reset instructions to this address. */
    public void resetPassword(String email) {
        startService("action_reset_password", "bundle_user_object", new User(email));
    }

    public void checkUserName(String username) {
        Bundle extras = new Bundle();
        extras.putString("bundle_username", username);
        startService("action_check_username", extras);
    }

    public void registration(User user) {
        startService("action_registration", "bundle_user_object", user);
    }

    public void registrationForTrial(User user, boolean sendSyncEmail) {
        Bundle extras = new Bundle();
        extras.putParcelable("bundle_user_object", user);
        extras.putBoolean("send_sync_email", sendSyncEmail);
        startService("action_registration_for_trial", extras);
    }

    /**
     * After a login: stores the API key from the login result under the account name, then
     * derives the account keys from the password. The callback runs once both keys are stored.
     */
    public void generateKeys(KeyStoredCallback callback, Bundle loginResult, String username,
                             String password) {
        ApiKey apiKey = loginResult != null
                ? (ApiKey) loginResult.getParcelable("bundle_api_key") : null;
        if (apiKey == null) {
            Timber.e("Login result without an API key");
            return;
        }
        saveApiKey(apiKey, username);
        deriveKeys(password, callback);
    }

    /** Stores the API key (and the salts it carries) as the signed-in account's. */
    public static void saveApiKey(ApiKey apiKey, String username) {
        SharedPreferences preferences = AppComponent.getInstance().getPreferences();
        apiKey.setUsername(username);
        apiKey.saveToPreferences(preferences.edit()).commit();
        preferences.edit().remove(AppSettings.KEY_UNAUTHORIZED_REQUEST).apply();
        AppSettings.getInstance().resetSession();
        AppSettings.getInstance().setApiKey(apiKey);
    }

    /**
     * Derives the encryption and HMAC keys from the master password with the stored salts and
     * stores them in place of the old ones. The callback runs once both are stored.
     */
    public static void deriveKeys(String password, KeyStoredCallback callback) {
        MasterPasswordDialog.storeMasterPasswordHash(password);
        KeyStorage keyStorage = new KeyStorage();
        keyStorage.removeKey(KeyStorage.KeyType2.ENCRIPTION);
        keyStorage.removeKey(KeyStorage.KeyType2.HMAC);

        SecretKeyManager encryptionKeyManager = new SecretKeyManager();
        encryptionKeyManager.setListener(new KeyHolder(KeyStorage.KeyType2.ENCRIPTION, keyStorage,
                new SyncServiceHelperKeyStoredCallback(keyStorage,
                        KeyStorage.KeyType2.ENCRIPTION.name(), callback)));
        SecretKeyManager hmacKeyManager = new SecretKeyManager();
        hmacKeyManager.setListener(new KeyHolder(KeyStorage.KeyType2.HMAC, keyStorage,
                new SyncServiceHelperKeyStoredCallback(keyStorage,
                        KeyStorage.KeyType2.HMAC.name(), callback)));
        encryptionKeyManager.saveEncryptionKeyAsync(password);
        hmacKeyManager.saveHmacKeyAsync(password);
    }

    public void activateDevice() {
        startAccountService("action_activate_current_mobile_device", new Bundle());
    }

    public void getUserProfile() {
        startAccountService("action_get_user_profile", new Bundle());
    }

    public void getUserSubscriptionInfo() {
        startAccountService("action_get_user_subscription_info", new Bundle());
    }

    public void getUserTeamInfo() {
        startAccountService("action_get_team_info", new Bundle());
    }

    public void getTrialStatus() {
        startAccountService("action_get_trial_status", new Bundle());
    }

    public void putSettings(SASettings settings) {
        Bundle extras = new Bundle();
        extras.putParcelable("bundle_sa_settings", settings);
        startAccountService("action_put_settings", extras);
    }

    /** The first settings of a new account: the device's current values go up as they are. */
    public void putSettingsFirstly(SASettings settings) {
        putSettings(settings);
    }

    public void requestChangeUsername(ChangeUsernameModel model) {
        Bundle extras = new Bundle();
        extras.putParcelable("bundle_user_object", model);
        startAccountService("action_change_username", extras);
    }

    public void requestVerifyEmail() {
        startAccountService("action_verify_email", new Bundle());
    }

    /** Checks the account password; the result is 200 when it is right and 401 when not. */
    public void requestVerifyPassword(String password) {
        Bundle extras = new Bundle();
        extras.putString("password_for_check", password);
        startAccountService("action_check_password", extras);
    }

    public void changePassword(ChangePasswordModel model) {
        Bundle extras = new Bundle();
        extras.putString("bundle_change_password_object", new Gson().toJson(model));
        startAccountService("action_change_password", extras);
    }

    /** New salts for the account keys; the service stores them. */
    public void regenerateCryptoSpecs() {
        startAccountService("action_regenerate_crypto_specs", new Bundle());
    }

    // Data sync

    /**
     * Uploads local changes and merges the server's; the first sync of an account downloads
     * everything instead.
     */
    public void startFullSync() {
        if (!isSyncAllowed()) {
            return;
        }
        String lastSynced = AppComponent.getInstance().getPreferences()
                .getString(KEY_LAST_SYNCED_TIME, "");
        startService(TextUtils.isEmpty(lastSynced) ? "action_first_sync" : "action_full_sync",
                new Bundle());
    }

    /**
     * Replaces the synced local data with the account's. When reloadIdentity is true the caller
     * has already turned identity sync on, so keys and identities come along.
     */
    public void reloadAllData(boolean reloadIdentity) {
        if (!isSyncAllowed()) {
            return;
        }
        Timber.d("Reload all data, identities: %b", reloadIdentity);
        startService("action_reload_all_data", new Bundle());
    }

    /**
     * Uploads local history and deletions and loads a page of the account's history; null
     * limit or offset means the first page of the default size.
     */
    public void startHistorySync(Integer limit, Integer offset) {
        if (!isSyncAllowed()) {
            return;
        }
        Intent intent = new Intent(mContext, HistorySyncService.class);
        if (limit != null) {
            intent.putExtra(HistorySyncService.HISTORY_LIMIT, limit.intValue());
        }
        if (offset != null) {
            intent.putExtra(HistorySyncService.HISTORY_OFFSET, offset.intValue());
        }
        startService(intent);
    }

    private static boolean isSyncAllowed() {
        AppSettings settings = AppSettings.getInstance();
        return settings.isLoggedIn() && settings.isSyncEnabled();
    }

    private void startAccountService(String action, Bundle extras) {
        if (AppSettings.getInstance().getApiKey() == null) {
            Timber.d("%s skipped: not logged in", action);
            return;
        }
        startService(action, extras);
    }

    private void startService(String action, String key, Parcelable value) {
        Bundle extras = new Bundle();
        extras.putParcelable(key, value);
        startService(action, extras);
    }

    private void startService(String action, Bundle extras) {
        Intent intent = new Intent(mContext, SyncIntentService.class);
        intent.setAction(action);
        intent.putExtras(extras);
        intent.putExtra("bundle_result_receiver", mResultReceiver);
        ApiKey apiKey = AppSettings.getInstance().getApiKey();
        if (apiKey != null) {
            intent.putExtra("bundle_api_key", apiKey);
        }
        startService(intent);
    }

    private void startService(Intent intent) {
        try {
            mContext.startService(intent);
        } catch (IllegalStateException e) {
            // Android 8+ refuses services started while the app is in the background.
            Timber.w(e, "Sync request not started: %s", intent.getAction());
        }
    }
}
