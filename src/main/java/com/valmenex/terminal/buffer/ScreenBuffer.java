/*
 * Stores a terminal's text as a growable array of rows of long cells, each packing a character and
 * attribute bits through CellCodec, together with cursor position, tab stops and mode flags. A
 * character goes through write, then putChar, then overwriteChar or insertChar depending on
 * insertMode, and finally setCursorX advances the cursor. lineFeed moves the cursor down, appends
 * rows, advances screenOffset when the cursor passes the bottom of the visible window and trims
 * the oldest rows once the count exceeds maxLines. screenOffset marks the top of the live screen
 * and drawOffset the top of what getScreenContents and getScreenLines copy out. Most row accessors
 * append blank rows on demand instead of failing on an index past the end.
 */
package com.valmenex.terminal.buffer;

import com.valmenex.terminal.GraphicsCharset;
import com.valmenex.terminal.util.logging.Logger;
import com.valmenex.terminal.style.AttributeState;
import java.util.Arrays;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;

public class ScreenBuffer {

    /**
     * Width used for new rows, cursor clamping and copies; stored rows may be shorter or longer
     * until rewritten.
     */
    public int columns;
    /**
     * First row index returned by the screen copy methods; lineFeed keeps it equal to screenOffset
     * only when the two were equal before the feed.
     */
    private int drawOffset;
    private int screenRows;
    /**
     * Scrollback plus screen. ArrayUtils.add and remove return new arrays, so any reference to the
     * old outer array stops reflecting later row insertions or removals.
     */
    private long[][] lines;
    /**
     * Template copied by blankRow; created with the larger of rows and columns, so 24 rows by 80
     * columns gives 80 zero cells.
     */
    private long[] blankLine;
    private AttributeState attributes;
    private boolean autoWrap;
    private boolean originMode;
    private boolean insertMode;
    private boolean inverseVideo;
    public int screenOffset;
    /**
     * Cursor position on the screen
     */
    public int cursorX, cursorY;
    /**
     * Upper bound on the total row count; reset sets 1000 and setScreenRows raises it to at least
     * the screen height.
     */
    private int maxLines;

    /**
     * One flag per column up to 6000; columns beyond the array are treated as having no stop.
     */
    private boolean[] tabStops;

    public ScreenBuffer(int rows, int columns) {
        init(rows, columns);
    }

    /**
     * Joins each cell's character as decoded by CellCodec.getChar; dump uses it to build the
     * toString text.
     */
    private String rowText(long[] row) {
        StringBuilder sb = new StringBuilder();
        for (long cp : row) {
            sb.append(CellCodec.getChar(cp));
        }
        return sb.toString();
    }

    private String dump(long[][] buf) {
        String s = "--------\r\n";
        for (long[] row : buf) {
            s += rowText(row) + "\r\n";
        }
        s += "--------";
        return s;
    }

    private void init(int rows, int columns) {
        blankLine = createRow(columns >= rows ? columns : rows, 0L);
        attributes = new AttributeState();
        tabStops = new boolean[6000];
        autoWrap = true;
        originMode = false;
        insertMode = false;
        inverseVideo = false;
        screenRows = rows;
        this.columns = columns;

        // The array starts with screenRows rows; initLines then gives each row its own blank copy
        // so rows never share storage.
        lines = new long[screenRows][this.columns];
        initLines();

        // Must run after tabStops and lines exist, because it fills the stops and setCursorY reads
        // lines.length and maxLines.
        reset();
    }

    private long[] createRow(int length, long fill) {
        long[] arr = new long[length];
        Arrays.fill(arr, fill);
        return arr;
    }

    /**
     * Appends rows until indexes screenOffset through screenOffset + rowsNum - 1 exist and returns
     * rowsNum unchanged; offset 5, 24 rows and 20 stored lines appends 9 rows to reach 29.
     */
    private int reserveLines(int screenOffset, int rowsNum) {
        int endscreenOffset = screenOffset + rowsNum;
        while (endscreenOffset > lines.length) {
            addLine();
        }
        return rowsNum;
    }

