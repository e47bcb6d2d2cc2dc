/*
 * Decides whether a signed-out user should be shown the premium features screen, and opens it when
 * due. shouldShowPurchaseScreen compares the app's first install time and a timestamp kept in
 * default shared preferences against a 30-day window. If both checks pass, it records the current
 * time and launches the screen. As a result the prompt appears at most once per 30 days, and only
 * once the app has been installed for 30 days.
 */
package com.server.auditor.ssh.client.billing;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;

public class PremiumPromptHelper {
    private final AppCompatActivity activity;
    private final SharedPreferences preferences;

    public PremiumPromptHelper(AppCompatActivity activity) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void openPremiumFeatures() {
        TermiusPremiumFeaturesListActivity
                .launch(activity, false);
    }

    public boolean shouldShowPurchaseScreen() {
        // Logged-in users never get the prompt, and no timestamp is written for them.
        if (AppSettings.getInstance().isLoggedIn()) return false;

        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // Both windows below use 1000L so the product is computed as a long: 30 days is
            // 2,592,000,000 ms, which is above the int maximum of 2,147,483,647.
            long firstInstallTime = packageInfo.firstInstallTime;

            // 30 days
            if ((System.currentTimeMillis() - firstInstallTime > 1000L * 60 * 60 * 24 * 30)) {
                // Defaults to 0 when the screen was never shown, so the first check after the
                // install window always passes.
                long showPurchaseScreenDate = preferences
                        .getLong("date_shown_purchase_screen", 0);

                if (System.currentTimeMillis() - showPurchaseScreenDate > 1000L * 60 * 60 * 24 * 30) {
                    // The timestamp is saved before launching, so a second call right afterwards
                    // returns false.
                    preferences.edit()
                            .putLong("date_shown_purchase_screen", System.currentTimeMillis())
                            .apply();
                    openPremiumFeatures();

                    return true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }
}
