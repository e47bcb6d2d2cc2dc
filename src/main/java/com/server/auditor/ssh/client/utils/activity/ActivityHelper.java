package com.server.auditor.ssh.client.utils.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.server.auditor.ssh.client.R;

/**
 * Window set-up shared by the top-level screens.
 */
public class ActivityHelper {

    /**
     * Gives the app's entry in the recent-apps list the app label and primary colour.
     */
    public static void setup(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || activity == null) {
            return;
        }
        String label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        int color = ContextCompat.getColor(activity, R.color.primary_b16);
        activity.setTaskDescription(new ActivityManager.TaskDescription(label, null, color));
    }
}
