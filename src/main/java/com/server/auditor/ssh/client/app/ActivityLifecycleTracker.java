/*
 * Counts started but not yet stopped activities to detect foreground and background moves. A start
 * from zero reports app-open when settings allow and runs the expired-lock check; other starts
 * refresh the unlock time. When the count drops to zero, the unlock time is recorded.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.server.auditor.ssh.client.pincode.AppLockManager;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Started minus stopped activities; zero means none is visible.
     */
    private int activityCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        timber.log.Timber.d("AppController status > onActivityCreated: activities " + this.activityCount + " is cold start = " + TermiusApplication.isColdStart());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        timber.log.Timber.d("AppController status > onActivityDestroyed: activities " + this.activityCount);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        int i = 4 | 0;
        // Android starts the next activity before stopping the previous one, so in-app navigation
        // goes 1, 2, 1 and only a return from background sees zero here.
        if (this.activityCount == 0) {
            AppSettings a2 = AppSettings.getInstance();
            if (a2.shouldReportAppOpened()) {
                System.out.println("--- appOpened");
                AnalyticsTracker.getInstance().reportAppOpened();
            }
            timber.log.Timber.d("AppController status > onActivityStarted:  app went to foreground");
            new AppLockManager().lockIfExpired(activity);
        } else {
            new AppLockManager().refreshUnlockTime((Context) activity);
        }
        // Incremented after the check, so the check sees the count before this activity.
        this.activityCount++;
        // Cleared after the first start, so later creations log false.
        TermiusApplication.setColdStart(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decremented first; stopping the last visible activity (1 to 0) takes the background
        // path.
        this.activityCount--;
        if (this.activityCount == 0) {
            timber.log.Timber.d("AppController status > onActivityStopped: app went to background");
            new AppLockManager().recordUnlockTime((Context) activity);
        }
    }
}
