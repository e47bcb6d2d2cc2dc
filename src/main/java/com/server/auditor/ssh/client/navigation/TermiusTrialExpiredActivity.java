/*
 * Shows the trial-expired screen and keeps back presses from dismissing it. Companion.start opens
 * it only when the application-wide flag reports it isn't shown, assigning an experiment group
 * first. onCreate copies the show_basic_plan extra into a ViewModel, and back presses only bump a
 * click counter held there. The screen closes itself on a matching successful result and clears
 * the shown flag when destroyed.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.preferences.ChoosePlanExperimentMigration;

public final class TermiusTrialExpiredActivity extends AppCompatActivity {

    public static final TermiusTrialExpiredActivity.Companion Companion = new TermiusTrialExpiredActivity.Companion();

    private TermiusTrialExpiredViewModel viewModel;

    private final void lockPortraitOnPhone() {
        Resources res = this.getResources();
        boolean isTablet = res.getBoolean(R.bool.isTablet);
        if (!isTablet) {
            // Orientation constant 1 is portrait; tablets keep free rotation.
            this.setRequestedOrientation(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes only for request code 6273 returning RESULT_OK (-1); any other result leaves the
        // screen open.
        if (requestCode == 6273 && resultCode == -1) {
            this.finish();
        }

    }

    // Back presses are counted instead of closing the screen.
    @Override
    public void onBackPressed() {
        // The LiveData starts without a value, so the first press stores 0 and later presses add
        // one; after three presses the value is 2.
        Integer clickCount = this.viewModel.getClickCount().getValue();
        if (clickCount != null) {
            int count = clickCount;
            this.viewModel.getClickCount().setValue(count + 1);
        } else {
            this.viewModel.getClickCount().setValue(0);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        lockPortraitOnPhone();
        super.onCreate(savedInstanceState);
        // The ViewModel outlives configuration changes, so the counter and plan flag persist
        // across rotation.
        this.viewModel = ViewModelProviders.of(this).get(TermiusTrialExpiredViewModel.class);
        Intent intent = this.getIntent();
        if (intent != null) {
            // Defaults to true when the extra is missing; with a null intent the ViewModel keeps
            // its own default of true.
            this.viewModel.setShowBasicPlan(intent.getBooleanExtra("show_basic_plan", true));
        }

        this.setContentView(R.layout.termius_trial_expired_activity_layout);
    }

    @Override
    protected void onDestroy() {
        // Clears the flag so a later Companion.start can open the screen again.
        TermiusApplication.setTrialExpiredScreenShown(false);
        super.onDestroy();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context, boolean showBasicPlan) {
            // Skipped while the flag is set, which prevents a second copy of the screen; this
            // method never sets the flag itself.
            if (!TermiusApplication.isTrialExpiredScreenShown()) {
                ChoosePlanExperimentMigration.companion.assignExperimentGroup();
                Intent intent = new Intent(context, TermiusTrialExpiredActivity.class);
                intent.putExtra("show_basic_plan", showBasicPlan);
                context.startActivity(intent);
            }

        }
    }
}
