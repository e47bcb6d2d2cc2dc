/*
 * Base activity for the SSH client's screens, mainly driving lifecycle work through a shared event
 * bus. onCreate restores AppSettings and loads the default SharedPreferences, which
 * showHotkeysHint, onStart and onStop all read. When onStop finds no foreground process for the
 * package, or the screen off, it posts a session-timeout IdHolder, sets the "is_app_goes_from_bg"
 * flag and sends a broadcast. The next onStart stops the background timer and posts a SyncEvent;
 * if the flag is set and sync is not blocked, it starts a full sync, then clears the flag. While
 * paused the window is marked secure, and subclasses can intercept keys or change how content is
 * laid out.
 */
package com.server.auditor.ssh.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.bindings.HintTextBinding;
import com.server.auditor.ssh.client.connection.events.IdHolder;
import com.server.auditor.ssh.client.events.session.SyncEvent;
import com.server.auditor.ssh.client.fragments.layout.LayoutUtils;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.events.BackgroundTimerStopEvent;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeHelper;

import java.util.List;

public abstract class SshBaseFragmentActivity extends AppCompatActivity {


    /**
     * Assigned in onCreate; methods that read it throw NullPointerException if called before that.
     */
    protected SharedPreferences preferences;

    protected void setContentWithToolbar(@LayoutRes int contentId) {
        setContentView(R.layout.toolbar_scroll_activity_container);
        final ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        View.inflate(this, contentId, contentFrame);

        // Phones get a white background on the root content view; tablets keep the theme
        // background.
        final View splitTybletContent = findViewById(R.id.rootContentView);
        if (null != splitTybletContent) {
            final boolean isTablet = getResources()
                    .getBoolean(R.bool.isTablet);
            if (!isTablet) {
                setWhiteBackground(splitTybletContent);
            }
        }
        bindRootContent(findViewById(R.id.rootContentView), contentFrame);
    }

    private void setWhiteBackground(View view) {
        view.setBackgroundColor(getResources().getColor(R.color
                .white));
    }

    /**
     * Hook for subclasses; by default it applies LayoutUtils.applyFullWidth to the content inside
     * the frame.
     */
    protected void bindRootContent(View contentView, ViewGroup rootLayout) {
        LayoutUtils.applyFullWidth(contentView, rootLayout);
    }

    /**
     * Returning true here makes dispatchKeyEvent swallow the event before normal dispatch sees it.
     */
    protected boolean shouldConsumeKey(KeyEvent event) {
        return false;
    }

    public static boolean isAppInBackground(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as background.
        if (runningAppProcesses == null) {
            return true;
        }

        final String packageName = activity.getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            // A process counts only if it has the package's name and exactly FOREGROUND
            // importance; a visible-but-not-foreground process still means background.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && processInfo.processName.equals(packageName)) {
                return false;
            }
        }

        return true;
    }

    public void postSyncEvent() {
        BusProvider.getInstance().post(new SyncEvent());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (shouldConsumeKey(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Shows a dialog with a hint about the hotkeys modifier.
     */
    public void showHotkeysHint() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        HintTextBinding dataBinding = DataBindingUtil.inflate(LayoutInflater.from(this), R.layout.hotkeys_hint_dialog, null, false);
        alertDialogBuilder.setView(dataBinding.getRoot());
        String hotkeysSettingsKey = getString(R.string.settings_key_hotkeys_settings);
        String hotkeysValue = getString(R.string.settings_hotkeys_default_value);
        String hintHotkeysTextEvent;
        // Only the ctrl+shift option shows "CTRL+SHIFT"; the default and any other stored value
        // show "CTRL".
        if (preferences.getString(hotkeysSettingsKey, hotkeysValue).equals(getString(R.string.settings_hotkeys_use_ctrl_shift))) {
            hintHotkeysTextEvent = "CTRL+SHIFT";
        } else {
            hintHotkeysTextEvent = "CTRL";
        }
        // The layout shows the hint label held by this event object.
        dataBinding.setItem(new SshNavigationDrawerActivity.ToastMessageEvent(hintHotkeysTextEvent));

        final Dialog dialog = alertDialogBuilder.create();
        dialog.show();
        // dismiss the dialog on any key press
        dataBinding.getRoot().setOnKeyListener((dialog1, keyCode, event) -> {
            // Only key-down dismisses, so the matching key-up does not reach a dialog that is
            // already gone.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                dialog.dismiss();
                return true;
            }
            return false;
        });
    }

    public void postSessionTimeout() {
        // The setting is stored as a string; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int timeSecond = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("timeClosing", "-1"));
        // Multiplying by 1000L gives a long, so large values don't overflow int; "300" gives
        // 300000 ms, and the default "-1" gives -1000.
        long time = timeSecond * 1000L;
        IdHolder timerIdHolder = new IdHolder(time);
        BusProvider.getInstance().post(timerIdHolder);
    }


    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Fragments on the back stack are popped one per press; the activity finishes only when
        // the stack is empty.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return;
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings appSettings = AppSettings.getInstance();
        // Settings are restored before anything else in the activity runs.
        appSettings.restoreState(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(SshBaseFragmentActivity.this);
        // Clearing the flag here stops a new activity from starting a full sync on its first
        // onStart.
        preferences.edit().putBoolean("is_app_goes_from_bg", false).apply();
        //init theme
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.Default);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up does not go to a parent activity; it finishes this one and reports
                // cancellation to the caller.
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail while it
        // is not in front; onResume clears it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.saveState(outState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back in front: the timer that closes sessions in the background (see onStop) stops.
        BusProvider.getInstance().post(new BackgroundTimerStopEvent());
        // A SyncEvent is posted on every start, whether or not the app was in the background.
        postSyncEvent();
        // The flag is cleared even when sync is blocked, so a full sync runs at most once per
        // return from the background.
        if (preferences.getBoolean("is_app_goes_from_bg", false)) {
            if (!TermiusApplication.isSyncBlocked(this)) {
                AppComponent.getInstance().getSyncServiceHelper().startFullSync();
            }
            preferences.edit().putBoolean("is_app_goes_from_bg", false).apply();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn = powerManager.isScreenOn();
        // Screen off counts as leaving, even while the process is still in the foreground.
        if (isAppInBackground(SshBaseFragmentActivity.this) || !screenOn) {
            postSessionTimeout();
            preferences.edit().putBoolean("is_app_goes_from_bg", true).apply();
            // Listeners registered for "action_send_connections" are notified each time the app is
            // found to be going into the background.
            Intent intent = new Intent("action_send_connections");
            sendBroadcast(intent);
        }

    }

}