    /**
     * Stores a character at the cursor without moving it. A cursor row shorter than columns is
     * first replaced by a widened copy whose new cells carry the current attributes.
     */
    private void putChar(char ch) {
        while (cursorY >= lines.length) {
            addLine();
        }
        if (columns > lines[cursorY].length) {
            long[] newLine = newRowFromAttributes(columns);
            System.arraycopy(lines[cursorY], 0, newLine, 0, lines[cursorY].length);
            lines[cursorY] = newLine;
        }
        if (!insertMode) {
            overwriteChar(lines[cursorY], cursorX, ch);
        } else {
            insertChar(lines[cursorY], cursorX, ch);
        }
    }

    private void initLines() {
        for (int i = 0; i < screenRows; i++) {
            lines[i] = blankRow(columns);
        }
    }

    /**
     * Only the row is reset here; cursorX keeps its previous value.
     */
    private void reset() {
        screenOffset = 0;
        drawOffset = 0;
        maxLines = 1000;
        setCursorY(0);
        setCursorY(0);
        for (int i = 0; i < tabStops.length; ++i) {
            tabStops[i] = false;
        }
        // Marks stops at columns 0, 8, 16 and so on up to 5992.
        for (int i = 0; i < 6000; i += 8) {
            tabStops[i] = true;
        }
    }

    private int getMaxLines() {
        return maxLines;
    }

    /**
     * Appends a blank row of the current width at the bottom.
     */
    public void addLine() {
        long[] line = blankRow(columns);
        lines = ArrayUtils.add(lines, lines.length, line);
    }

    /**
     * When cursorX already equals columns (the autoWrap position), overwriteChar and insertChar
     * both leave a row of exactly columns cells unchanged, and setCursorX keeps the cursor at
     * columns.
     */
    public void write(char ch) {
        putChar(ch);
        setCursorX(cursorX + 1);
    }

    /**
     * Removes count cells starting at index row from the cursor's line and writes the result to
     * index col + drawOffset. count is clipped so row + count stays within columns, e.g. row 78,
     * count 5, 80 columns gives 2. The tail is refilled with cells carrying current attributes.
     */
    public void deleteChars(int row, int col, int count) {
        if (cursorY >= lines.length) {
            return;
        }

        if (row + count > columns) {
            count = columns - row;
        }

        // col is treated as a screen row and must lie in 0..screenRows.
        if ((col > screenRows) || (col < 0)) return;

        int last = row + count;
        if ((last < 0) || (row < 0)) return;

        long[] line = lines[cursorY];
        long[] temp = newRowFromAttributes(columns);

        System.arraycopy(line, 0, temp, 0, row);
        System.arraycopy(line, last, temp, row, line.length - row - count);
        setRow(col + drawOffset, temp);
    }

    /**
     * Re-encodes cells with the current attributes and inverse flag while keeping each character.
     * row is the first cell index and col the first row relative to screenOffset. rows is clipped
     * to what is stored: 100 lines, screenOffset 90, col 5, rows 10 gives 5 rows, 95 to 99.
     */
    public void applyStyle(int row, int col, int rows, int cols) {
        long attrs;
        long[] line;
        boolean inv = inverseVideo;
        attrs = attributes.getAttributeBits();
        int size = lines.length;
        attrs = CellCodec.encodeAttributes(attrs, inv);
        rows = Math.min(size - col - screenOffset, rows);
        for (int r = screenOffset + col; r < screenOffset + col + rows; ++r) {
            if (r >= size) break;
            if ((r < 0)) continue;

            line = lines[r];
            int currCols = line.length;
            for (int i = row; i < (row + cols) && i < currCols; ++i) {
                // Wide-character tail cells are left untouched.
                if (CellCodec.isWideTail(line[i])) {
                    continue;
                }
                line[i] = CellCodec.encode(attrs, CellCodec.getChar(line[i]));
            }
        }
    }

