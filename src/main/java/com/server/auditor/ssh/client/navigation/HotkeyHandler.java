/*
 * Maps keyboard shortcuts to navigation actions. handleKeyEvent reacts only on key release, calls
 * back into a HotkeyActions implementation supplied by the caller, and posts toast or HotkeyEvent
 * messages on the shared event bus. The boolean result tells the caller whether the key was
 * consumed. Most matched keys return true even when their action did nothing. Unmatched keys,
 * key-down events and key 0 with the extra tab disabled return false.
 */
package com.server.auditor.ssh.client.navigation;

import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.utils.BusProvider;

public class HotkeyHandler {
    // Handles a released hotkey; returns true when the key was consumed.
    boolean handleKeyEvent(HotkeyActions hotkeyActions, KeyEvent event) {
        // Only ACTION_UP is handled, so key-down and repeat events fall through to false and each
        // press triggers at most once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                default:
                    return false;
                case KeyEvent.KEYCODE_SLASH:
                    hotkeyActions.showHotkeysHint();
                    return true;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // Digits map to zero-based tab indexes by their offset from KEYCODE_1, since
                    // the digit keycodes are consecutive; for example, key 3 gives index 2. The
                    // toast text is the localized prefix, a space, then the tab name.
                    String tabName = hotkeyActions.getTabName(event.getKeyCode() - KeyEvent.KEYCODE_1);
                    String hotkeyText = hotkeyActions.getHotkeyText(R.string.hotkey_switch_to_the) + " " + tabName;
                    BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(hotkeyText));
                    return true;
                case KeyEvent.KEYCODE_0:
                    // Key 0 refers to the extra tab and is consumed only when the setting enables
                    // it; its label comes from getCurrentTitle rather than getTabName.
                    if (AppSettings.getInstance().isExtraTabEnabled()) {
                        String hotkeyMessage = hotkeyActions.getHotkeyText(R.string.hotkey_switch_to_the) + " " + hotkeyActions.getCurrentTitle();
                        BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(hotkeyMessage));
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_F:
                    // The search action is clicked only if it exists and is visible, but the key
                    // is consumed either way.
                    View search = hotkeyActions.findActionView(R.id.search);
                    if (search != null && search.getVisibility() == View.VISIBLE) {
                        search.performClick();
                        BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(hotkeyActions.getHotkeyText(R.string.hotkey_toast_find)));
                    }
                    return true;
                case KeyEvent.KEYCODE_S:
                    // Same guard as search: a missing or hidden save view is skipped while the key
                    // is still consumed.
                    View save = hotkeyActions.findActionView(R.id.save);
                    if (save != null && save.getVisibility() == View.VISIBLE) {
                        save.performClick();
                        BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(hotkeyActions.getHotkeyText(R.string.hotkey_toast_save)));
                    }
                    return true;
                case KeyEvent.KEYCODE_M:
                    // Posts the hint toast only when the side panel is closed; nothing in this
                    // branch opens the panel.
                    if (!hotkeyActions.isSidePanelOpen()) {
                        BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(hotkeyActions.getHotkeyText(R.string.hotkey_toast_open_side_panel)));
                    }
                    return true;
                case KeyEvent.KEYCODE_T:
                    hotkeyActions.openQuickConnect();
                    BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(hotkeyActions.getHotkeyText(R.string.hotkey_toast_quickconnect)));
                    return true;
                case KeyEvent.KEYCODE_N:
                    // Posts an empty HotkeyEvent; the bus subscribers decide what N does.
                    BusProvider.getInstance().post(new HotkeyEvent());
                    return true;
            }
        }

        return false;
    }

    /**
     * Marker event with no data, posted for the N key.
     */
    public static class HotkeyEvent {
    }

    /**
     * Callbacks the host screen provides, so the handler can read UI state and trigger actions
     * without holding views itself; findActionView may return null.
     */
    public interface HotkeyActions {
        @Nullable View findActionView(int id);
        String getTabName(int index);
        String getHotkeyText(int resId);
        void showHotkeysHint();
        void openQuickConnect();
        String getCurrentTitle();
        boolean isSidePanelOpen();
    }

}
