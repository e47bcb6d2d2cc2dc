/*
 * Converts keys into the characters sent to the host, through three static methods that share no
 * state apart from the ESC prefix. toControlChar folds a typed character into its Ctrl code,
 * toChars gives the escape sequence for a special key, and toChar reads the plain character from
 * an Android key event. toChar leaves Ctrl and Alt out of its result, so the caller has to combine
 * it with toControlChar or an escape prefix itself.
 */
package com.valmenex.terminal;

/**
 * Turns keys into the characters a VT100/xterm sends for them.
 */
public final class KeyMapper {

    /**
     * Character 27 written in octal; every sequence built in toChars starts with it, and Key_Esc
     * sends it alone.
     */
    private static final String ESC = "\033";

    private KeyMapper() {
    }

    /**
     * The character Ctrl plus c produces: Ctrl+A..Z (either case) give 1..26, Ctrl+@ and Ctrl+space
     * give NUL, Ctrl+[ \ ] ^ _ give 27..31 (also Ctrl+3..7), Ctrl+? and Ctrl+8 give DEL. Other
     * characters are returned unchanged.
     */
    public static char toControlChar(char c) {
        // Lower case is tested first because 'a'..'z' lie above '_' (0x5F) and would miss the next
        // range; for example 'c' (99) - 'a' + 1 = 3.
        if (c >= 'a' && c <= 'z') {
            return (char) (c - 'a' + 1);
        }
        // Covers '@' (64) through '_' (95), the upper-case letters plus [ \ ] ^ _; for example '['
        // (91) - 64 = 27, the ESC code, and 'C' (67) - 64 = 3, the same as 'c'.
        if (c >= '@' && c <= '_') {
            return (char) (c - '@');
        }
        // Only the digit-row and punctuation aliases remain here; digits such as '1', '9' and '0'
        // reach default and come back unchanged.
        switch (c) {
            case ' ':
            case '2':
                return 0;
            case '3':
                return 27;
            case '4':
                return 28;
            case '5':
                return 29;
            case '6':
                return 30;
            case '7':
            case '/':
                return 31;
            case '8':
            case '?':
                return 127;
            default:
                return c;
        }
    }

    /**
     * The sequence for a special key, or null for the modifiers, which send nothing by themselves.
     */
    public static char[] toChars(TerminalKey key) {
        String s;
        // Key_Alt and Key_Ctrl have no case and fall to default, so callers must handle a null
        // result. The plain cursor, Home and End keys use the ESC [ forms, and their _APP twins
        // use the ESC O forms.
        switch (key) {
            case Key_Esc:
                s = ESC;
                break;
            case Key_BackSpace:
                // Octal 177 is 127, the DEL code, the same value toControlChar gives for Ctrl+?
                // and Ctrl+8.
                s = "\177";
                break;
            case Key_Delete:
                s = ESC + "[3~";
                break;
            case Key_Home:
                s = ESC + "[H";
                break;
            case Key_Home_APP:
                s = ESC + "OH";
                break;
            case Key_End:
                s = ESC + "[F";
                break;
            case Key_End_APP:
                s = ESC + "OF";
                break;
            case Key_Page_Up:
                s = ESC + "[5~";
                break;
            case Key_Page_Down:
                s = ESC + "[6~";
                break;
            case Key_UpArrow:
                s = ESC + "[A";
                break;
            case Key_DownArrow:
                s = ESC + "[B";
                break;
            case Key_RightArrow:
                s = ESC + "[C";
                break;
            case Key_LeftArrow:
                s = ESC + "[D";
                break;
            case Key_UpArrow_APP:
                s = ESC + "OA";
                break;
            case Key_DownArrow_APP:
                s = ESC + "OB";
                break;
            case Key_RightArrow_APP:
                s = ESC + "OC";
                break;
            case Key_LeftArrow_APP:
                s = ESC + "OD";
                break;
            // F1-F4 have a single constant each, so both keyboard encodings send these ESC O
            // forms.
            case Key_F1:
                s = ESC + "OP";
                break;
            case Key_F2:
                s = ESC + "OQ";
                break;
            case Key_F3:
                s = ESC + "OR";
                break;
            case Key_F4:
                s = ESC + "OS";
                break;
            case Key_F5_VT100:
                s = ESC + "OT";
                break;
            case Key_F6_VT100:
                s = ESC + "OU";
                break;
            case Key_F7_VT100:
                s = ESC + "OV";
                break;
            case Key_F8_VT100:
                s = ESC + "OW";
                break;
            case Key_F9_VT100:
                s = ESC + "OX";
                break;
            case Key_F10_VT100:
                s = ESC + "OY";
                break;
            // The xterm numbering skips 16 and 22, so F5 is 15, F6 is 17 and F11 is 23.
            case Key_F5_XTERM:
                s = ESC + "[15~";
                break;
            case Key_F6_XTERM:
                s = ESC + "[17~";
                break;
            case Key_F7_XTERM:
                s = ESC + "[18~";
                break;
            case Key_F8_XTERM:
                s = ESC + "[19~";
                break;
            case Key_F9_XTERM:
                s = ESC + "[20~";
                break;
            case Key_F10_XTERM:
                s = ESC + "[21~";
                break;
            case Key_F11_XTERM:
                s = ESC + "[23~";
                break;
            case Key_F12_XTERM:
                s = ESC + "[24~";
                break;
            default:
                return null;
        }
        // A new array is built on each call from the chosen string.
        return s.toCharArray();
    }

    /**
     * The character an Android key event types, without the Ctrl and Alt modifiers (the session
     * applies those itself). Tab, Enter and Space are mapped when the key map gives nothing;
     * 0 means the key types no character.
     */
    public static char toChar(int keyCode, android.view.KeyEvent event) {
        // Clearing the Ctrl and Alt bits makes the key map report the character as if neither were
        // held; Shift and the other bits are kept.
        int meta = event.getMetaState()
                & ~(android.view.KeyEvent.META_CTRL_MASK | android.view.KeyEvent.META_ALT_MASK);
        int unicode = event.getUnicodeChar(meta);
        // A result of 0 means the key map has no character. A dead key has the COMBINING_ACCENT
        // bit set; both cases fall through to the switch, which returns 0 unless the key is Tab,
        // Enter or Space.
        if (unicode > 0 && (unicode & android.view.KeyCharacterMap.COMBINING_ACCENT) == 0) {
            return (char) unicode;
        }
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_TAB:
                return '\t';
            case android.view.KeyEvent.KEYCODE_ENTER:
            case android.view.KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Enter on both the main keyboard and the numeric pad sends a carriage return, not
                // a line feed.
                return '\r';
            case android.view.KeyEvent.KEYCODE_SPACE:
                return ' ';
            default:
                return 0;
        }
    }
}
