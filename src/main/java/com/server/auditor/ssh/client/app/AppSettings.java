package com.server.auditor.ssh.client.app;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.crypto.CryptoUtils;
import com.server.auditor.ssh.client.crypto.KeyStorage;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.utils.DateUtils2;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Account, plan and crypto state of the app, read from the default preferences, plus the live
 * flags the screens observe. Every plan, trial and pro answer comes from stored server state;
 * with nothing stored the answer is "not paid".
 */
public final class AppSettings {

    /** Device API key and account name, as the sync service stores them. */
    public static final String KEY_API_KEY = "SA_KEY";
    public static final String KEY_USERNAME = "SA_USERNAME";
    /** Base64 salts of the account crypto spec. */
    public static final String KEY_ENCRYPTION_SALT = "SA_ENCRYPTION_SALT";
    public static final String KEY_HMAC_SALT = "SA_HMAC_SALT";
    /** Base64 salt of the local (device-only) key, created on first use. */
    public static final String KEY_LOCAL_SALT = "SA_LOCAL_SALT";

    public static final String KEY_PLAN_TYPE = "SA_PLAN_TYPE";
    public static final String KEY_PRO_MODE_INACTIVE = "key_is_pro_mode_inactive";
    public static final String KEY_EMAIL_VERIFIED = "SA_EMAIL_VERIFIED";
    public static final String KEY_HAS_TEAM = "SA_HAS_TEAM";
    public static final String KEY_TRIAL_ACTIVE = "SA_TRIAL_ACTIVE";
    public static final String KEY_TRIAL_STARTED = "SA_TRIAL_STARTED";
    public static final String KEY_TRIAL_ON_RECORD = "SA_TRIAL_ON_RECORD";
    public static final String KEY_TRIAL_CREATED_AT = "SA_TRIAL_CREATED_AT";
    public static final String KEY_TRIAL_VALID_UNTIL = "SA_TRIAL_VALID_UNTIL";
    public static final String KEY_SUBSCRIPTION_VALID_UNTIL = "SA_SUB_VALID";
    public static final String KEY_SUBSCRIPTION_SERVER_TIME = "SA_SERV_TIME";
    public static final String KEY_SYNC_IN_PROGRESS = "sync_in_progress";
    public static final String KEY_UNAUTHORIZED_REQUEST = "unauthorized_request";
    public static final String KEY_PRO_SHORTCUTS_PROMOTED = "key_pro_shortcuts_promoted_v2.5.5";
    public static final String KEY_HOSTS_COUNT = "SA_HOSTS_COUNT";

    private static final String FREE_PLAN = "Free";
    private static final String STATE_HOSTS_COUNT = "app_settings_hosts_count";

    private static volatile AppSettings sInstance;

    private SharedPreferences mPreferences;
    private ApiKey mApiKey;
    private User mUser;
    private int mHostsCount;

    private final MutableLiveData<Boolean> mSyncInProgress = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mLoggedIn = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mTrial = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mTeam = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mTeamInfo = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mSubscription = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mExpired = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mFreePlan = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mPro = new MutableLiveData<>();
    private final MutableLiveData<String> mUsername = new MutableLiveData<>();

    private final Pref<Boolean> mSyncFlag = new Pref<Boolean>() {
        @Override
        public void set(Boolean value) {
            putOrRemove(KEY_SYNC_IN_PROGRESS, value);
            mSyncInProgress.postValue(value);
        }
    };

    private final Pref<Boolean> mTeamFlag = new Pref<Boolean>() {
        @Override
        public void set(Boolean value) {
            putOrRemove(KEY_HAS_TEAM, value);
            mTeam.postValue(value);
        }
    };

    /** Whether the account has a trial on record, running or ended. */
    private final Pref<Boolean> mTrialFlag = new Pref<Boolean>() {
        @Override
        public void set(Boolean value) {
            putOrRemove(KEY_TRIAL_ON_RECORD, value);
        }
    };

    /** Whether team name and owner are cached; the values themselves are stored by the service. */
    private final Pref<Boolean> mTeamInfoFlag = new Pref<Boolean>() {
        @Override
        public void set(Boolean value) {
            mTeamInfo.postValue(value);
        }
    };

