/*
 * Shows a thank-you screen after subscribing and sends the user on when they are done. start opens
 * it with FLAG_ACTIVITY_CLEAR_TOP. onCreate locks phones to portrait, inflates the layout, applies
 * the dark promo theme and resets a stored promo flag. finishAction routes to registration or the
 * user profile and closes this screen. The window is marked secure only while paused.
 */
package com.server.auditor.ssh.client.navigation.updater;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.utils.ThemeHelper;

public class ThanksForSubscribing extends AppCompatActivity {

    private void applyPromoTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.DarkPromo);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ThanksForSubscribing.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void lockPortraitOnPhone() {
        // The R.bool.isTablet resource decides: tablets keep free rotation, phones are fixed to
        // portrait.
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Logged-out users go to LoginActivity with the "sa_action_registration" action; logged-in
     * users go to the profile with CLEAR_TOP. In both cases this screen then finishes. The View
     * argument is not read.
     */
    public void finishAction(View v) {
        if (!AppSettings.getInstance().isLoggedIn()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setAction("sa_action_registration");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The orientation request comes before super.onCreate and before the layout is set.
        lockPortraitOnPhone();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thanks_for_subscribing_layout);
        applyPromoTheme();
        // Writes false to IS_TRIAL_PROMO_SHOWED each time this screen is created; apply saves
        // without blocking.
        AppComponent.getInstance().getPreferences().edit().
                putBoolean("IS_TRIAL_PROMO_SHOWED", false).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // FLAG_SECURE is set on pause and cleared again in onResume, so the window is secure only
        // while out of the foreground.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
