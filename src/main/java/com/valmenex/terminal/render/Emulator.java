/*
 * Applies parsed VT100/xterm output to a ScreenBuffer and serves the cursor, size and scrollback
 * state that renderers and input code read. The parser calls the public methods in the middle
 * section, which change the buffer through private helpers: printGraphic writes glyphs and wraps
 * lines, lineFeed and the scroll helpers move lines inside the margins, and pushTopLineToHistory
 * and trimHistory move lines into scrollback and cap it at backBufferSize plus the screen height.
 * Most methods synchronize on the emulator, so the parser thread and the view threads see a
 * consistent buffer. Replies to the host (status reports) and size changes go to the
 * TerminalListener outside the lock. Redraw requests go to the SessionCallbacks only while a view
 * is attached.
 */
package com.valmenex.terminal.render;

import android.graphics.Canvas;
import android.graphics.Point;

import com.valmenex.terminal.TerminalListener;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.buffer.ScreenBuffer;
import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.completion.SearchState;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.style.AttributeState;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * VT100/xterm state machine driven by AnsiParser. The screen and its scrollback live in a
 * ScreenBuffer: screen row r is buffer line screenOffset + r, the buffer's cursorY is the absolute
 * line of the cursor and a cursorX equal to the column count means "wrap before the next
 * character". Sizes are always given as (columns, rows).
 */
public class Emulator {

    /**
     * Lines of scrollback kept by default; the buffer is capped at this plus the screen rows, e.g.
     * 1000 + 24 = 1024 lines on a 24-row screen.
     */
    private static final int DEFAULT_BACK_BUFFER_SIZE = 1000;
    /**
     * Primary device attributes: a VT100 with advanced video for "vt100" and "vanilla", a VT220
     * with ANSI colour for the xterm types.
     */
    private static final String VT100_ATTRIBUTES = "\033[?1;2c";
    /**
     * Chosen by getDeviceAttributes only when the terminal type starts with "xterm"; any other
     * type, or a null type, gets VT100_ATTRIBUTES.
     */
    private static final String XTERM_ATTRIBUTES = "\033[?62;22c";
    /**
     * Encoding used by sendToHost for every reply written to the host.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * State saved by DECSC and modes 1048/1049, one instance per screen (index 0 main, 1
     * alternate). The row is relative to the screen, not an absolute buffer line, so scrolling
     * into history between save and restore does not move it. While saved is false, restoreCursor
     * resets to home with default attributes instead.
     */
    private static final class SavedCursor {
        boolean saved;
        int x;
        int row;
        long attributes;
        boolean lineDrawing;
        boolean originMode;
    }

    /**
     * Only its "xterm" prefix is checked, to pick the device attributes reply.
     */
    private final String terminalType;
    private final ScreenBuffer buffer;
    private final TerminalRenderer renderer;

    private TerminalSettings settings;
    private TerminalListener terminalListener;
    /**
     * Volatile because it is set from the session side and read on the parser thread; control
     * copies it to a local once per BEL.
     */
    private volatile Runnable bellListener;
    /**
     * Set through setRenderer; flush and setAttached call notifyRefresh on it.
     */
    private SessionCallbacks callbacks;
    /**
     * Completion hint state; prepareEnter clears it, so isSearchActive turns false when Enter is
     * about to be sent.
     */
    private SearchState searchState;

    /**
     * Screen size, always at least 1 each; the constructor clamps, and setSize rejects values
     * below 1.
     */
    private int columns;
    private int rows;
    /**
     * Inclusive 0-based screen rows of the scroll region; setScrollRegion only accepts top <
     * bottom, and setSize and DECALN reset them to the full screen.
     */
    private int topMargin;
    private int bottomMargin;
    /**
     * Lines of history allowed above the screen; every change also resets the buffer's maximum
     * line count to this plus rows.
     */
    private int backBufferSize = DEFAULT_BACK_BUFFER_SIZE;

    /**
     * Mirrored into the buffer by DECAWM. When false, a cursor at the right edge overwrites the
     * last column instead of wrapping.
     */
    private boolean autoWrap = true;
    private boolean insertMode;
    /**
     * Mode 20 (LNM): line feed, vertical tab and form feed also return to column 0.
     */
    private boolean autoCarriageReturn;
    private boolean appCursorKeys;
    private boolean appKeypad;
    private boolean reverseVideo;
    private boolean cursorEnabled = true;
    /**
     * While false, flush asks for no redraw.
     */
    private boolean attached;

    /**
     * True while the alternate screen is shown. Then scroll helpers never push lines to history,
     * and setSize drops rows instead of moving them into scrollback.
     */
    private boolean alternateScreen;
    /**
     * Row arrays of the main screen kept while the alternate screen is active; null otherwise.
     */
    private long[][] mainScreen;
    private final SavedCursor[] savedCursors = {new SavedCursor(), new SavedCursor()};

    /**
     * Last printed graphic character, repeated by REP; hasLastChar stays false until the first one
     * is printed.
     */
    private char lastChar;
    private boolean hasLastChar;
    /**
     * Pending first half of a surrogate pair, 0 when none is waiting.
     */
    private char highSurrogate;

    /**
     * Volatile so values written on the parser thread are visible to the session and view threads
     * that read them.
     */
    private volatile String title = "";
    private volatile boolean snippetPending;
    private volatile String snippetResult;

    /**
     * Sizes below 1 become 1. The buffer starts with a full-screen scroll region and the default
     * colour scheme, before any settings are applied.
     */
    public Emulator(String terminalType, int columns, int rows) {
        this.terminalType = terminalType;
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        buffer = new ScreenBuffer(this.rows, this.columns);
        buffer.setMaxLines(backBufferSize + this.rows);
        topMargin = 0;
        bottomMargin = this.rows - 1;
        renderer = new TerminalRenderer(this);
        renderer.setColorScheme(ColorSchemes.getColorScheme(ColorSchemes.getDefaultSchemeName()));
    }

    // ---------------------------------------------------------------------------------------
    // Internal helpers

    private int cursorRow() {
        // Converts the absolute cursor line to a screen row, e.g. screenOffset 40 and cursorY 43
        // give row 3.
        return buffer.cursorY - buffer.screenOffset;
    }

