package com.server.auditor.ssh.client.utils.dialogs;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity;

/**
 * Screens the main activity may have to show on start, before anything else is prompted.
 */
public class StartupChecker {

    private final SshNavigationDrawerActivity activity;

    public StartupChecker(SshNavigationDrawerActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows the choose-plan screen to a logged-in user whose subscription or trial has run out
     * (an end date is stored and has passed), unless it is already on screen. Returns true when a
     * screen was started.
     */
    public boolean check() {
        AppSettings settings = AppSettings.getInstance();
        if (!Boolean.TRUE.equals(settings.isLoggedIn())
                || TextUtils.isEmpty(settings.getSubscriptionValidUntil())
                || !settings.isSubscriptionExpired()
                || TermiusApplication.isTrialExpiredScreenShown()) {
            return false;
        }
        TermiusTrialExpiredActivity.Companion.start(activity, true);
        return true;
    }
}
