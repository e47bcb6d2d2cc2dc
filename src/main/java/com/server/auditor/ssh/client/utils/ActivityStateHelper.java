package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Lets go of what a stopped activity still holds on to.
 */
public class ActivityStateHelper {

    /**
     * Hides the soft keyboard and drops the focused view, so the input method no longer keeps a
     * reference to this activity's views while it is in the background.
     */
    public static void release(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        focused.clearFocus();
    }
}
