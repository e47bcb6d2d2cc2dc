/*
 * Keeps each activity's base status bar colour and switches between it and the state colours.
 * applyTheme with Default or DefaultDark records that theme as the activity's base before
 * colouring the bar. applyTheme with only the activity, and the three reset and update methods
 * that call it, restore the recorded base, or Default when none is recorded. setStatusBarColor
 * prepares the window flags, and getStatusBarColor maps each theme to a colour resource.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Colours the status bar for the state a screen is in (search, selection, open menu, ...). Each
 * activity keeps a base theme, Default or DefaultDark, which the reset calls go back to.
 */
public class ThemeHelper {

    public enum Theme {Default, DefaultDark, Search, Selection, Blackout, Promo, DarkPromo, SemiTransparent}

    /**
     * The map holds its keys weakly, so an entry for a destroyed activity can be cleared once that
     * activity is garbage-collected.
     */
    private static final Map<Activity, Theme> baseThemes = new WeakHashMap<>();

    public static void applyTheme(Activity activity) {
        if (activity == null) {
            return;
        }
        Theme base = baseThemes.get(activity);
        setStatusBarColor(activity, base != null ? base : Theme.Default);
    }

    public static void applyTheme(Activity activity, Theme theme) {
        if (activity == null || theme == null) {
            return;
        }
        // Only Default and DefaultDark are remembered as the base. State themes such as Search
        // colour the bar without replacing the base, so a later reset returns to the base.
        if (theme == Theme.Default || theme == Theme.DefaultDark) {
            baseThemes.put(activity, theme);
        }
        setStatusBarColor(activity, theme);
    }

    public static void resetTheme(Activity activity) {
        applyTheme(activity);
    }

    public static void updateStatusBar(Activity activity) {
        applyTheme(activity);
    }

    public static void resetStatusBar(Activity activity) {
        applyTheme(activity);
    }

    private static void setStatusBarColor(Activity activity, Theme theme) {
        // Below Lollipop the window has no settable status bar colour, so every theme leaves the
        // bar unchanged there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The status bar colour only shows when the translucent status flag is cleared and the
        // window draws the system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getStatusBarColor(activity, theme));
    }

    private static int getStatusBarColor(Activity activity, Theme theme) {
        switch (theme) {
            case DefaultDark:
                return ContextCompat.getColor(activity, R.color.primary_b24);
            case Search:
                return ContextCompat.getColor(activity, R.color.black_alpha_54);
            case Selection:
                return ContextCompat.getColor(activity, R.color.sa_darker_gray);
            case Blackout:
                return ContextCompat.getColor(activity, R.color.black);
            case Promo:
                return ContextCompat.getColor(activity, R.color.accent_dark);
            case DarkPromo:
                return ContextCompat.getColor(activity, R.color.primary_b16);
            case SemiTransparent:
                return ContextCompat.getColor(activity, R.color.black_alpha_38);
            case Default:
            default:
                TypedValue value = new TypedValue();
                // The theme's colorPrimaryDark is used only when it resolves to a plain colour
                // value. If the attribute is missing or resolves to something else, the bar falls
                // back to primary_b16.
                if (activity.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true)
                        && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                        && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    return value.data;
                }
                return ContextCompat.getColor(activity, R.color.primary_b16);
        }
    }
}