    /**
     * Inserts before index row, shifting later rows down; row equal to lines.length appends. The
     * result is not trimmed to maxLines.
     */
    public void insertRow(int row, long[] content) {
        if ((row < 0) || (row > getMaxLines()) || (row > lines.length)) {
            return;
        }
        lines = ArrayUtils.add(lines, row, content);
    }

    /**
     * Without wideChars, clears the previous cell to 0 and steps left, unless a space is preceded
     * by '?' or ':'. With wideChars only the cursor moves: two steps back from the wrap position,
     * otherwise one. In that mode no cell changes.
     */
    public void backspace(boolean wideChars) {
        int curX;
        curX = getCursorX();
        if (!wideChars) {
            // Fewer than two cells to the left, including column 1, leaves everything unchanged.
            if (curX < 2) return;
            if ((CellCodec.getChar(lines[getCursorY()][curX - 1]) == ' ') &&
                    ((CellCodec.getChar(lines[getCursorY()][curX - 2]) == '?')
                            ||
                            (CellCodec.getChar(lines[getCursorY()][curX - 2]) == ':'))) {
                return;
            } else {
                lines[getCursorY()][curX - 1] = 0;
                setCursorX(curX - 1);
                return;
            }
        } else {
            if (curX > 0) {
                if (curX >= columns) {
                    curX -= 2;
                } else {
                    curX--;
                }
            } else {
                curX = 0;
            }
            setCursorX(curX);
        }
    }

    /**
     * Writes one cell with the current attributes, inverse flag and character, translated through
     * GraphicsCharset while the graphics charset is active. A character wider than one cell moves
     * the cursor one extra column, so after write the cursor ends two columns further.
     */
    public void overwriteChar(long[] lin, int pos, char ch) {
        int hasToBeAt = pos;
        int len = lin.length;
        if (len == 0 || len <= pos) return;
        if (columns > len) {
            long[] newLine = newRowFromAttributes(columns);
            System.arraycopy(lin, 0, newLine, 0, len);
            lin = newLine;
        }
        long cp;
        cp = attributes.getAttributeBits();
        cp = CellCodec.encodeAttributes(cp, inverseVideo);
        char glyph = !attributes.isGraphicsCharsetActive() ? ch : GraphicsCharset.translate(ch);
        // Width is taken from the untranslated character.
        int chw = CellCodec.charWidth(ch);
        if (chw > 1) {
            setCursorX(getCursorX() + 1);
        }
        lin[hasToBeAt] = CellCodec.encode(cp, glyph);
    }

    /**
     * Returns a new array the caller owns. Sizes up to blankLine's length are copied from it; a
     * larger size produces zeros and regrows blankLine to that size.
     */
    public long[] blankRow(int size) {
        long[] tmpCopy = new long[size];
        if (size <= blankLine.length) {
            System.arraycopy(blankLine, 0, tmpCopy, 0, size);
        } else {
            Arrays.fill(tmpCopy, 0L);
            blankLine = new long[size];
            System.arraycopy(tmpCopy, 0, blankLine, 0, size);
        }
        return tmpCopy;
    }

    /**
     * Moves to the next column with a stop, clamped to the last column; with stops every 8 and 80
     * columns, column 3 goes to 8 and column 75 ends at 79.
     */
    public void tabForward() {
        int right = getColumns();
        cursorX++;
        while (cursorX < right && (cursorX >= tabStops.length || !tabStops[cursorX])) cursorX++;
        if (cursorX >= right) cursorX = right - 1;
    }

    /**
     * No range check; ArrayUtils.add throws IndexOutOfBoundsException for row outside
     * 0..lines.length.
     */
    public void insertRowUnchecked(int row, long[] content) {
        lines = ArrayUtils.add(lines, row, content);
    }

    public void setAutoWrap(boolean mode) {
        autoWrap = mode;
    }