    private int absolute(int row) {
        return buffer.screenOffset + row;
    }

    private void setCursor(int x, int row) {
        buffer.cursorX = x;
        buffer.cursorY = absolute(row);
    }

    private int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * The row's cell array, stored back at the screen width if its length differs.
     */
    private long[] line(int row) {
        // A row stored at another width is reshaped and written back, so writes through the
        // returned array land in the buffer. For example, a 80-cell row read on a 100-column
        // screen becomes a 100-cell copy whose last 20 cells are zero.
        long[] l = buffer.getLine(absolute(row));
        if (l.length != columns) {
            l = resizeRow(l, columns);
            buffer.setRow(absolute(row), l);
        }
        return l;
    }

    /**
     * Returns the same array when it already has the right length, so callers cannot count on a
     * copy. A null row becomes an all-zero row; longer rows are cut, shorter ones padded with zero
     * cells.
     */
    private static long[] resizeRow(long[] row, int size) {
        if (row != null && row.length == size) {
            return row;
        }
        long[] result = new long[size];
        if (row != null) {
            System.arraycopy(row, 0, result, 0, Math.min(size, row.length));
        }
        return result;
    }

    /**
     * Erased cells keep only the current background colour.
     */
    private long blank() {
        // Every other attribute and the character are dropped, so after SGR 41 an erase leaves
        // empty cells with a red background.
        return buffer.getAttributes().getAttributeBits() & CellCodec.BG_MASK;
    }

    private long[] blankRow() {
        long[] row = new long[columns];
        Arrays.fill(row, blank());
        return row;
    }

    /**
     * Clamps the range to the array and skips cells carrying the PROTECTED bit; an empty or
     * reversed range changes nothing.
     */
    private void eraseCells(long[] l, int from, int to) {
        long b = blank();
        int end = Math.min(to, l.length);
        for (int i = Math.max(0, from); i < end; i++) {
            if (!CellCodec.isProtected(l[i])) {
                l[i] = b;
            }
        }
    }

    /**
     * True when the scroll region spans every row; only then can scrolled-off lines enter the
     * scrollback.
     */
    private boolean isFullScreenRegion() {
        return topMargin == 0 && bottomMargin == rows - 1;
    }

    /**
     * Moves the region content up by n lines. With the whole screen as region on the main screen
     * the top lines go to the scrollback.
     */
    private void scrollRegionContentUp(int n) {
        n = Math.min(n, bottomMargin - topMargin + 1);
        if (isFullScreenRegion() && !alternateScreen) {
            for (int i = 0; i < n; i++) {
                pushTopLineToHistory();
            }
        } else {
            for (int i = 0; i < n; i++) {
                buffer.removeLine(absolute(topMargin));
                buffer.insertRowUnchecked(absolute(bottomMargin), blankRow());
            }
        }
    }

    /**
     * Mirror of scrollRegionContentUp without history: the bottom region line is removed and a
     * blank is inserted at the top margin, once per line.
     */
    private void scrollRegionContentDown(int n) {
        n = Math.min(n, bottomMargin - topMargin + 1);
        for (int i = 0; i < n; i++) {
            buffer.removeLine(absolute(bottomMargin));
            buffer.insertRowUnchecked(absolute(topMargin), blankRow());
        }
    }

    /**
     * follow is read before the offset moves. A view showing the live screen keeps following it,
     * while a view scrolled back keeps its draw offset and so stays on the same lines. The buffer
     * is grown until the new bottom row exists and that row is overwritten with a blank. cursorY
     * moves with screenOffset so the cursor keeps its screen row, and trimHistory then enforces
     * the line cap.
     */
    private void pushTopLineToHistory() {
        boolean follow = buffer.getDrawOffset() >= buffer.screenOffset;
        int newBottom = buffer.screenOffset + rows;
        while (newBottom >= buffer.getLineCount()) {
            buffer.addLine();
        }
        buffer.setRow(newBottom, blankRow());
        buffer.screenOffset++;
        buffer.cursorY++;
        if (follow) {
            buffer.setDrawOffset(buffer.screenOffset);
        }
        trimHistory();
    }

    /**
     * Drops the oldest lines while the buffer holds more than backBufferSize + rows, but never a
     * screen line (screenOffset stays at least 0). Each removal shifts every absolute index down
     * by one, so screenOffset, cursorY and the draw offset are all decremented to stay on the same
     * content.
     */
    private void trimHistory() {
        int max = backBufferSize + rows;
        while (buffer.getLineCount() > max && buffer.screenOffset > 0) {
            buffer.removeLine(0);
            buffer.screenOffset--;
            buffer.cursorY--;
            buffer.setDrawOffset(Math.max(0, buffer.getDrawOffset() - 1));
        }
    }

    /**
     * A pending wrap is first pulled back to the last column. At the bottom margin the region
     * scrolls. Below the margin the cursor moves down until the last screen row, where a further
     * line feed does nothing.
     */
    private void lineFeed() {
        if (buffer.cursorX > columns - 1) {
            buffer.cursorX = columns - 1;
        }
        int row = cursorRow();
        if (row == bottomMargin) {
            scrollRegionContentUp(1);
        } else if (row < rows - 1) {
            buffer.cursorY++;
        }
    }

    /**
     * The WRAPPED bit on the last cell is what getLineOffsets reads to treat the next row as a
     * continuation of this one.
     */
    private void wrapLine() {
        long[] l = line(cursorRow());
        l[columns - 1] |= CellCodec.WRAPPED;
        buffer.cursorX = 0;
        lineFeed();
    }

