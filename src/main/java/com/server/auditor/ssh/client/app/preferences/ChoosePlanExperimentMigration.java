/*
 * Puts a user into choose-plan group A or B once, based on a 0 or 1 from GroupRandomizer. The
 * should_init flag defaults to true, so the first call assigns a group, and the flag is set false
 * in the same edit. Later calls therefore keep the stored group. After assignment it calls
 * trackExperimentGroup, which only reads the stored group, and flushAnalytics pushes pending
 * AnalyticsManager events.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;

public final class ChoosePlanExperimentMigration {

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final void assignExperimentGroup() {
            AppComponent appComponent = AppComponent.getInstance();
            SharedPreferences sharedPreferences = appComponent.getPreferences();
            if (sharedPreferences.getBoolean("should_init_choose_plan_experiment", true)) {
                // Bucket 0 stores GroupA and bucket 1 stores GroupB, and each branch clears the
                // init flag in the same apply.
                if (new GroupRandomizer().randomBucket() == 0) {
                    sharedPreferences.edit().putBoolean("should_init_choose_plan_experiment", false)
                            .putString("choose_plan_experiment_group", "GroupA").apply();
                } else {
                    sharedPreferences.edit().putBoolean("should_init_choose_plan_experiment", false)
                            .putString("choose_plan_experiment_group", "GroupB").apply();
                }
                AnalyticsManager tracker = AnalyticsManager.getInstance();
                trackExperimentGroup(tracker);
            }
        }

        public final void trackExperimentGroup(AnalyticsManager avoAnalytics) {
            AppComponent appComponent = AppComponent.getInstance();
            SharedPreferences sharedPreferences = appComponent.getPreferences();
            // Skipped when no group has been stored yet.
            if (sharedPreferences.contains("choose_plan_experiment_group")) {
                // The stored group is read, but nothing is reported to the tracker.
                String group = sharedPreferences.getString("choose_plan_experiment_group", "");
                (group == null ? "" : group).length();
            }
        }

        public final void flushAnalytics() {
            AnalyticsManager.getInstance().flush();
        }
    }
}