    /**
     * Shifts cells from pos one to the right, dropping the last cell, then writes the new one; row
     * [a,b,c], pos 1, 'x' gives [a,x,b]. Unlike overwriteChar it never moves the cursor.
     */
    public void insertChar(long[] lin, int pos, char ch) {
        int hasToBeAt = pos;
        if (columns > lin.length) {
            long[] newLine = newRowFromAttributes(columns);
            System.arraycopy(lin, 0, newLine, 0, lin.length);
            lin = newLine;
        }
        if (hasToBeAt >= lin.length) return;

        long cp;
        cp = attributes.getAttributeBits();
        cp = CellCodec.encodeAttributes(cp, inverseVideo);
        if (attributes.isGraphicsCharsetActive()) {
            ch = GraphicsCharset.translate(ch);
        }

        System.arraycopy(lin, hasToBeAt, lin, hasToBeAt + 1, lin.length - hasToBeAt - 1);
        lin[hasToBeAt] = CellCodec.encode(cp, ch);
    }

    /**
     * Every cell holds only the encoded current attributes and inverse flag.
     */
    public long[] newRowFromAttributes(int size) {
        return createRow(size, CellCodec.encodeAttributes(attributes.getAttributeBits(), inverseVideo));
    }

    /**
     * Moves to the previous stop, stopping at column 0; with stops every 8, column 10 goes to 8
     * and column 8 goes to 0.
     */
    public void tabBackward() {
        cursorX--;

        if (cursorX < 0) cursorX = 0;

        while (cursorX > 0 && (cursorX >= tabStops.length || !tabStops[cursorX])) {
            cursorX--;
        }
        if (cursorX < 0) cursorX = 0;
    }

    /**
     * Stores the given array itself at pos, appending rows first if needed; 30 lines and pos 32
     * appends rows 30, 31 and 32. Negative pos is ignored.
     */
    public void setRow(int pos, long[] content) {
        if (pos < 0) return;

        if (pos >= lines.length) {
            int s = (pos - lines.length) + 1;
            for (int i = 0; i != s; i++) {
                addLine();
            }
        }
        lines[pos] = content;
    }

    public void setOriginMode(boolean mode) {
        originMode = mode;
    }

    /**
     * Each cell holds the value of 'E' widened to long, with no attribute bits passed through
     * CellCodec.
     */
    public long[] createFilledRow(int size) {
        return createRow(size, 'E');
    }

    public void carriageReturn() {
        setCursorX(0);
    }

    /**
     * A negative pos clamps to row 0; rows are appended until pos exists, then it gets a fresh
     * blank row of the current width.
     */
    public void clearRow(int pos) {
        if (pos < 0) pos = 0;

        if (pos >= lines.length) {
            while (lines.length <= pos) {
                addLine();
            }
        }
        lines[pos] = blankRow(columns);
    }

    public void setInsertMode(boolean mode) {
        insertMode = mode;
    }

    /**
     * The local screenRows holds the stored row count, not the field. When the next row would
     * reach maxLines, all rows shift up one in place, the last is blanked, and cursor and offsets
     * stay put.
     */
    public void lineFeed() {
        int screenRows = this.lines.length;
        int nextLine = getCursorY() + 1;

        if (nextLine >= maxLines) {
            System.arraycopy(lines, 1, lines, 0, lines.length - 1);
            lines[lines.length - 1] = blankRow(columns);
            return;
        }
        // Captured before screenOffset changes, so a view scrolled back into history is not pulled
        // to the bottom.
        boolean inSync = getScreenOffset() == getDrawOffset();

        if (nextLine >= screenRows) {
            addLine();
        }
        if (nextLine == (getScreenOffset() + getScreenRows())) {
            incrementScreenOffset();
        }

        setCursorY(nextLine);
        if (inSync)
            setDrawOffset(getScreenOffset());
        // Re-read because addLine or setCursorY may have appended rows. Each removal of row 0
        // lowers screenOffset and the cursor by one to keep them on the same text.
        screenRows = this.lines.length;
        int max = getMaxLines();
        if (screenRows > max) {
            while (this.lines.length > max) {
                removeLine(0);
                decrementScreenOffset();
                setCursorY(getCursorY() - 1);
            }
            setDrawOffset(getScreenOffset());
        }
    }

