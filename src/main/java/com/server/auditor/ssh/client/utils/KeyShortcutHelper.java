package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.R;

/**
 * Tells app hotkeys apart from ordinary typing: a hotkey is a key pressed with the modifier chosen
 * in the hotkeys setting, Ctrl (or Meta) alone or Ctrl+Shift; none while the setting is Disabled.
 */
public class KeyShortcutHelper {

    public static boolean isShortcutKey(KeyEvent event) {
        if (event == null || KeyEvent.isModifierKey(event.getKeyCode())) {
            return false;
        }
        boolean ctrl = event.isCtrlPressed() || event.isMetaPressed();
        Context context = TermiusApplication.getAppContext();
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.settings_key_hotkeys_settings),
                context.getString(R.string.settings_hotkeys_default_value));
        // Position 0 of the stored values is "Disabled": no key is a hotkey then.
        if (!ctrl || context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value)[0].equals(value)) {
            return false;
        }
        return !context.getString(R.string.settings_hotkeys_use_ctrl_shift).equals(value) || event.isShiftPressed();
    }
}
