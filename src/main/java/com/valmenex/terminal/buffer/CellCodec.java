package com.valmenex.terminal.buffer;

/**
 * Packs one screen cell into a long: the character in bits 0-15, the foreground colour index + 1 in
 * bits 16-24, the background colour index + 1 in bits 25-33 (0 = default colour, read back as -1)
 * and the flags above them. A zero cell is a blank with default colours.
 */
public final class CellCodec {

    public static final long CHAR_MASK = 0xFFFFL;

    private static final int FG_SHIFT = 16;
    private static final int BG_SHIFT = 25;
    private static final long COLOR_MASK = 0x1FFL;

    public static final long FG_MASK = COLOR_MASK << FG_SHIFT;
    public static final long BG_MASK = COLOR_MASK << BG_SHIFT;

    public static final long BOLD = 1L << 34;
    public static final long UNDERLINE = 1L << 35;
    public static final long REVERSE = 1L << 36;
    /**
     * Second cell of a double-width character; it carries no character of its own.
     */
    public static final long WIDE_TAIL = 1L << 37;
    /**
     * Written inside a protected area (SPA ... EPA); erase commands keep such cells.
     */
    public static final long PROTECTED = 1L << 38;
    /**
     * Set on the last cell of a row when the text continued on the next row by auto-wrap.
     */
    public static final long WRAPPED = 1L << 39;

    private CellCodec() {
    }

    public static long encode(long attrs, char ch) {
        return (attrs & ~CHAR_MASK) | ch;
    }

    /**
     * Attribute bits for a new cell. With inverse set the reverse flag is toggled.
     */
    public static long encodeAttributes(long attrs, boolean inverse) {
        long result = attrs & ~(CHAR_MASK | WIDE_TAIL | WRAPPED);
        return inverse ? result ^ REVERSE : result;
    }

    /**
     * An empty cell reads as a space.
     */
    public static char getChar(long cell) {
        char c = (char) (cell & CHAR_MASK);
        return c == 0 ? ' ' : c;
    }

    public static boolean isWideTail(long cell) {
        return (cell & WIDE_TAIL) != 0;
    }

    public static boolean isWrapped(long cell) {
        return (cell & WRAPPED) != 0;
    }

    public static boolean isProtected(long cell) {
        return (cell & PROTECTED) != 0;
    }

    public static boolean isBold(long cell) {
        return (cell & BOLD) != 0;
    }

    public static boolean isUnderline(long cell) {
        return (cell & UNDERLINE) != 0;
    }

    public static boolean isReverse(long cell) {
        return (cell & REVERSE) != 0;
    }

    /**
     * Colour index 0-255, or -1 for the default foreground.
     */
    public static int getForeground(long cell) {
        return (int) ((cell >>> FG_SHIFT) & COLOR_MASK) - 1;
    }

    /**
     * Colour index 0-255, or -1 for the default background.
     */
    public static int getBackground(long cell) {
        return (int) ((cell >>> BG_SHIFT) & COLOR_MASK) - 1;
    }

    public static long setForeground(long attrs, int index) {
        return (attrs & ~FG_MASK) | ((long) (index + 1) & COLOR_MASK) << FG_SHIFT;
    }

    public static long setBackground(long attrs, int index) {
        return (attrs & ~BG_MASK) | ((long) (index + 1) & COLOR_MASK) << BG_SHIFT;
    }

    /**
     * Columns a character takes: 0 for combining and zero-width marks, 2 for East Asian wide and
     * full-width characters, 1 otherwise.
     */
    public static int charWidth(char c) {
        if (c < 0x300) {
            return 1;
        }
        int type = Character.getType(c);
        if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK || type == Character.FORMAT) {
            return 0;
        }
        if ((c >= 0x1100 && c <= 0x115F)
                || (c >= 0x2E80 && c <= 0x303E)
                || (c >= 0x3041 && c <= 0x33FF)
                || (c >= 0x3400 && c <= 0x4DBF)
                || (c >= 0x4E00 && c <= 0x9FFF)
                || (c >= 0xA000 && c <= 0xA4CF)
                || (c >= 0xAC00 && c <= 0xD7A3)
                || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE30 && c <= 0xFE4F)
                || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6)) {
            return 2;
        }
        return 1;
    }

    public static int getCharWidth(char c) {
        return charWidth(c);
    }
}
