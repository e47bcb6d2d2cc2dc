/*
 * Sets the action bar title from the current screen's item type, which is read as a string
 * resource id.
 */
package com.server.auditor.ssh.client.navigation.updater;

import android.support.v7.app.ActionBar;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.f.ItemTyped;

public class ActionBarTitleUpdater {

    private ActionBar actionBar;

    public ActionBarTitleUpdater(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void updateTitle(ItemTyped currentFragment) {
        if (currentFragment == null) return;

        int title = currentFragment.getItemType();
        // An item type of 0 means no title, so the bar is left unchanged; a null action bar is
        // skipped too.
        if (actionBar != null && title != 0) {
            // On the user-info screen of a logged-in user, the username replaces the fixed title.
            if (title == R.string.user_info_title && AppSettings.getInstance().isLoggedIn()) {
                actionBar.setTitle(AppSettings.getInstance().getUser().getUsername());
            } else {
                actionBar.setTitle(title);
            }
        }
    }
}
