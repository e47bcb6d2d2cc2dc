package com.server.auditor.ssh.client.connection;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void showKeyboard(Context context) {
        InputMethodManager inputService = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputService != null)
            inputService.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputService = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputService != null)
            inputService.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Toggles only if a hardware keyboard is connected or
     * connectHardwareKeyboardOnFirstEntrenceOnEnter is false. A null view or a missing input
     * service does nothing.
     */
    public static void toggleKeyboard(Context context, View view, boolean isHardwareKeyboardConnected, boolean connectHardwareKeyboardOnFirstEntrenceOnEnter) {
        InputMethodManager inputService = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputService != null && view != null) {
            if (isHardwareKeyboardConnected || !connectHardwareKeyboardOnFirstEntrenceOnEnter) {
                inputService.toggleSoftInput(0, 0);
            }
        }
    }

}
