/*
 * Inflates a menu resource into a support PopupMenu anchored to a view, attaches the click
 * listener and shows it.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

/**
 * Shows a menu resource as a popup anchored to a view.
 */
public class PopupMenuHelper {

    private final Context context;

    public PopupMenuHelper(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new popup, so nothing from an earlier menu is reused.
     */
    public void showPopupMenu(int menuRes, View anchor, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.inflate(menuRes);
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }
}