    public void setInverseVideo(boolean mode) {
        inverseVideo = mode;
    }

    /**
     * Returns the stored row array itself, so writes into it change the buffer. A negative index,
     * or any exception, gives a fresh zero row of columns cells; exceptions are logged.
     */
    public long[] getLine(int num) {
        long[] tmpCopy;
        try {
            if (num < 0) {
                return new long[getColumns()];
            }

            if (num >= lines.length) {
                while (lines.length <= num) {
                    addLine();
                }
            }
            tmpCopy = lines[num];
        } catch (Exception e) {
            tmpCopy = new long[getColumns()];
            Logger.getInstance().getSink().log(e,
                    String.format("Line number: %d, Total lines: %d, Screen offset: %d", num, lines.length, screenOffset));
        }
        return tmpCopy;
    }

    public synchronized int getScreenRows() {
        return screenRows;
    }

    /**
     * The copy is always columns cells: longer rows are cut and shorter ones padded with zeros, so
     * a 60-cell row with 80 columns gets 20 trailing zeros.
     */
    public long[] getLineCopy(int num) {
        long[] tmpCopy;
        try {
            if (num < 0) {
                return new long[getColumns()];
            }

            if (num >= lines.length) {
                while (lines.length <= num) {
                    addLine();
                }
            }
            tmpCopy = new long[columns];
            System.arraycopy(lines[num], 0, tmpCopy, 0, Math.min(lines[num].length, columns));
        } catch (Exception e) {
            tmpCopy = new long[columns];
            Logger.getInstance().getSink().log(e,
                    String.format("Line number: %d, Total lines: %d, Screen offset: %d", num, lines.length, screenOffset));
        }
        return tmpCopy;
    }

    public synchronized int getColumns() {
        return columns;
    }

    /**
     * An index past the end first appends rows up to it; with 10 lines and num 12 three rows are
     * added and the last removed, leaving 12. A negative index makes ArrayUtils.remove throw.
     */
    public void removeLine(int num) {
        if (num >= lines.length) {
            while (lines.length <= num) {
                addLine();
            }
        }
        lines = ArrayUtils.remove(lines, num);
    }

    public synchronized int getLineCount() {
        return lines.length;
    }

    /**
     * Does not resize stored rows; non-positive values are ignored.
     */
    public synchronized void setScreenRows(int screenRows) {
        if (screenRows <= 0) return;
        this.screenRows = screenRows;

        //	Keep the max number of lines above the screen height
        if (getMaxLines() < this.screenRows) setMaxLines(this.screenRows);
    }

    public int getCursorX() {
        return cursorX;
    }

    /**
     * Existing rows keep their lengths until a write widens them or a copy normalizes them.
     */
    public synchronized void setColumns(int columns) {
        if (columns <= 0) return;
        this.columns = columns;
    }

    public int getCursorY() {
        return cursorY;
    }

    /**
     * In-range values are stored as given; negatives become 0. Values at or past columns become
     * columns when autoWrap is on and columns - 1 otherwise, so 85 with 80 columns gives 80 or 79.
     */
    public void setCursorX(int cx) {
        if (cx >= 0 && cx < columns) cursorX = cx;
        else {
            if (cx < 0) cx = 0;
            if (cx >= columns) {
                if (autoWrap) cx = columns;
                else cx = columns - 1;
            }
            this.cursorX = cx;
        }
    }

    public int getScreenOffset() {
        return screenOffset;
    }

