package com.server.auditor.ssh.client.utils;

import android.support.annotation.ColorInt;
import android.support.v7.widget.Toolbar;

/**
 * Recolours the toolbar, e.g. while a search field is open.
 */
public class ToolbarColorHelper {

    public static void setToolbarColor(Toolbar toolbar, @ColorInt int color) {
        if (toolbar == null) {
            return;
        }
        toolbar.setBackgroundColor(color);
    }
}
