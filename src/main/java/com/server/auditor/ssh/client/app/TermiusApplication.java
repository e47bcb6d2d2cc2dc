package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.server.auditor.ssh.client.app.preferences.PreferencesMigrator;
import com.server.auditor.ssh.client.crypto.CryptoUtils;

import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Application entry: keeps the process-wide instance, upgrades stored preferences and tracks
 * foreground/background moves of the activities.
 */
public class TermiusApplication extends Application {

    /** This build ships no premium flavour. */
    private static final boolean PREMIUM_BUILD = false;

    private static TermiusApplication sInstance;

    /** True from process start until the first activity has started. */
    private static volatile boolean sColdStart = true;
    private static volatile boolean sTrialExpiredScreenShown;
    /** Set when the user logged out in this process; cleared by a successful login. */
    private static volatile boolean sLoggedOut;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Log output only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Timber.plant(new Timber.DebugTree());
        }
        PreferencesMigrator.migrate(this);
        Fresco.initialize(this);
        createLocalKeyOnce();
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }

    /** The device-only key that encrypts stored passwords, keys and credentials (AppSettings.getSecretKey): made on the first start. */
    private void createLocalKeyOnce() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (TextUtils.isEmpty(preferences.getString("local_secret_key", ""))) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            preferences.edit().putString("local_secret_key", CryptoUtils.keyToHex(new SecretKeySpec(key, "AES"))).apply();
        }
    }

    public static TermiusApplication getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    public static Context getTermiusAppContext() {
        return getAppContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static Context d() {
        return getAppContext();
    }

    /**
     * A fresh process must show the lock screen (when one is set up) whatever unlock time an
     * earlier process stored, so the lock is forced until the first activity has started.
     */
    public static boolean isLockForced() {
        return sColdStart;
    }

    /** Sync runs only for a logged-in account that has not logged out in this process. */
    public static boolean isSyncBlocked(Activity activity) {
        return sLoggedOut || !Boolean.TRUE.equals(AppSettings.getInstance().isLoggedIn());
    }

    public static boolean isPremiumBuild() {
        return PREMIUM_BUILD;
    }

    public static boolean isTrialExpiredScreenShown() {
        return sTrialExpiredScreenShown;
    }

    public static void setTrialExpiredScreenShown(boolean shown) {
        sTrialExpiredScreenShown = shown;
    }

    public static boolean isColdStart() {
        return sColdStart;
    }

    public static void setColdStart(boolean coldStart) {
        sColdStart = coldStart;
    }

    public static void setLoggedOut(boolean loggedOut) {
        sLoggedOut = loggedOut;
    }
}