    private void control(char c) {
        switch (c) {
            // From a pending wrap, backspace lands two columns before the edge, e.g. cursorX 80 on
            // an 80-column screen becomes 78. At column 0 it stays put.
            case 8: // BS
                if (buffer.cursorX >= columns) {
                    buffer.cursorX = Math.max(0, columns - 2);
                } else if (buffer.cursorX > 0) {
                    buffer.cursorX--;
                }
                break;
            case 9: // HT
                buffer.tabForward();
                break;
            case 10: // LF
            case 11: // VT
            case 12: // FF
                lineFeed();
                if (autoCarriageReturn) {
                    buffer.cursorX = 0;
                }
                break;
            case 13: // CR
                buffer.cursorX = 0;
                break;
            // SO and SI only flip the charset flag of the attribute state; saveCursor and
            // restoreCursor carry that flag along.
            case 14: // SO: shift to the line drawing set
                buffer.getAttributes().getCharset().setLineDrawing(true);
                break;
            case 15: // SI: shift back to ASCII
                buffer.getAttributes().getCharset().setLineDrawing(false);
                break;
            case 7: // BEL
                // Runs synchronously on the parser thread while the emulator lock is held.
                Runnable bell = bellListener;
                if (bell != null) {
                    bell.run();
                }
                break;
            default:
                // NUL and the other controls change nothing on the screen.
                break;
        }
    }

    /**
     * Width 0 (as charWidth reports it) prints nothing. A width above the column count is cut to
     * fit, so on a 1-column screen a wide glyph takes one cell.
     */
    private void printGraphic(char c, int width) {
        if (width == 0) {
            return;
        }
        if (width > columns) {
            width = columns;
        }
        // A pending wrap from the previous glyph is resolved only now, when another glyph arrives:
        // it either wraps to the next line or overwrites the last column.
        if (buffer.cursorX >= columns) {
            if (autoWrap) {
                wrapLine();
            } else {
                buffer.cursorX = columns - 1;
            }
        }
        // A wide glyph that would start in the last column does not fit. It wraps to the next
        // line, or without auto-wrap moves back to columns - 2 so both halves are on screen.
        if (width == 2 && buffer.cursorX == columns - 1) {
            if (autoWrap) {
                wrapLine();
            } else {
                buffer.cursorX = columns - 2;
            }
        }
        int x = buffer.cursorX;
        long[] l = line(cursorRow());
        // Insert mode shifts the rest of the row right by the glyph width; cells pushed past the
        // right edge are lost.
        if (insertMode && columns - x - width > 0) {
            System.arraycopy(l, x, l, x + width, columns - x - width);
        }
        // Writing over the tail half of a wide glyph turns its head cell into a space, so no half
        // glyph remains.
        if (x > 0 && CellCodec.isWideTail(l[x])) {
            l[x - 1] = CellCodec.encode(l[x - 1], ' ');
        }
        // A narrow glyph written over the head of a wide one clears the orphaned tail: the
        // WIDE_TAIL flag is removed and the cell becomes a space.
        if (width == 1 && x + 1 < columns && CellCodec.isWideTail(l[x + 1])) {
            l[x + 1] = CellCodec.encode(l[x + 1] & ~CellCodec.WIDE_TAIL, ' ');
        }
        buffer.write(c);
        if (width == 2) {
            // The tail cell carries the current attributes and the WIDE_TAIL flag, so renderers
            // and later overwrites can tell it belongs to the cell before.
            l[x + 1] = CellCodec.encodeAttributes(buffer.getAttributes().getAttributeBits(), false)
                    | CellCodec.WIDE_TAIL;
        }
        // The cursor may end at columns, e.g. x 78 plus width 2 on 80 columns, which is the
        // pending-wrap state.
        buffer.setCursorX(x + width);
        lastChar = c;
        hasLastChar = true;
    }

    private static int supplementaryWidth(int codePoint) {
        // Code points in these two ranges count as two cells, e.g. U+1F600 gives 2, while U+10000
        // gives 1.
        return (codePoint >= 0x1F300 && codePoint <= 0x1FAFF) || (codePoint >= 0x20000 && codePoint <= 0x3FFFD) ? 2 : 1;
    }

    /**
     * Switching to the screen already active does nothing. Entering the alternate screen keeps
     * each main row array and blanks the screen rows in place, leaving scrollback untouched.
     * Leaving restores them at the current width, and rows that were never saved (the screen grew
     * meanwhile) come back blank. Either way the view jumps to the live screen.
     */
    private void switchScreen(boolean alternate) {
        if (alternate == alternateScreen) {
            return;
        }
        if (alternate) {
            mainScreen = new long[rows][];
            for (int r = 0; r < rows; r++) {
                mainScreen[r] = line(r);
                buffer.setRow(absolute(r), blankRow());
            }
        } else {
            for (int r = 0; r < rows; r++) {
                long[] saved = mainScreen != null && r < mainScreen.length ? resizeRow(mainScreen[r], columns) : blankRow();
                buffer.setRow(absolute(r), saved);
            }
            mainScreen = null;
        }
        alternateScreen = alternate;
        buffer.setDrawOffset(buffer.screenOffset);
    }

    /**
     * Goes through eraseCells, so protected cells survive.
     */
    private void clearScreen() {
        for (int r = 0; r < rows; r++) {
            eraseCells(line(r), 0, columns);
        }
    }

    /**
     * Maps a channel to one of the six cube levels: below 48 gives 0, below 115 gives 1, otherwise
     * (v - 35) / 40, e.g. 115 gives 2, 195 gives 4 and 255 gives 5. Out-of-range input is clamped
     * first.
     */
    private static int colorLevel(int value) {
        value = value < 0 ? 0 : (value > 255 ? 255 : value);
        return value < 48 ? 0 : (value < 115 ? 1 : (value - 35) / 40);
    }

    /**
     * Nearest entry of the 256-colour palette for a 24-bit colour.
     */
    private static int rgbToIndex(int r, int g, int b) {
        // Equal channels use the grey ramp: below 8 gives 16, above 238 gives 231, otherwise 232 +
        // (r - 8) / 10, e.g. 128 gives 244.
        if (r == g && g == b) {
            if (r < 8) {
                return 16;
            }
            if (r > 238) {
                return 231;
            }
            return 232 + (r - 8) / 10;
        }
        // Other colours go into the 6x6x6 cube, e.g. (255, 0, 0) gives 16 + 36 * 5 = 196.
        return 16 + 36 * colorLevel(r) + 6 * colorLevel(g) + colorLevel(b);
    }

    // ---------------------------------------------------------------------------------------
    // Called by the parser

