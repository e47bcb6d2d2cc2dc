/*
 * Test helpers that read a view tree depth first, visiting children in index order. of collects
 * the trimmed, non-blank texts of visible text views and skips whole hidden subtrees. first finds
 * a view of a given type that passes a predicate, whatever its visibility. find returns a visible
 * text view by its exact trimmed text.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads what a screen shows: the texts of the visible text views, in layout order. */
final class ScreenText {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ScreenText() {
    }

    static List<String> of(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The first view of the type, shown or not, that passes the test, or null. */
    static <T extends View> T first(View view, Class<T> type, java.util.function.Predicate<T> test) {
        // The view is tested before its children, so an outer match wins over any nested one.
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first visible text view that shows exactly this text, or null. */
    static TextView find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so nothing below it can match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        // Recursion stops at the first view that is not VISIBLE, so a text is read only when every
        // view on its path is visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped and the rest are trimmed; for example, " a " is recorded as
            // "a", and "  " adds nothing.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
