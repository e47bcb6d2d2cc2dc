/*
 * Robolectric tests of how AppSettings derives login, pro, trial and subscription state from the
 * SharedPreferences that AppComponent supplies. setUp rebuilds both singletons. Each test then
 * writes preferences directly, either through the settings setters or by editing keys, and checks
 * the flags that result.
 */
package com.server.auditor.ssh.client.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.DateUtils2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private SharedPreferences preferences;
    private AppSettings settings;

    @Before
    public void setUp() {
        // Each test is a fresh process: drop the singletons an earlier test's application made.
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        preferences = AppComponent.getInstance().getPreferences();
        settings = AppSettings.getInstance();
    }

    /**
     * Gives the current time moved by a number of days, negative for the past, in the DateUtils2
     * text form the tests store. For example, -1 gives yesterday at the same hour.
     */
    private static String daysFromNow(int days) {
        return DateUtils2.fromDate(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)));
    }

    @Test
    public void nothingStoredIsLoggedOutFreeAndExpired() {
        assertFalse(settings.isLoggedIn());
        assertFalse(settings.isProModeActive());
        assertFalse(settings.isSyncEnabled());
        assertFalse(settings.isTrialUser());
        assertFalse(settings.isTrialSubscription());
        assertTrue(settings.isSubscriptionExpired());
        assertTrue(TermiusApplication.isSyncBlocked(null));
    }

    @Test
    public void proNeedsLoginAndTheServerProFlag() {
        // The pro flag alone is not enough, because with no stored ApiKey the user is logged out
        // and pro stays inactive.
        settings.setProMode(true);
        assertFalse(settings.isProModeActive());

        // Saving an ApiKey is what logs the user in, and from then on the stored pro flag turns on
        // both pro mode and sync.
        new ApiKey("user@example.com", "device-key").saveToPreferences(preferences.edit()).apply();
        assertTrue(settings.isLoggedIn());
        assertTrue(settings.isProModeActive());
        assertTrue(settings.isSyncEnabled());

        // Clearing pro while still logged in turns pro off, and identity sync is then expected to
        // be locked.
        settings.setProMode(false);
        assertFalse(settings.isProModeActive());
        assertTrue(settings.isIdentitySyncLocked());
    }

    @Test
    public void trialSubscriptionIsTheOneEndingOnTheTrialDate() {
        String trialEnd = daysFromNow(7);
        settings.setTrialValidUntil(trialEnd);
        // The trial counts as a trial subscription only while the subscription end is the same
        // date string as the trial end. A year-long end date breaks the match.
        preferences.edit().putString(AppSettings.KEY_SUBSCRIPTION_VALID_UNTIL, trialEnd).apply();
        assertTrue(settings.isTrialSubscription());

        preferences.edit().putString(AppSettings.KEY_SUBSCRIPTION_VALID_UNTIL, daysFromNow(365)).apply();
        assertFalse(settings.isTrialSubscription());
    }

    @Test
    public void subscriptionExpiresAtItsEndDate() {
        preferences.edit().putString(AppSettings.KEY_SUBSCRIPTION_VALID_UNTIL, daysFromNow(3)).apply();
        assertFalse(settings.isSubscriptionExpired());

        preferences.edit().putString(AppSettings.KEY_SUBSCRIPTION_VALID_UNTIL, daysFromNow(-1)).apply();
        assertTrue(settings.isSubscriptionExpired());

        // A value that cannot be parsed counts as expired, the same as a date one day in the past.
        preferences.edit().putString(AppSettings.KEY_SUBSCRIPTION_VALID_UNTIL, "not a date").apply();
        assertTrue(settings.isSubscriptionExpired());
    }
}