    /**
     * Clamps to 0..maxLines - 1 when maxLines is positive, then appends rows so the cursor row
     * exists; with maxLines 1000, 1200 becomes 999.
     */
    public void setCursorY(int cy) {
        if (cy < 0) cy = 0;
        int max = getMaxLines();
        if (max > 0 && cy >= max) cy = max - 1;
        if (cy >= lines.length) {
            while (lines.length <= cy) addLine();
        }
        cursorY = cy;
    }

    public void incrementScreenOffset() {
        screenOffset++;
    }

    /**
     * Only values below the screen height are replaced, by screenRows + 1: with 24 rows 10 becomes
     * 25, while 24 stays 24.
     */
    public void setMaxLines(int mx) {
        maxLines = mx < getScreenRows() ? getScreenRows() + 1 : mx;
    }

    public void decrementScreenOffset() {
        screenOffset--;
        if (screenOffset < 0) screenOffset = 0;
    }

    public void setDrawOffset(int mDrawOffset) {
        drawOffset = mDrawOffset;
    }

    public int getDrawOffset() {
        return drawOffset;
    }

    /**
     * Flattens screenRows rows from drawOffset into one array, row-major, so cell (r, c) is at r *
     * columns + c. Rows are reserved first; a row whose copy fails is logged and left as zeros.
     */
    public long[] getScreenContents() {
        int loffset = drawOffset;
        int size = screenRows;
        int columns = this.columns;

        size = reserveLines(loffset, size);
        long[] ret = new long[size * columns];
        int rc = 0;
        for (int i = loffset; i < loffset + size; ++i) {
            try {
                System.arraycopy(getLineCopy(i), 0, ret, rc * this.columns, this.columns);
            } catch (Exception e) {
                Logger.getInstance().getSink().log(e,
                        String.format(Locale.getDefault(),
                                "mShowScreenOffset = %d; size = %d; i = %d; mBackBufferData.size = %d",
                                loffset, size, i, lines.length));
            }
            ++rc;
        }
        return ret;
    }

    /**
     * Same window as getScreenContents, but as separate copied rows each columns wide.
     */
    public long[][] getScreenLines() {
        int loffset = drawOffset;
        int size = screenRows;
        int columns = this.columns;
        long[][] ret;

        size = reserveLines(loffset, size);
        ret = new long[size][columns];
        int rc = 0;
        for (int i = loffset; i < loffset + size; ++i) {
            try {
                ret[rc] = getLineCopy(i);
            } catch (Exception e) {
                Logger.getInstance().getSink().log(e,
                        String.format("mShowScreenOffset = %d; size = %d; i = %d; mBackBufferData.size = %d",
                                loffset, size, i, lines.length));
            }
            ++rc;
        }
        return ret;
    }

    /**
     * Copies every stored row, cut or zero-padded to columns.
     */
    public long[][] getAllLines() {
        int size = lines.length;
        long[][] ret = new long[size][columns];
        for (int i = 0; i < size; ++i) {
            System.arraycopy(lines[i], 0, ret[i], 0, Math.min(lines[i].length, columns));
        }
        return ret;
    }

    public boolean getAutoWrap() {
        return autoWrap;
    }

    public AttributeState getAttributes() {
        return attributes;
    }

    public boolean getOriginMode() {
        return originMode;
    }

    /**
     * Builds the dump from getScreenLines, which can append rows through reserveLines.
     */
    @Override
    public String toString() {
        long[][] data;
        data = getScreenLines();
        return String.format(Locale.US, "Screen Back Buffer: %dx%d%n" +
                        "Current offset for drawing: %d%n" +
                        "Current offset for screen: %d%n" +
                        "Total lines on screen: %d%n" +
                        "Cursor: %dx%d%n%s",
                getScreenRows(), getColumns(), drawOffset,
                screenOffset, lines.length, cursorX, cursorY, dump(data));
    }

    public boolean getInverseVideo() {
        return inverseVideo;
    }

    /**
     * Returns the live array, so changes by the caller alter tabForward and tabBackward.
     */
    public boolean[] getTabStops() {
        return tabStops;
    }
}
