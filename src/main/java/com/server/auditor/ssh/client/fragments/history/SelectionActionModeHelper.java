/*
 * Tracks one selection action mode. start keeps the mode that the activity returns. onCreateMenu
 * marks it active, posts a hidden FragmentVisibilityEvent and applies the selection theme.
 * clearSelection posts the visible event and marks the mode inactive.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;

import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeHelper;

public class SelectionActionModeHelper {

    private boolean active = false;
    private ActionMode actionMode;

    public void start(AppCompatActivity activity, ActionMode.Callback callback) {
        this.actionMode = activity.startSupportActionMode(callback);
    }

    public boolean isActive() {
        return active;
    }

    public boolean onCreateMenu(Activity activity, ActionMode mode, Menu menu, int menuRes) {
        this.active = true;
        // A menuRes of 0 inflates no items; the returned true lets the action mode be created.
        if (menuRes != 0) {
            mode.getMenuInflater().inflate(menuRes, menu);
        }
        BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
        ThemeHelper.applyTheme(activity, ThemeHelper.Theme.Selection);

        return true;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void clearSelection() {
        BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
        this.active = false;
    }

    public void finishActionMode() {
        // Does nothing before onCreateMenu or after clearSelection, because active is false then.
        if (active && actionMode != null) {
            actionMode.finish();
        }
    }
}
