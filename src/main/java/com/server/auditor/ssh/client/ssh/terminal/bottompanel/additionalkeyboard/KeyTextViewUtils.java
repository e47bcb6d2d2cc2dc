package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * Draws extra keyboard keys. The style is the terminal style name: "Material Light" gives the
 * light keys, "Non Terminal Light" light keys outside the terminal, any other name dark keys.
 */
public final class KeyTextViewUtils {

    private static final String STYLE_LIGHT = "Material Light";
    private static final String STYLE_NON_TERMINAL_LIGHT = "Non Terminal Light";

    private KeyTextViewUtils() {
    }

    public static void applyStyle(String style, TextView view) {
        boolean light = STYLE_LIGHT.equals(style) || STYLE_NON_TERMINAL_LIGHT.equals(style);
        view.setTextColor(ContextCompat.getColor(view.getContext(), light
                ? R.color.additional_keyboard_btn_text_color_light
                : R.color.additional_keyboard_btn_text_color_dark));
        view.setBackgroundResource(light
                ? R.drawable.additional_keyboard_key_selector_light
                : R.drawable.additional_keyboard_key_selector_dark);
    }

    /**
     * Shows the key: the backspace key as its icon, other keys as their label. An empty key
     * leaves the view blank. The index is the key's place in its group.
     */
    public static void bindKey(String style, TextView view, String key, int index) {
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (AdditionalKeyboardConstants.KEY_BACKSPACE.equals(key)) {
            setKeyIcon(view, R.drawable.ic_backspace_black);
            return;
        }
        view.setText(getLabel(key));
    }

    public static void setKeyIcon(TextView view, int drawableRes) {
        view.setText("");
        view.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
    }

    /**
     * Arrows and the popup keys are shown as symbols, other keys by their name.
     */
    public static String getLabel(String key) {
        if (key == null) {
            return "";
        }
        switch (key) {
            case AdditionalKeyboardConstants.KEY_LEFT:
                return "\u2190";
            case AdditionalKeyboardConstants.KEY_UP:
                return "\u2191";
            case AdditionalKeyboardConstants.KEY_RIGHT:
                return "\u2192";
            case AdditionalKeyboardConstants.KEY_DOWN:
                return "\u2193";
            case AdditionalKeyboardConstants.KEY_ARROWS:
                return "\u2195";
            case AdditionalKeyboardConstants.KEY_FUNCTIONS:
                return "F1\u2026";
            default:
                return key;
        }
    }
}
