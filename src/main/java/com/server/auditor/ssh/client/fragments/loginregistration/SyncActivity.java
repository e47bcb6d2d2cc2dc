/*
 * Onboarding screen with a sync switch that mirrors AppSettings. When sync is already on, the
 * switch is locked on; otherwise turning it on opens LoginActivity for a trial registration with
 * future type 117. Results come back to onActivityResult, which can chain into TrialLoginActivity
 * and closes this screen on result code 1. The switch is refreshed in both onCreate and onResume,
 * so it shows the sync state after returning from those screens.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.utils.ThemeHelper;

import java.util.Timer;
import java.util.TimerTask;

public class SyncActivity extends AppCompatActivity {

    private Switch syncSwitch;
    private ConstraintLayout bottomLayout;

    /**
     * Does nothing before the views are found; when sync is on, the row's click listener is
     * cleared so the row cannot toggle the locked switch.
     */
    private void updateSyncSwitch() {
        if (syncSwitch != null) {
            if (AppSettings.getInstance().isSyncEnabled()) {
                syncSwitch.setChecked(true);
                syncSwitch.setClickable(false);
                bottomLayout.setOnClickListener(null);
            } else {
                syncSwitch.setChecked(false);
                syncSwitch.setClickable(true);
                syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // The login screen opens 250 ms after the switch turns on, and
                            // cancelling the Timer inside its own task ends the Timer's thread
                            // after this single run.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    intent.setAction("sa_action_registration_for_trial");
                                    intent.putExtra("future_type", 117);
                                    startActivityForResult(intent, 3);
                                }
                            }, 250L);
                        }
                    }
                });
                bottomLayout.setOnClickListener(new SyncActivityToggleClickListener(this));
            }
        }
    }

    /**
     * Flips the switch in code, which fires the change listener just as a tap would.
     */
    void toggleSync(View view) {
        syncSwitch.setChecked(!syncSwitch.isChecked());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
            case 4:
                // Code 2 carries the email and password extras, which are forwarded to
                // TrialLoginActivity with onboarding marked as shown; its reply comes back here
                // under request code 4, so this same branch handles it.
                if (resultCode == 2) {
                    Intent intent = new Intent(this, TrialLoginActivity.class);
                    intent.putExtra(TrialLoginActivity.extraName, data.getStringExtra(TrialLoginActivity.extraName));
                    intent.putExtra(TrialLoginActivity.extraPassword, data.getStringExtra(TrialLoginActivity.extraPassword));
                    AppComponent.getInstance().getPreferences().edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
                    startActivityForResult(intent, 4);
                }
                // Code 1 from either screen closes this activity.
                if (resultCode == 1) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.Default);
        syncSwitch = findViewById(R.id.switch_sync);
        bottomLayout = findViewById(R.id.bottom_layout);
        updateSyncSwitch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSyncSwitch();
    }

}
