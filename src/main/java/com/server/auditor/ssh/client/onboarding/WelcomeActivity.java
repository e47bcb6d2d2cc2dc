/*
 * Runs the first-run welcome screen, which offers trial registration, login or skipping.
 * Registration and login launch LoginActivity for result as requests 3 and 4. Skipping marks
 * onboarding as shown, sets the Free plan and finishes. A returned result 2 forwards credentials
 * to TrialLoginActivity, also as request 4, and a result 1 closes this screen with RESULT_OK.
 * Buttons are disabled when tapped and enabled again in onResume, which blocks repeated launches
 * while a child screen opens.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;

public class WelcomeActivity extends Activity implements View.OnClickListener {

    /**
     * Preference key recording that onboarding was shown; OnboardingActivity writes it too.
     */
    public static String onboardingShownKey = "onboarding";

    private void lockPortraitOrientation() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Both click hooks funnel into onClick, which dispatches on the view id.
     */
    void onFinishClick(View v) {
        onClick(v);
    }

    private void applyDarkTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.DefaultDark);
    }

    void onCreateAccountClick(View v) {
        onClick(v);
    }

    /**
     * Requests 3 and 4 share handling. Example: registration returns 2 with name and password, and
     * TrialLoginActivity starts as request 4. Its result 1 for a regular login lands here again,
     * and the data is passed on with RESULT_OK before finishing. Other result codes leave the
     * screen open with its buttons re-enabled by onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
            case 4:
                if (resultCode == 2) {
                    Intent trialLoginIntent = new Intent(this, TrialLoginActivity.class);
                    trialLoginIntent.putExtra(TrialLoginActivity.extraName, data.getStringExtra(TrialLoginActivity.extraName));
                    trialLoginIntent.putExtra(TrialLoginActivity.extraPassword, data.getStringExtra(TrialLoginActivity.extraPassword));
                    AppComponent.getInstance().getPreferences().edit()
                            .putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
                    startActivityForResult(trialLoginIntent, 4);
                }
                if (resultCode == 1) {
                    setResult(RESULT_OK, data);
                    AppComponent.getInstance().getPreferences().edit()
                            .putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back counts as skipping and does the same preference, plan and analytics steps as the finish
     * button.
     */
    @Override
    public void onBackPressed() {
        AppComponent.getInstance().getPreferences().edit()
                .putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
        AppSettings.getInstance().setPlanType("Free");
        AnalyticsManager.getInstance().trackWelcomeSkipped();
        super.onBackPressed();
    }

    /**
     * Any id other than the create-account and login buttons takes the skip path. future_type 109
     * tags registrations started from this screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_account_button:
                View button = findViewById(R.id.create_account_button);
                if (button != null) {
                    button.setEnabled(false);
                }
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setAction("sa_action_registration_for_trial");
                intent.putExtra("future_type", 109);
                startActivityForResult(intent, 3);
                break;
            case R.id.login_button:
                View loginButton = findViewById(R.id.login_button);
                if (loginButton != null) {
                    loginButton.setEnabled(false);
                }
                Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.setAction("sa_action_login");
                startActivityForResult(loginIntent, 4);
                break;
            default:
                View finishButton = findViewById(R.id.finish_button);
                if (finishButton != null) {
                    finishButton.setEnabled(false);
                }
                AppComponent.getInstance().getPreferences().edit()
                        .putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
                AppSettings.getInstance().setPlanType("Free");
                AnalyticsManager.getInstance().trackWelcomeSkipped();
                finish();
                break;
        }
    }

    /**
     * The login button may be absent from the layout, hence the null check; the create-account and
     * finish buttons are looked up without one.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        lockPortraitOrientation();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        applyDarkTheme();

        View createAccountButton = findViewById(R.id.create_account_button);
        View finishButton = findViewById(R.id.finish_button);

        createAccountButton.setOnClickListener(new WelcomeCreateAccountClickListener(this));
        finishButton.setOnClickListener(new WelcomeFinishClickListener(this));
        if (findViewById(R.id.login_button) != null) findViewById(R.id.login_button).setOnClickListener(this);

        AnalyticsManager.getInstance().trackWelcomeShown();
    }

    /**
     * Re-enables the buttons disabled on tap, so they work again after returning from a child
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        View loginButton = findViewById(R.id.login_button);
        if (loginButton != null) {
            loginButton.setEnabled(true);
        }

        View create_account_button = findViewById(R.id.create_account_button);
        if (create_account_button != null) {
            create_account_button.setEnabled(true);
        }

        View finish_button = findViewById(R.id.finish_button);
        if (finish_button != null) {
            finish_button.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

}