    /**
     * Receives every character outside escape sequences, control characters included.
     */
    public synchronized void printChar(char c) {
        // C0 controls and DEL go to control, where DEL falls to the default case and changes
        // nothing.
        if (c < 0x20 || c == 0x7F) {
            control(c);
            return;
        }
        // C1 control characters arriving as plain characters are dropped.
        if (c >= 0x80 && c < 0xA0) {
            return;
        }
        // A high surrogate waits for its partner. A low surrogate with no pending high one is
        // dropped, and any other character discards a pending high one.
        if (Character.isHighSurrogate(c)) {
            highSurrogate = c;
            return;
        }
        if (Character.isLowSurrogate(c)) {
            if (highSurrogate != 0) {
                int codePoint = Character.toCodePoint(highSurrogate, c);
                highSurrogate = 0;
                // The cell gets the replacement character U+FFFD, sized by the real code point's
                // width, e.g. an emoji takes two cells.
                printGraphic('\uFFFD', supplementaryWidth(codePoint));
            }
            return;
        }
        highSurrogate = 0;
        printGraphic(c, CellCodec.charWidth(c));
    }

    /**
     * Index (IND) moves down one line, reverse index (RI) up one line, scrolling the region at its
     * edge.
     */
    public synchronized void index(boolean reverse) {
        // Index is a plain line feed, so it also scrolls into history on a full-screen main
        // screen.
        if (!reverse) {
            lineFeed();
            return;
        }
        // Reverse index scrolls the region down only at the top margin. Elsewhere it moves up,
        // stopping at row 0.
        int row = cursorRow();
        if (row == topMargin) {
            scrollRegionContentDown(1);
        } else if (row > 0) {
            buffer.cursorY--;
        }
    }

    public synchronized void nextLine() {
        buffer.cursorX = 0;
        lineFeed();
    }

    public synchronized void saveCursor() {
        // The slot follows the screen active at call time, so the main and alternate screens keep
        // separate saved cursors.
        SavedCursor s = savedCursors[alternateScreen ? 1 : 0];
        AttributeState state = buffer.getAttributes();
        s.saved = true;
        s.x = buffer.cursorX;
        s.row = cursorRow();
        s.attributes = state.getAttributeBits();
        s.lineDrawing = state.getCharset().isLineDrawing();
        s.originMode = state.isOriginMode();
    }

    public synchronized void restoreCursor() {
        SavedCursor s = savedCursors[alternateScreen ? 1 : 0];
        AttributeState state = buffer.getAttributes();
        // Without an earlier save, restore means home position, default attributes, ASCII and
        // origin mode off.
        if (!s.saved) {
            state.setAttributeBits(0);
            state.getCharset().setLineDrawing(false);
            state.setOriginMode(false);
            buffer.setOriginMode(false);
            setCursor(0, 0);
            return;
        }
        state.setAttributeBits(s.attributes);
        state.getCharset().setLineDrawing(s.lineDrawing);
        state.setOriginMode(s.originMode);
        buffer.setOriginMode(s.originMode);
        // Clamped to the current size in case the screen shrank after the save. A saved x equal to
        // the column count restores a pending wrap.
        setCursor(Math.min(s.x, columns), Math.min(s.row, rows - 1));
    }

    public synchronized void setTabStop() {
        // Uses getCursorX, so with a pending wrap the stop goes on the last column; columns beyond
        // the tab-stop array are ignored.
        int x = getCursorX();
        boolean[] stops = buffer.getTabStops();
        if (x < stops.length) {
            stops[x] = true;
        }
    }

    /**
     * 0 clears the stop at the cursor column, 3 clears all stops.
     */
    public synchronized void clearTabStop(int mode) {
        // Modes other than 0 and 3 are ignored.
        boolean[] stops = buffer.getTabStops();
        if (mode == 0) {
            int x = getCursorX();
            if (x < stops.length) {
                stops[x] = false;
            }
        } else if (mode == 3) {
            Arrays.fill(stops, false);
        }
    }

    /**
     * Each step is one buffer.tabForward call, so n counts tab stops, not columns.
     */
    public synchronized void forwardTab(int n) {
        for (int i = 0; i < n; i++) {
            buffer.tabForward();
        }
    }

    public synchronized void backwardTab(int n) {
        for (int i = 0; i < n; i++) {
            buffer.tabBackward();
        }
    }

    /**
     * Cells written while protection is on survive erase in line and erase in display.
     */
    public synchronized void setProtected(boolean isProtected) {
        // Only the attribute for later writes changes; cells already on screen keep their
        // protection state.
        AttributeState state = buffer.getAttributes();
        long bits = state.getAttributeBits();
        state.setAttributeBits(isProtected ? bits | CellCodec.PROTECTED : bits & ~CellCodec.PROTECTED);
    }

    /**
     * ANSI modes: 4 insert mode (IRM), 20 automatic new line (LNM).
     */
    public synchronized void setMode(int mode, boolean enabled) {
        // Other ANSI modes are accepted and ignored.
        switch (mode) {
            case 4:
                insertMode = enabled;
                break;
            case 20:
                autoCarriageReturn = enabled;
                break;
            default:
                break;
        }
    }

