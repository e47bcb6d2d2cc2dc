package com.valmenex.terminal.settings;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Font and colour settings of a terminal view. Cell metrics are measured with a Paint for the
 * typeface and text size, and measured again after either changes.
 */
public class TerminalSettings {

    private static final int DEFAULT_FONT_SIZE = 24;

    private Typeface typeface;
    private int fontSize = DEFAULT_FONT_SIZE;
    private int foregroundColor = 0xFF000000;
    private int backgroundColor = 0xFFFFFFFF;
    private int cursorColor = 0x3200FF00;
    private int selectionColor = 0x64000000;
    private boolean backspaceSendsDelete = true;
    private int ctrlKeyMode;

    private boolean measured;
    private int charWidth;
    private int charHeight;
    private int cellTop;
    private int cellBottom;

    public TerminalSettings() {
    }

    private void measure() {
        if (measured) {
            return;
        }
        Paint paint = new Paint();
        paint.setTypeface(getTypeface());
        paint.setTextSize(fontSize);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        charWidth = (int) Math.ceil(paint.measureText("X"));
        charHeight = metrics.bottom - metrics.top;
        cellTop = metrics.top;
        cellBottom = metrics.bottom;
        measured = true;
    }

    public Typeface getTypeface() {
        return typeface != null ? typeface : Typeface.MONOSPACE;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        measured = false;
    }

    /**
     * Text size in pixels.
     */
    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        measured = false;
    }

    public int getTextSize() {
        return fontSize;
    }

    public int getCharWidth() {
        measure();
        return charWidth;
    }

    public int getCharHeight() {
        measure();
        return charHeight;
    }

    public int getFontWidth() {
        return getCharWidth();
    }

    public int getCellWidth() {
        return getCharWidth();
    }

    public int getCellHeight() {
        return getCharHeight();
    }

    /**
     * Top of a cell relative to the text baseline (negative).
     */
    public int getCellTop() {
        measure();
        return cellTop;
    }

    /**
     * Bottom of a cell relative to the text baseline.
     */
    public int getCellBottom() {
        measure();
        return cellBottom;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getCursorColor() {
        return cursorColor;
    }

    public void setCursorColor(int cursorColor) {
        this.cursorColor = cursorColor;
    }

    public int getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
    }

    /**
     * 0: no key combination starts a selection; 1: Ctrl with an arrow; 2: Ctrl+Shift with an
     * arrow.
     */
    public int getCtrlKeyMode() {
        return ctrlKeyMode;
    }

    /**
     * true: Backspace sends DEL (0x7F); false: it sends Ctrl+H (0x08).
     */
    public void setBackspaceSendsDelete(boolean backspaceSendsDelete) {
        this.backspaceSendsDelete = backspaceSendsDelete;
    }

    public boolean isBackspaceSendsCtrlH() {
        return !backspaceSendsDelete;
    }

    /**
     * Position of the chosen hotkeys setting (0, 1, 2 as for getCtrlKeyMode; -1 when unknown).
     */
    public void setHotkeysIndex(int hotkeysIndex) {
        ctrlKeyMode = hotkeysIndex >= 0 && hotkeysIndex <= 2 ? hotkeysIndex : 0;
    }
}
