package com.valmenex.terminal.colors;

/**
 * A terminal colour scheme: default foreground and background, cursor colour and the 256-colour
 * palette (the scheme's 16 ANSI colours, then the xterm colour cube and grey ramp). Index -1 stands
 * for the default colour.
 */
public class ColorScheme {

    private static final int[] CUBE_LEVELS = {0, 95, 135, 175, 215, 255};

    private final String name;
    private final int foregroundColor;
    private final int backgroundColor;
    private final int cursorColor;
    private final int[] palette = new int[256];

    public ColorScheme(String name, int foregroundColor, int backgroundColor, int[] ansiColors) {
        this.name = name;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.cursorColor = (foregroundColor & 0x00FFFFFF) | 0x80000000;
        System.arraycopy(ansiColors, 0, palette, 0, 16);
        for (int i = 0; i < 216; i++) {
            int r = CUBE_LEVELS[i / 36];
            int g = CUBE_LEVELS[(i / 6) % 6];
            int b = CUBE_LEVELS[i % 6];
            palette[16 + i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        for (int i = 0; i < 24; i++) {
            int level = 8 + 10 * i;
            palette[232 + i] = 0xFF000000 | (level << 16) | (level << 8) | level;
        }
    }

    public String getName() {
        return name;
    }

    public int getCursorColor() {
        return cursorColor;
    }

    /**
     * Colour for a cell background: index -1 (or out of range) is the default background.
     */
    public int getColor(int index) {
        return index >= 0 && index < palette.length ? palette[index] : backgroundColor;
    }

    /**
     * Colour for text: index -1 (or out of range) is the default foreground; bold turns the eight
     * basic colours into their bright variants.
     */
    public int getColor(int index, boolean bold) {
        if (index < 0 || index >= palette.length) {
            return foregroundColor;
        }
        return bold && index < 8 ? palette[index + 8] : palette[index];
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * The screen background: the scheme background, or the foreground when the screen is shown in
     * reverse video (false).
     */
    public int getBackgroundColor(boolean normal) {
        return normal ? backgroundColor : foregroundColor;
    }

    /**
     * The scheme background, or the fallback when the scheme leaves it unset (0).
     */
    public int getBackgroundColor(int fallback) {
        return backgroundColor != 0 ? backgroundColor : fallback;
    }
}