    /**
     * DEC private modes (DECSET/DECRST).
     */
    public synchronized void setPrivateMode(int mode, boolean enabled) {
        // Origin mode is stored both in the attribute state, which the emulator reads for reports
        // and cursor moves, and in the buffer.
        AttributeState state = buffer.getAttributes();
        switch (mode) {
            case 1: // DECCKM
                appCursorKeys = enabled;
                break;
            case 5: // DECSCNM
                reverseVideo = enabled;
                break;
            case 6: // DECOM
                state.setOriginMode(enabled);
                buffer.setOriginMode(enabled);
                // Setting or resetting origin mode homes the cursor: to the top margin when on, to
                // row 0 when off.
                setCursor(0, enabled ? topMargin : 0);
                break;
            case 7: // DECAWM
                autoWrap = enabled;
                buffer.setAutoWrap(enabled);
                // Turning auto-wrap off cancels a pending wrap by pulling the cursor onto the last
                // column.
                if (!enabled && buffer.cursorX >= columns) {
                    buffer.cursorX = columns - 1;
                }
                break;
            case 25: // DECTCEM
                cursorEnabled = enabled;
                break;
            case 66: // DECNKM
                appKeypad = enabled;
                break;
            case 47:
                switchScreen(enabled);
                break;
            case 1047:
                // The alternate content is erased before leaving, so the next entry through 1047
                // starts blank.
                if (!enabled && alternateScreen) {
                    clearScreen();
                }
                switchScreen(enabled);
                break;
            case 1048:
                if (enabled) {
                    saveCursor();
                } else {
                    restoreCursor();
                }
                break;
            case 1049:
                // The order matters because the saved-cursor slot depends on the active screen.
                // Saving before the switch and restoring after the switch back both use the main
                // screen's slot.
                if (enabled) {
                    saveCursor();
                    switchScreen(true);
                    clearScreen();
                } else {
                    switchScreen(false);
                    restoreCursor();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 5 reports "OK", 6 reports the cursor position (relative to the region in origin mode).
     */
    public void deviceStatusReport(int request, boolean decPrivate) {
        // The reply is built under the lock but sent after releasing it, so the listener's write
        // never runs while the emulator is locked. For example, in origin mode with top margin 5,
        // cursor row 7 and column 9, the reply is ESC [ 3 ; 10 R.
        String reply = null;
        synchronized (this) {
            if (request == 5) {
                reply = "\033[0n";
            } else if (request == 6) {
                int row = cursorRow() - (buffer.getAttributes().isOriginMode() ? topMargin : 0) + 1;
                reply = "\033[" + (decPrivate ? "?" : "") + row + ";" + (getCursorX() + 1) + "R";
            }
        }
        if (reply != null) {
            sendToHost(reply);
        }
    }

    public String getDeviceAttributes() {
        return terminalType != null && terminalType.startsWith("xterm") ? XTERM_ATTRIBUTES : VT100_ATTRIBUTES;
    }

    /**
     * Null data, or no listener, sends nothing; otherwise the UTF-8 bytes go to onWrite.
     */
    public void sendToHost(String data) {
        TerminalListener listener = terminalListener;
        if (listener != null && data != null) {
            listener.onWrite(data.getBytes(UTF_8));
        }
    }

    /**
     * DECSTBM with 0-based rows; -1 (or an out of range bottom) means the screen edge. The cursor
     * goes home.
     */
    public synchronized void setScrollRegion(int top, int bottom) {
        // For example, (2, 100) on 24 rows becomes 2..23, and (-1, -1) becomes the full screen. A
        // region of fewer than two rows is ignored and keeps the old margins and cursor.
        if (top < 0) {
            top = 0;
        }
        if (bottom < 0 || bottom >= rows) {
            bottom = rows - 1;
        }
        if (top >= bottom) {
            return;
        }
        topMargin = top;
        bottomMargin = bottom;
        setCursor(0, buffer.getAttributes().isOriginMode() ? topMargin : 0);
    }

    /**
     * The count is capped at the cells from the cursor to the edge, and cells shifted past the
     * edge are lost. New cells are blanks with the current background, and protection is not
     * checked here. Writing x back cancels a pending wrap.
     */
    public synchronized void insertChars(int n) {
        int x = getCursorX();
        long[] l = line(cursorRow());
        n = Math.min(n, columns - x);
        if (columns - x - n > 0) {
            System.arraycopy(l, x, l, x + n, columns - x - n);
        }
        Arrays.fill(l, x, x + n, blank());
        buffer.cursorX = x;
    }

    /**
     * Cells right of the deleted span slide left and blanks fill the freed cells at the row end;
     * the count is capped as in insertChars.
     */
    public synchronized void deleteChars(int n) {
        int x = getCursorX();
        long[] l = line(cursorRow());
        n = Math.min(n, columns - x);
        if (columns - x - n > 0) {
            System.arraycopy(l, x + n, l, x, columns - x - n);
        }
        Arrays.fill(l, columns - n, columns, blank());
        buffer.cursorX = x;
    }

    /**
     * Erases without moving anything; cells past the row end are ignored and protected cells are
     * kept.
     */
    public synchronized void eraseChars(int n) {
        int x = getCursorX();
        eraseCells(line(cursorRow()), x, x + n);
    }

    /**
     * Has no effect with the cursor outside the scroll region. Each step drops the bottom margin
     * line and inserts a blank at the cursor row, so lines below the region are not touched. For
     * example, region 0..23 with the cursor on row 10 and n 2: rows 10..21 move to 12..23 and rows
     * 10 and 11 are blank.
     */
    public synchronized void insertLines(int n) {
        int row = cursorRow();
        if (row < topMargin || row > bottomMargin) {
            return;
        }
        n = Math.min(n, bottomMargin - row + 1);
        for (int i = 0; i < n; i++) {
            buffer.removeLine(absolute(bottomMargin));
            buffer.insertRowUnchecked(absolute(row), blankRow());
        }
        buffer.cursorX = 0;
    }

    /**
     * Mirror of insertLines: lines at the cursor row are removed and blanks enter at the bottom
     * margin; the cursor column returns to 0.
     */
    public synchronized void deleteLines(int n) {
        int row = cursorRow();
        if (row < topMargin || row > bottomMargin) {
            return;
        }
        n = Math.min(n, bottomMargin - row + 1);
        for (int i = 0; i < n; i++) {
            buffer.removeLine(absolute(row));
            buffer.insertRowUnchecked(absolute(bottomMargin), blankRow());
        }
        buffer.cursorX = 0;
    }

    /**
     * CSI Pn S: scrolls the region content up by n lines.
     */
    public synchronized void scrollRegionUp(int n) {
        // On the main screen with a full-screen region the lines that scroll off enter the
        // scrollback, as a line feed at the bottom would do.
        scrollRegionContentUp(n);
    }

    /**
     * CSI Pn T: scrolls the region content down by n lines.
     */
    public synchronized void scrollRegionDown(int n) {
        scrollRegionContentDown(n);
    }

    /**
     * Moves the cursor. Mode 0: absolute screen position; mode 1: a position computed relative to
     * the cursor, stopping at the scroll margins it starts inside; mode 2: origin mode, kept
     * inside the scroll region. Columns are always kept on the screen.
     */
    public synchronized void moveCursor(int col, int row, int mode) {
        // For example, region 5..15 with the cursor on row 10: a target row of 20 stops at 15 and
        // a target of 2 stops at 5. From row 18 on a 24-row screen a target of 30 only stops at
        // 23, since the cursor starts below the region.
        col = clamp(col, 0, columns - 1);
        switch (mode) {
            case 1: {
                int current = cursorRow();
                int min = 0;
                int max = rows - 1;
                if (row < current && current >= topMargin) {
                    min = topMargin;
                } else if (row > current && current <= bottomMargin) {
                    max = bottomMargin;
                }
                row = clamp(row, min, max);
                break;
            }
            case 2:
                row = clamp(row, topMargin, bottomMargin);
                break;
            default:
                row = clamp(row, 0, rows - 1);
                break;
        }
        setCursor(col, row);
    }

    /**
     * Cursor column, 0-based; a pending wrap reads as the last column.
     */
    public synchronized int getCursorX() {
        // A pending wrap (cursorX equal to the column count) reads as columns - 1.
        return Math.min(buffer.cursorX, columns - 1);
    }

    /**
     * Cursor row on the screen, 0-based.
     */
    public synchronized int getCursorY() {
        return cursorRow();
    }

    public synchronized int getTopMargin() {
        return topMargin;
    }

    public synchronized void moveToColumn(int col) {
        buffer.cursorX = clamp(col, 0, columns - 1);
    }

    /**
     * VPA with the raw 1-based parameter (0 counts as 1).
     */
    public synchronized void moveToRow(int row) {
        // In origin mode the row counts from the top margin, e.g. parameter 3 with top margin 5
        // gives row 7, kept within the region. Otherwise it is kept on the screen. The column
        // stays, but a pending wrap is cancelled.
        int target = (row <= 0 ? 1 : row) - 1;
        if (buffer.getAttributes().isOriginMode()) {
            target = clamp(target + topMargin, topMargin, bottomMargin);
        } else {
            target = clamp(target, 0, rows - 1);
        }
        setCursor(getCursorX(), target);
    }

    /**
     * VPR with the raw parameter (0 counts as 1).
     */
    public synchronized void moveRowsDown(int n) {
        // Uses mode 1 of moveCursor, so a cursor inside the region stops at the bottom margin.
        moveCursor(getCursorX(), cursorRow() + (n <= 0 ? 1 : n), 1);
    }

    /**
     * SGR; params[0..lastIndex] are the parameters.
     */
    public synchronized void selectGraphicRendition(int[] params, int lastIndex) {
        // The parameters update one attribute word, which is stored once at the end; unknown codes
        // are skipped.
        AttributeState state = buffer.getAttributes();
        long bits = state.getAttributeBits();
        // Guards against a lastIndex beyond the array.
        int last = Math.min(lastIndex, params.length - 1);
        for (int i = 0; i <= last; i++) {
            int p = params[i];
            switch (p) {
                case 0:
                    // Reset clears everything except PROTECTED, which only setProtected changes.
                    bits &= CellCodec.PROTECTED;
                    break;
                case 1:
                    bits |= CellCodec.BOLD;
                    break;
                case 4:
                    bits |= CellCodec.UNDERLINE;
                    break;
                case 7:
                    bits |= CellCodec.REVERSE;
                    break;
                case 22:
                    bits &= ~CellCodec.BOLD;
                    break;
                case 24:
                    bits &= ~CellCodec.UNDERLINE;
                    break;
                case 27:
                    bits &= ~CellCodec.REVERSE;
                    break;
                case 39:
                    bits = CellCodec.setForeground(bits, -1);
                    break;
                case 49:
                    bits = CellCodec.setBackground(bits, -1);
                    break;
                case 38:
                case 48: {
                    int color = -1;
                    // "5;n" selects palette entry n, clamped to 0..255. "2;r;g;b" is mapped to the
                    // nearest palette entry, e.g. 38;2;255;0;0 sets the foreground to 196. Any
                    // other or truncated form skips all remaining parameters.
                    if (i + 2 <= last && params[i + 1] == 5) {
                        color = clamp(params[i + 2], 0, 255);
                        i += 2;
                    } else if (i + 4 <= last && params[i + 1] == 2) {
                        color = rgbToIndex(params[i + 2], params[i + 3], params[i + 4]);
                        i += 4;
                    } else {
                        i = last;
                    }
                    if (color >= 0) {
                        bits = p == 38 ? CellCodec.setForeground(bits, color) : CellCodec.setBackground(bits, color);
                    }
                    break;
                }
                default:
                    if (p >= 30 && p <= 37) {
                        bits = CellCodec.setForeground(bits, p - 30);
                    } else if (p >= 40 && p <= 47) {
                        bits = CellCodec.setBackground(bits, p - 40);
                    } else if (p >= 90 && p <= 97) {
                        bits = CellCodec.setForeground(bits, p - 90 + 8);
                    } else if (p >= 100 && p <= 107) {
                        bits = CellCodec.setBackground(bits, p - 100 + 8);
                    }
                    break;
            }
        }
        state.setAttributeBits(bits);
    }

    /**
     * REP with the raw count (0 counts as 1).
     */
    public synchronized void repeatLastChar(int n) {
        // Nothing happens before the first graphic character.
        if (!hasLastChar) {
            return;
        }
        int count = n <= 0 ? 1 : n;
        // The width is recomputed from the stored character. For a supplementary character that
        // character is U+FFFD, so the width comes from charWidth of U+FFFD, not from the original
        // code point.
        int width = CellCodec.charWidth(lastChar);
        for (int i = 0; i < count; i++) {
            printGraphic(lastChar, width);
        }
    }

    /**
     * 0 from the cursor to the end, 1 from the start to the cursor, 2 the whole screen, 3 the
     * scrollback.
     */
    public synchronized void eraseInDisplay(int mode) {
        // Modes 0 to 2 erase through eraseCells, so protected cells survive. Mode 3 removes every
        // history line; absolute indices then shift down by that count, so cursorY drops by it and
        // the view returns to the first line, which is now the screen top.
        int row = cursorRow();
        int x = getCursorX();
        switch (mode) {
            case 0:
                eraseCells(line(row), x, columns);
                for (int r = row + 1; r < rows; r++) {
                    eraseCells(line(r), 0, columns);
                }
                break;
            case 1:
                for (int r = 0; r < row; r++) {
                    eraseCells(line(r), 0, columns);
                }
                eraseCells(line(row), 0, x + 1);
                break;
            case 2:
                clearScreen();
                break;
            case 3: {
                int history = buffer.screenOffset;
                for (int i = 0; i < history; i++) {
                    buffer.removeLine(0);
                }
                buffer.screenOffset = 0;
                buffer.cursorY -= history;
                buffer.setDrawOffset(0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 0 from the cursor to the end of the line, 1 from the start to the cursor, 2 the whole line.
     */
    public synchronized void eraseInLine(int mode) {
        // With a pending wrap the cursor column reads as the last column, so mode 1 then erases
        // the whole row.
        int x = getCursorX();
        long[] l = line(cursorRow());
        switch (mode) {
            case 0:
                eraseCells(l, x, columns);
                break;
            case 1:
                eraseCells(l, 0, x + 1);
                break;
            case 2:
                eraseCells(l, 0, columns);
                break;
            default:
                break;
        }
    }

    /**
     * DECALN: fills the screen with 'E', resets the margins and homes the cursor.
     */
    public synchronized void screenAlignmentTest() {
        // The cursor goes to home even when origin mode is on.
        for (int r = 0; r < rows; r++) {
            buffer.setRow(absolute(r), buffer.createFilledRow(columns));
        }
        topMargin = 0;
        bottomMargin = rows - 1;
        setCursor(0, 0);
    }

    public void unknownSequence(char c) {
        // Sequences the emulator does not implement are ignored.
    }

    /**
     * Origin mode and character set of the rendition state.
     */
    public AttributeState getState() {
        return buffer.getAttributes();
    }

    /**
     * OSC 0 and 2.
     */
    public void setTitle(String title) {
        // Null becomes an empty title, so getTitle never returns null.
        this.title = title == null ? "" : title;
    }

    /**
     * The exit code reported by a snippet run; marks it pending for the session.
     */
    public void setSnippetResult(String result) {
        // The result is written before the volatile flag, so a thread that sees the flag set also
        // sees this result.
        snippetResult = result;
        snippetPending = true;
    }

    // ---------------------------------------------------------------------------------------
    // Called by the session and the views

    public void setTerminalListener(TerminalListener listener) {
        terminalListener = listener;
    }

    /** Runs on the parser thread for each BEL from the host. */
    public void setBellListener(Runnable listener) {
        bellListener = listener;
    }

    /**
     * Stores the callbacks that flush and setAttached use to request a redraw.
     */
    public void setRenderer(SessionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Called after each chunk of output: asks an attached view to redraw.
     */
    public void flush() {
        // Copied to a local so a concurrent setRenderer cannot change the callbacks between the
        // check and the call.
        SessionCallbacks cb = callbacks;
        if (attached && cb != null) {
            cb.notifyRefresh();
        }
    }

    public boolean isSnippetPending() {
        return snippetPending;
    }

    public void setSnippetPending(boolean pending) {
        snippetPending = pending;
    }

    public String getSnippetResult() {
        return snippetResult;
    }

    /**
     * For each screen row, the linear cell index (row * columns) at which its logical line starts:
     * a row continued from the row above by auto-wrap gets the offset of the first row.
     */
    public synchronized long[] getLineOffsets() {
        // Row 0 always starts its own line. For example, on 80 columns with a wrap at the end of
        // row 0 only, rows 0 and 1 both get 0 and row 2 gets 160.
        long[] offsets = new long[rows];
        int start = 0;
        for (int r = 0; r < rows; r++) {
            if (r > 0 && !CellCodec.isWrapped(line(r - 1)[columns - 1])) {
                start = r;
            }
            offsets[r] = (long) start * columns;
        }
        return offsets;
    }

    public ScreenBuffer getBuffer() {
        return buffer;
    }

    public ScreenBuffer getScreenBuffer() {
        return buffer;
    }

    public ScreenBuffer getScreen() {
        return buffer;
    }

    public synchronized int getCursorRow() {
        return cursorRow();
    }

    public synchronized int getCursorColumn() {
        return getCursorX();
    }

    public synchronized int getRows() {
        return rows;
    }

    public synchronized int getColumns() {
        return columns;
    }

    /**
     * Resizes the screen to the given columns and rows. Text keeps its place from the top left;
     * when rows are removed above the cursor the top lines go to the scrollback.
     */
    public void setSize(int newColumns, int newRows) {
        // State changes happen under the lock, while onSizeChanged runs after it is released.
        // Equal sizes or sizes below 1 return at once.
        TerminalListener listener;
        synchronized (this) {
            if (newColumns < 1 || newRows < 1 || (newColumns == columns && newRows == rows)) {
                return;
            }
            // Every buffer line, history included, is reshaped to the new width.
            if (newColumns != columns) {
                buffer.setColumns(newColumns);
                int count = buffer.getLineCount();
                for (int i = 0; i < count; i++) {
                    buffer.setRow(i, resizeRow(buffer.getLine(i), newColumns));
                }
            }
            int row = cursorRow();
            if (newRows < rows) {
                // If the cursor would fall below the new last row the screen moves down by the
                // difference. For example, going from 24 to 20 rows with the cursor on row 22
                // gives shift 3, and the cursor ends on row 19. On the main screen the three top
                // lines become scrollback; on the alternate screen they are deleted and cursorY
                // moves back with the removed lines.
                int shift = row - (newRows - 1);
                if (shift > 0) {
                    if (alternateScreen) {
                        for (int i = 0; i < shift; i++) {
                            buffer.removeLine(buffer.screenOffset);
                        }
                        buffer.cursorY -= shift;
                    } else {
                        buffer.screenOffset += shift;
                    }
                    row -= shift;
                }
                // Lines below the new screen are dropped. When growing, blank lines are added at
                // the bottom instead.
                while (buffer.getLineCount() > buffer.screenOffset + newRows) {
                    buffer.removeLine(buffer.getLineCount() - 1);
                }
            } else {
                while (buffer.getLineCount() < buffer.screenOffset + newRows) {
                    buffer.addLine();
                }
            }
            columns = newColumns;
            rows = newRows;
            buffer.setScreenRows(newRows);
            buffer.setMaxLines(backBufferSize + newRows);
            // Margins reset to the full screen and the cursor column is clamped, cancelling a
            // pending wrap. The history cap is applied again at the new height.
            topMargin = 0;
            bottomMargin = newRows - 1;
            setCursor(Math.min(buffer.cursorX, newColumns - 1), clamp(row, 0, newRows - 1));
            trimHistory();
            buffer.setDrawOffset(buffer.screenOffset);
            listener = terminalListener;
        }
        if (listener != null) {
            listener.onSizeChanged(newColumns, newRows);
        }
    }

    /**
     * Pixel height of the cursor row, for placing popups below it.
     */
    public int getCursorRowOffset() {
        // One cell height in pixels, or 0 before settings are applied.
        TerminalSettings s = settings;
        return s != null ? s.getCellHeight() : 0;
    }

    /**
     * Pixel offset of the cursor row from the top of the view.
     */
    public synchronized int getScreenOffset() {
        TerminalSettings s = settings;
        // Counts the rows the view is scrolled back, e.g. cursor row 3 with a scroll offset of 2
        // and 20-pixel cells gives 100. Returns 0 without settings.
        return s != null ? (cursorRow() + getScrollOffset()) * s.getCellHeight() : 0;
    }

    public TerminalSettings getSettings() {
        return settings;
    }

    /**
     * Cursor column and the row it is drawn on (scrollback view taken into account).
     */
    public synchronized Point getCursorPosition() {
        return new Point(getCursorX(), cursorRow() + getScrollOffset());
    }

    public boolean isAppCursorKeys() {
        return appCursorKeys;
    }

    public void setAppKeypad(boolean appKeypad) {
        this.appKeypad = appKeypad;
    }

    /**
     * Before Enter is sent: the completion hint ends and the view returns to the live screen.
     */
    public synchronized void prepareEnter() {
        // Scrolls the view back to the live screen.
        searchState = null;
        scrollToBottom();
    }

    /**
     * True in automatic new line mode (LNM), where Enter sends CR LF.
     */
    public boolean isAutoCarriageReturn() {
        return autoCarriageReturn;
    }

    /**
     * True when the first drawn line is at or past the top of the live screen.
     */
    public synchronized boolean isAtBottom() {
        return buffer.getDrawOffset() >= buffer.screenOffset;
    }

    public synchronized void scrollToBottom() {
        buffer.setDrawOffset(buffer.screenOffset);
    }

    /**
     * Scrollback viewing: moves the view n lines back into the history.
     */
    public synchronized void scrollUp(int n) {
        // The sign of n is ignored and the view stops at the oldest line, index 0.
        buffer.setDrawOffset(Math.max(0, buffer.getDrawOffset() - Math.abs(n)));
    }

    /**
     * Scrollback viewing: moves the view n lines towards the live screen.
     */
    public synchronized void scrollDown(int n) {
        // Stops at the live screen, so the draw offset never goes past screenOffset.
        buffer.setDrawOffset(Math.min(buffer.screenOffset, buffer.getDrawOffset() + Math.abs(n)));
    }

    /**
     * Draws nothing until settings are applied, since the renderer needs them.
     */
    public synchronized void draw(Canvas canvas, int top, int left) {
        TerminalSettings s = settings;
        if (s != null) {
            renderer.draw(canvas, s, top, left);
        }
    }

    /**
     * Attaching asks for a redraw at once, so the view does not wait for the next output chunk.
     */
    public void setAttached(boolean attached) {
        this.attached = attached;
        SessionCallbacks cb = callbacks;
        if (attached && cb != null) {
            cb.notifyRefresh();
        }
    }

    public void applySettings(TerminalSettings settings) {
        this.settings = settings;
    }

    public void setTerminalSettings(TerminalSettings settings) {
        applySettings(settings);
    }

    public synchronized void setColorScheme(ColorScheme colorScheme) {
        if (colorScheme != null) {
            renderer.setColorScheme(colorScheme);
        }
    }

    /**
     * Number of scrollback lines kept above the screen.
     */
    public synchronized void setBackBufferSize(int size) {
        // A negative size becomes 0, and trimming runs at once, so lowering the size discards the
        // oldest lines right away; 0 drops all history.
        backBufferSize = Math.max(0, size);
        buffer.setMaxLines(backBufferSize + rows);
        trimHistory();
    }

    public boolean isReverseVideo() {
        return reverseVideo;
    }

    public boolean isCursorEnabled() {
        return cursorEnabled;
    }

    /**
     * How many lines the view is scrolled back from the live screen.
     */
    public synchronized int getScrollOffset() {
        // For example, screenOffset 500 and draw offset 480 give 20 lines scrolled back; 0 means
        // the live screen.
        return buffer.screenOffset - buffer.getDrawOffset();
    }

    /**
     * Cursor column, as the renderer reads it.
     */
    public synchronized int getColumnCount() {
        return getCursorX();
    }

    /**
     * Cursor row on the live screen, as the renderer reads it.
     */
    public synchronized int getRowCount() {
        return cursorRow();
    }

    public boolean isSearchActive() {
        return searchState != null;
    }

    public SearchState getSearchState() {
        return searchState;
    }

    public void setSearchState(SearchState searchState) {
        this.searchState = searchState;
    }

    public synchronized int getVisibleRows() {
        return rows;
    }

    /**
     * Number of buffer lines above the screen, which equals screenOffset.
     */
    public synchronized int getHistoryRows() {
        return buffer.screenOffset;
    }

    /**
     * First buffer line shown by the view.
     */
    public synchronized int getScrollCounter() {
        // Absolute buffer index of the top drawn line; it equals getHistoryRows while the view
        // shows the live screen.
        return buffer.getDrawOffset();
    }
}
