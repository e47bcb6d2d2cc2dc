package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names of the keys of the extra keyboard rows. A name is also the key's label; names that stand
 * for an action (a modifier, a popup, a terminal key) are listed here, any other name is typed as
 * text.
 */
public final class AdditionalKeyboardConstants {

    public static final String KEY_ESC = "Esc";
    public static final String KEY_TAB = "Tab";
    public static final String KEY_CTRL = "Ctrl";
    public static final String KEY_ALT = "Alt";
    public static final String KEY_ENTER = "Enter";
    public static final String KEY_INSERT = "Ins";
    public static final String KEY_BACKSPACE = "Backspace";
    public static final String KEY_DELETE = "Del";
    public static final String KEY_LEFT = "Left";
    public static final String KEY_RIGHT = "Right";
    public static final String KEY_UP = "Up";
    public static final String KEY_DOWN = "Down";
    public static final String KEY_HOME = "Home";
    public static final String KEY_END = "End";
    public static final String KEY_PAGE_UP = "PgUp";
    public static final String KEY_PAGE_DOWN = "PgDn";
    /** Opens the popup of arrow and paging keys. */
    public static final String KEY_ARROWS = "Arrows";
    /** Opens the popup of F1 to F12. */
    public static final String KEY_FUNCTIONS = "Fn";
    /** Switches command autocompletion on and off. */
    public static final String KEY_AUTOCOMPLETE = "AC";
    /** Pastes the clipboard into the terminal. */
    public static final String KEY_PASTE = "Paste";

    /** Left, right, up, down, home, end, page up, page down. */
    public static final String[] arrowKeys = {
            KEY_LEFT, KEY_RIGHT, KEY_UP, KEY_DOWN, KEY_HOME, KEY_END, KEY_PAGE_UP, KEY_PAGE_DOWN
    };

    public static final String[] specialKeys = {
            KEY_ESC, KEY_TAB, KEY_CTRL, KEY_ALT, KEY_ENTER, KEY_INSERT, KEY_BACKSPACE, KEY_DELETE
    };

    /** Sticky modifiers: pressed until the next key. */
    public static final String[] stateKeys = {KEY_CTRL, KEY_ALT};

    /** Keys shown pressed while their popup is open or their mode is on. */
    public static final String[] extraStateKeys = {KEY_ARROWS, KEY_FUNCTIONS, KEY_AUTOCOMPLETE};

    /** The groups of four a new installation starts with. */
    public static final String[] DEFAULT_SHORTCUTS = {
            KEY_ESC, KEY_TAB, KEY_CTRL, KEY_ALT,
            KEY_ARROWS, KEY_FUNCTIONS, "-", "|",
            "/", "~", "&", ";",
            KEY_HOME, KEY_END, KEY_PAGE_UP, KEY_PAGE_DOWN
    };

    /** The group offered first to accounts with premium keys. */
    public static final String[] PRO_SHORTCUTS = {KEY_AUTOCOMPLETE, KEY_PASTE, KEY_UP, KEY_DOWN};

    /** The keys a group can be made of, grouped for the key picker. */
    public static final List<String> FIRST_KEY_GROUP = keys(
            KEY_ESC, KEY_TAB, KEY_CTRL, KEY_ALT, KEY_ENTER, KEY_BACKSPACE, KEY_DELETE, KEY_INSERT);
    public static final List<String> SECOND_KEY_GROUP = keys(
            KEY_LEFT, KEY_RIGHT, KEY_UP, KEY_DOWN, KEY_HOME, KEY_END, KEY_PAGE_UP, KEY_PAGE_DOWN);
    public static final List<String> THIRD_KEY_GROUP = keys(KEY_ARROWS, KEY_FUNCTIONS);
    public static final List<String> FOURTH_KEY_GROUP = keys(
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12");
    public static final List<String> FIFTH_KEY_GROUP = keys("|", "~", "/", "-", "&", ";", ":", "$");
    public static final List<String> SIXTH_KEY_GROUP = keys("(", ")", "[", "]", "{", "}", "<", ">");
    public static final List<String> SEVENTH_KEY_GROUP = keys("'", "\"", "`", "\\", "#", "*", "!", "?");
    public static final List<String> EIGHTH_KEY_GROUP = keys("=", "+", "_", "%", "^", "@", ",", ".");
    public static final List<String> PRO_KEY_GROUP = keys(KEY_AUTOCOMPLETE, KEY_PASTE);
    /** Premium keys: shown dimmed to free accounts. */
    public static final List<String> DISABLED_FOR_FREE = PRO_KEY_GROUP;

    private AdditionalKeyboardConstants() {
    }

    private static List<String> keys(String... names) {
        return Collections.unmodifiableList(Arrays.asList(names));
    }
}
