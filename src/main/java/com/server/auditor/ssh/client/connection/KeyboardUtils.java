package com.server.auditor.ssh.client.connection;

import android.app.Activity;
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
     * Hides the keyboard from the field's window, or from the activity's window when no field has
     * focus. A keyboard the user forced up stays for the terminal a successful connection opens;
     * an aggressive hide (a cancel) takes it down in any case.
     */
    public static void hideSoftKeyboard(Context context, View view, boolean aggressive, boolean isTerminal) {
        InputMethodManager inputService = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view == null && context instanceof Activity) {
            view = ((Activity) context).getWindow().getDecorView();
        }
        if (inputService != null && view != null) {
            int flags = !aggressive && isTerminal ? InputMethodManager.HIDE_IMPLICIT_ONLY : 0;
            inputService.hideSoftInputFromWindow(view.getWindowToken(), flags);
        }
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
