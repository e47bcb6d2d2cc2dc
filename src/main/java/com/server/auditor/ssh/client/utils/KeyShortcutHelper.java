package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.R;

/**
 * Tells app hotkeys apart from ordinary typing: a hotkey is a key pressed with the modifier chosen
 * in the hotkeys setting, Ctrl (or Meta) alone or Ctrl+Shift.
 */
public class KeyShortcutHelper {

    public static boolean isShortcutKey(KeyEvent event) {
        if (event == null || KeyEvent.isModifierKey(event.getKeyCode())) {
            return false;
        }
        boolean ctrl = event.isCtrlPressed() || event.isMetaPressed();
        if (!ctrl) {
            return false;
        }
        return !isCtrlShiftMode() || event.isShiftPressed();
    }

    private static boolean isCtrlShiftMode() {
        Context context = TermiusApplication.getAppContext();
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.settings_key_hotkeys_settings),
                context.getString(R.string.settings_hotkeys_default_value));
        return context.getString(R.string.settings_hotkeys_use_ctrl_shift).equals(value);
    }
}