    /** Server time of the last subscription answer; null when there is no subscription data. */
    private final Pref<String> mSubscriptionPref = new Pref<String>() {
        @Override
        public void set(String value) {
            putOrRemove(KEY_SUBSCRIPTION_SERVER_TIME, value);
            mSubscription.postValue(value != null);
            mExpired.postValue(isSubscriptionExpired());
        }
    };

    private final Pref<String> mEncryptionSaltPref = new Pref<String>() {
        @Override
        public void set(String value) {
            putOrRemove(KEY_ENCRYPTION_SALT, value);
        }
    };

    /** One stored value; {@code set(null)} removes it. */
    public abstract static class Pref<T> {
        public abstract void set(T value);
    }

    private AppSettings(SharedPreferences preferences) {
        mPreferences = preferences;
        mHostsCount = preferences.getInt(KEY_HOSTS_COUNT, 0);
        mLoggedIn.postValue(isLoggedIn());
    }

    public static AppSettings getInstance() {
        if (sInstance == null) {
            synchronized (AppSettings.class) {
                if (sInstance == null) {
                    sInstance = new AppSettings(AppComponent.getInstance().getPreferences());
                }
            }
        }
        return sInstance;
    }

    private void putOrRemove(String key, Object value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    private String getString(String key) {
        String value = mPreferences.getString(key, "");
        return value == null ? "" : value;
    }

    // Auth and session

    public Boolean isLoggedIn() {
        return !TextUtils.isEmpty(getString(KEY_API_KEY));
    }

    /** Logged in and the account keys have been derived from the master password. */
    public boolean isAuthenticated() {
        return isLoggedIn() && hasEncryptionKey();
    }

    public boolean hasEncryptionKey() {
        return new KeyStorage().hasKeys();
    }

    public boolean isUnauthorizedRequest() {
        return mPreferences.getBoolean(KEY_UNAUTHORIZED_REQUEST, false);
    }

    /** The device API key; null when none is stored. */
    public synchronized ApiKey getApiKey() {
        if (mApiKey == null) {
            String key = getString(KEY_API_KEY);
            if (!TextUtils.isEmpty(key)) {
                mApiKey = new ApiKey(getString(KEY_USERNAME), key);
            }
        }
        return mApiKey;
    }

    public synchronized void setApiKey(ApiKey apiKey) {
        mApiKey = apiKey;
        mLoggedIn.postValue(isLoggedIn());
    }

    /** Publishes the stored account state to the observers. */
    public void refreshSession() {
        mLoggedIn.postValue(isLoggedIn());
        mPro.postValue(isProModeActive());
        mUsername.postValue(getString(KEY_USERNAME));
    }

    /** Drops the cached key and user so the next reads come from the stored values. */
    public synchronized void resetSession() {
        mApiKey = null;
        mUser = null;
        refreshSession();
    }

    public synchronized void setPreferences(SharedPreferences preferences) {
        mPreferences = preferences;
        mApiKey = null;
        mUser = null;
        refreshSession();
    }

    /** After a rename the cached user is dropped and the new name is posted. */
    public void setUsernameChanged(boolean changed) {
        if (changed) {
            synchronized (this) {
                mUser = null;
            }
            mUsername.postValue(getString(KEY_USERNAME));
        }
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    /** The signed-in account; null when no account name is stored. */
    public synchronized User getUser() {
        if (mUser == null) {
            String username = getString(KEY_USERNAME);
            if (!TextUtils.isEmpty(username)) {
                mUser = new User(username);
            }
        }
        return mUser;
    }

    /** A trial account was just registered: the trial counts as used. */
    public void onTrialRegistered() {
        setTrialStarted(true);
    }

    // Crypto

    public SecretKey getEncryptionSecretKey() {
        return decodeKey(new KeyStorage().getKey(KeyStorage.KeyType2.ENCRIPTION));
    }

    public SecretKey getHmacSecretKey() {
        return decodeKey(new KeyStorage().getKey(KeyStorage.KeyType2.HMAC));
    }

    /** The local key, derived from the master password and kept on this device only. */
    public SecretKey getSecretKey(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return decodeKey(preferences.getString("local_secret_key", ""));
    }

    private static SecretKey decodeKey(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return null;
        }
        return new SecretKeySpec(CryptoUtils.hexToBytes(hex, false), "AES");
    }

    public String getEncryptionSalt() {
        return getString(KEY_ENCRYPTION_SALT);
    }

    public String getHmacSalt() {
        return getString(KEY_HMAC_SALT);
    }

    /** Salt of the local key; 8 random bytes stored on first use. */
    public synchronized byte[] getLocalSalt() {
        String stored = getString(KEY_LOCAL_SALT);
        if (!TextUtils.isEmpty(stored)) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        mPreferences.edit().putString(KEY_LOCAL_SALT, Base64.encodeToString(salt, Base64.NO_WRAP)).commit();
        return salt;
    }

    public byte[] getSalt() {
        return getLocalSalt();
    }

    /** Stores the HMAC salt and returns the setter of the encryption salt. */
    public Pref<String> setCryptoHmacSalt(String hmacSalt) {
        putOrRemove(KEY_HMAC_SALT, hmacSalt);
        return mEncryptionSaltPref;
    }

    // Plan and subscription (server state stored by the sync service)

    public void setPlanType(String planType) {
        putOrRemove(KEY_PLAN_TYPE, planType);
        mFreePlan.postValue(FREE_PLAN.equals(planType));
    }

    public void setProMode(boolean proMode) {
        mPreferences.edit().putBoolean(KEY_PRO_MODE_INACTIVE, !proMode).apply();
        mPro.postValue(isProModeActive());
    }

    public void setEmailVerified(boolean verified) {
        mPreferences.edit().putBoolean(KEY_EMAIL_VERIFIED, verified).apply();
    }

    public boolean isEmailVerified() {
        return mPreferences.getBoolean(KEY_EMAIL_VERIFIED, false);
    }

    public void setTrialActive(boolean active) {
        mPreferences.edit().putBoolean(KEY_TRIAL_ACTIVE, active).apply();
        mTrial.postValue(active);
    }

    public void setTrialStarted(boolean started) {
        mPreferences.edit().putBoolean(KEY_TRIAL_STARTED, started).apply();
    }

    public void setTrialCreatedAt(String createdAt) {
        putOrRemove(KEY_TRIAL_CREATED_AT, createdAt);
    }

    public void setTrialValidUntil(String validUntil) {
        putOrRemove(KEY_TRIAL_VALID_UNTIL, validUntil);
    }

    /** End date of the trial as the server sent it; empty when there is none. */
    public String getTrialDate() {
        return getString(KEY_TRIAL_VALID_UNTIL);
    }

    /**
     * The trial end date: callers compare it with the stored subscription end date to tell a
     * trial subscription from a paid one.
     */
    public String getSubscriptionId() {
        return getTrialDate();
    }

    public String getSubscriptionValidUntil() {
        return getTrialDate();
    }

    public String getSubscriptionPlan() {
        return getString(KEY_PLAN_TYPE);
    }

    /** True unless a stored subscription end date lies in the future. */
    public boolean isSubscriptionExpired() {
        return DateUtils2.toMillis(getString(KEY_SUBSCRIPTION_VALID_UNTIL)) <= System.currentTimeMillis();
    }

    /** The current subscription is the trial: both end dates are stored and equal. */
    public boolean isTrialSubscription() {
        String trialDate = getTrialDate();
        return !TextUtils.isEmpty(trialDate) && trialDate.equals(getString(KEY_SUBSCRIPTION_VALID_UNTIL));
    }

    public boolean isTrialUsed() {
        return mPreferences.getBoolean(KEY_TRIAL_STARTED, false)
                || !TextUtils.isEmpty(getString(KEY_TRIAL_CREATED_AT));
    }

    public boolean isTrialUser() {
        return isLoggedIn() && mPreferences.getBoolean(KEY_TRIAL_ON_RECORD, false);
    }

    /** Logged in and the server reported pro mode for the account. */
    public boolean isProModeActive() {
        return isLoggedIn() && !mPreferences.getBoolean(KEY_PRO_MODE_INACTIVE, true);
    }

    public boolean isProAccount() {
        return isProModeActive();
    }

    public boolean isProUser() {
        return isProModeActive();
    }

    public boolean isPremiumAccount() {
        return isProModeActive();
    }

    public boolean isPremiumAvailable() {
        return isProModeActive();
    }

    public boolean hasProFeatures() {
        return isProModeActive();
    }

    public boolean isProFeaturesEnabled() {
        return isProModeActive();
    }

    public boolean isBaseFeatureEnabled() {
        return isProModeActive();
    }

    public boolean isExtendedFeatureEnabled() {
        return isProModeActive();
    }

    public boolean isAdvancedFeaturesEnabled() {
        return isProModeActive();
    }

    public boolean isTeamModeEnabled() {
        return isLoggedIn() && mPreferences.getBoolean(KEY_HAS_TEAM, false);
    }

    /** Syncing keys and passwords needs pro features. */
    public Boolean isIdentitySyncLocked() {
        return !hasProFeatures();
    }

    public boolean isWidgetEnabled() {
        return isProModeActive();
    }

    public boolean isFingerprintAllowed() {
        return hasProFeatures();
    }

    public boolean isParseHistoryAvailable() {
        return hasProFeatures();
    }

    /** Data syncs for a logged-in account with pro features. */
    public boolean isSyncEnabled() {
        return isProModeActive();
    }

    public boolean isSyncAvailable() {
        return isSyncEnabled();
    }

    // Features of the app itself, not tied to a plan

    public boolean isMultiSessionEnabled() {
        return true;
    }

    public boolean isExtraTabEnabled() {
        return true;
    }

    public boolean isTabsEnabled() {
        return true;
    }

    public boolean isSnippetsEnabled() {
        return true;
    }

    public boolean isLocalDiscoveryEnabled() {
        return true;
    }

    public boolean isLocalHostsSearchEnabled() {
        return true;
    }

    /** App-open reports follow the user's analytics setting (off unless turned on). */
    public boolean shouldReportAppOpened() {
        Context context = TermiusApplication.getAppContext();
        return mPreferences.getBoolean(context.getString(R.string.settings_key_enable_sending_ga), false);
    }

    /** Pro shortcuts are added once, for accounts with pro features. */
    public boolean shouldPromoteProShortcuts() {
        return hasProFeatures() && !mPreferences.getBoolean(KEY_PRO_SHORTCUTS_PROMOTED, false);
    }

    // Flags written by the sync service

    public Pref<Boolean> getSyncFlag() {
        return mSyncFlag;
    }

    public Pref<Boolean> getTeamFlag() {
        return mTeamFlag;
    }

    public Pref<Boolean> getTrialFlag() {
        return mTrialFlag;
    }

    public Pref<Boolean> getTeamInfoFlag() {
        return mTeamInfoFlag;
    }

    public Pref<String> getSubscriptionPref() {
        return mSubscriptionPref;
    }

    // Live state; null until the state is known

    /** Whether a sync runs now. */
    public MutableLiveData<Boolean> getSyncInProgress() {
        return mSyncInProgress;
    }

    public MutableLiveData<Boolean> getLoggedInLiveData() {
        return mLoggedIn;
    }

    public MutableLiveData<Boolean> getTrialLiveData() {
        return mTrial;
    }

    public MutableLiveData<Boolean> getHasTeamLiveData() {
        return mTeam;
    }

    public MutableLiveData<Boolean> getTeamInfo() {
        return mTeamInfo;
    }

    /** Whether subscription data was received from the server. */
    public MutableLiveData<Boolean> getSubscriptionState() {
        return mSubscription;
    }

    public MutableLiveData<Boolean> getExpiredState() {
        return mExpired;
    }

    public MutableLiveData<Boolean> getFreePlanState() {
        return mFreePlan;
    }

    public MutableLiveData<Boolean> getProState() {
        return mPro;
    }

    /** The account name, posted again after it changed. */
    public MutableLiveData<String> getUsernameState() {
        return mUsername;
    }

    // Misc

    public void updateHostsCount(int count) {
        mHostsCount = count;
    }

    /** Writes the in-memory counters to the preferences. */
    public void saveSettings() {
        mPreferences.edit().putInt(KEY_HOSTS_COUNT, mHostsCount).apply();
    }

    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putInt(STATE_HOSTS_COUNT, mHostsCount);
        }
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            mHostsCount = savedState.getInt(STATE_HOSTS_COUNT, mHostsCount);
        }
    }
}
