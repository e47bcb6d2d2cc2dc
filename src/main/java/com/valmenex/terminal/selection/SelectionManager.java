/*
 * Keeps a copy-mode selection as two ends in buffer-line coordinates and drives it from onTouch,
 * which turns pixels into lines and columns using the view's padding and the cell size from the
 * settings. Touch down either picks a word or chooses which end to drag. Moves update that end and
 * ask the listener to scroll near the edges; the caller reports the scroll back through
 * scrollSelection. The ends may lie in either order, so appendSelectedText, getSelectionRect and
 * draw put them in reading order with isReversed first.
 */
package com.valmenex.terminal.selection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.buffer.ScreenBuffer;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.view.TerminalStatusListener;

/**
 * Copy-mode text selection. The first touch selects the word under it; dragging moves the nearer
 * end of the selection, and dragging to the top or bottom edge scrolls the terminal. A tap that
 * does not move ends the selection. Positions are kept as buffer lines, so they stay on the text
 * while the view scrolls.
 */
public class SelectionManager {

    /**
     * Half of this radius, scaled by density, is the slop a move must pass before it counts as a
     * drag; at density 2 that is 12 pixels.
     */
    private static final float HANDLE_RADIUS_DP = 12f;

    private final ScreenBuffer buffer;
    private final float density;
    private final Paint paint = new Paint();
    private SelectionListener listener;
    private TerminalStatusListener statusListener;
    private TerminalSettings settings;
    private TerminalSession session;

    private boolean active;
    /**
     * Start may come after end in reading order.
     */
    private int startLine;
    private int startColumn;
    private int endLine;
    private int endColumn;
    /**
     * Which end the current drag moves, chosen at touch down by nearness.
     */
    private boolean draggingStart;
    private boolean moved;
    private float downX;
    private float downY;
    /**
     * Layout values cached from the last touch event and reused later by getSelectionRect and
     * draw.
     */
    private int paddingLeft;
    private int paddingTop;
    private int viewHeight;
    /**
     * Cell under the last touch, clamped to the screen.
     */
    private int touchLine;
    private int touchColumn;

    public SelectionManager(Context context, ScreenBuffer buffer, TerminalStatusListener statusListener) {
        this.buffer = buffer;
        this.statusListener = statusListener;
        this.density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setSettings(TerminalSettings settings) {
        this.settings = settings;
    }

    public void setSession(TerminalSession session) {
        this.session = session;
    }

    public void setStatusListener(TerminalStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public boolean isActive() {
        return active;
    }

    private int cellWidth() {
        // Falls back to 1 without settings or with a non-positive measurement, so the
        // pixel-to-cell divisions never divide by zero.
        return settings != null ? Math.max(1, settings.getCellWidth()) : 1;
    }

    private int cellHeight() {
        return settings != null ? Math.max(1, settings.getCellHeight()) : 1;
    }

    private int columns() {
        return buffer.getColumns();
    }

    private int lastLine() {
        // Last buffer line of the live screen: screenOffset 100 with 24 rows gives 123.
        return Math.max(0, buffer.screenOffset + buffer.getScreenRows() - 1);
    }

    private int lineAt(float y) {
        int row = (int) Math.floor((y - paddingTop) / cellHeight());
        row = Math.max(0, Math.min(buffer.getScreenRows() - 1, row));
        return Math.min(lastLine(), buffer.getDrawOffset() + row);
    }

    private int columnAt(float x) {
        // Touches in the left padding map to column 0, and touches past the last column map to it.
        int col = (int) Math.floor((x - paddingLeft) / cellWidth());
        return Math.max(0, Math.min(columns() - 1, col));
    }

    private char charAt(int line, int column) {
        long[] cells = buffer.getLine(line);
        // Cells beyond the stored line length read as blanks, so short lines act as if padded with
        // spaces.
        return column < cells.length ? CellCodec.getChar(cells[column]) : ' ';
    }

    private void selectWordAt(int line, int column) {
        int from = column;
        int to = column;
        // On a blank cell the selection is that one cell; otherwise it grows both ways until a
        // blank or the line edge.
        if (charAt(line, column) != ' ') {
            while (from > 0 && charAt(line, from - 1) != ' ') {
                from--;
            }
            while (to < columns() - 1 && charAt(line, to + 1) != ' ') {
                to++;
            }
        }
        startLine = line;
        endLine = line;
        startColumn = from;
        endColumn = to;
    }

    private void setActive(boolean value) {
        // Notifies only on a real change, so repeated calls report once.
        if (active != value) {
            active = value;
            if (listener != null) {
                listener.onSelectionActive(value);
            }
        }
    }

    /**
     * Index of a position in reading order, for comparing two ends.
     */
    private long order(int line, int column) {
        return (long) line * columns() + column;
    }

    private boolean isReversed() {
        return order(startLine, startColumn) > order(endLine, endColumn);
    }

    public boolean onTouch(View view, MotionEvent event) {
        // Refreshed on every event, as the view's size or padding may have changed.
        paddingLeft = view.getPaddingLeft();
        paddingTop = view.getPaddingTop();
        viewHeight = view.getHeight();
        float x = event.getX();
        float y = event.getY();
        touchLine = lineAt(y);
        touchColumn = columnAt(x);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                if (!active) {
                    selectWordAt(touchLine, touchColumn);
                    setActive(true);
                    // Counts as moved so the lift ending this first touch keeps the new selection
                    // instead of cancelling it.
                    moved = true;
                } else {
                    // The start is dragged only when strictly nearer in reading order; ties move
                    // the end.
                    long touch = order(touchLine, touchColumn);
                    draggingStart = Math.abs(touch - order(startLine, startColumn))
                            < Math.abs(touch - order(endLine, endColumn));
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float slop = HANDLE_RADIUS_DP * density / 2;
                // Until the finger leaves the slop square, jitter neither changes the selection
                // nor scrolls.
                if (!moved && Math.abs(x - downX) < slop && Math.abs(y - downY) < slop) {
                    return true;
                }
                moved = true;
                // The dragged end may pass the other one; order is sorted out later by isReversed.
                if (draggingStart) {
                    startLine = touchLine;
                    startColumn = touchColumn;
                } else {
                    endLine = touchLine;
                    endColumn = touchColumn;
                }
                if (listener != null) {
                    // Within one cell of the top asks for one line back into the scrollback,
                    // within one cell of the bottom one line toward the live screen; the dragged
                    // end itself moves only when the caller answers with scrollSelection.
                    if (y < paddingTop + cellHeight()) {
                        listener.onScrollRequested(1, true);
                    } else if (viewHeight > 0 && y > viewHeight - cellHeight()) {
                        listener.onScrollRequested(1, false);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                // A tap that never left the slop square ends an existing selection.
                if (!moved) {
                    cancel();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Moves the dragged end along with a scroll of the view.
     */
    public void scrollSelection(int rows, boolean selectAll) {
        if (!active) {
            return;
        }
        int delta = selectAll ? -Math.abs(rows) : Math.abs(rows);
        if (draggingStart) {
            startLine = Math.max(0, Math.min(lastLine(), startLine + delta));
        } else {
            endLine = Math.max(0, Math.min(lastLine(), endLine + delta));
        }
    }

    public void selectAll() {
        // Spans from the first buffer line, scrollback included, to the last column of the live
        // screen's last line.
        startLine = 0;
        startColumn = 0;
        endLine = lastLine();
        endColumn = columns() - 1;
        setActive(true);
    }

    public void cancel() {
        // Read before setActive clears it, so onSelectionEnded fires only when a selection
        // actually ended.
        boolean wasActive = active;
        setActive(false);
        if (wasActive && listener != null) {
            listener.onSelectionEnded();
        }
    }

    /**
     * Appends the selected text; rows that end in a wrap are joined, other rows end with a newline
     * and lose their trailing blanks. Returns the number of characters appended.
     */
    public int appendSelectedText(StringBuilder builder) {
        if (!active) {
            return 0;
        }
        int length = builder.length();
        boolean reversed = isReversed();
        int fromLine = reversed ? endLine : startLine;
        int fromColumn = reversed ? endColumn : startColumn;
        int toLine = reversed ? startLine : endLine;
        int toColumn = reversed ? startColumn : endColumn;
        for (int line = fromLine; line <= toLine; line++) {
            long[] cells = buffer.getLine(line);
            int first = line == fromLine ? fromColumn : 0;
            // Middle lines run to their stored length, not the view width.
            int last = line == toLine ? toColumn : cells.length - 1;
            StringBuilder row = new StringBuilder();
            for (int i = first; i <= last && i < cells.length; i++) {
                // Tail cells of wide characters are skipped so each wide character is copied once.
                if (!CellCodec.isWideTail(cells[i])) {
                    row.append(CellCodec.getChar(cells[i]));
                }
            }
            // The wrap flag is read from the line's last cell; joined rows keep their trailing
            // blanks. Example: "ab  " wrapped then "cd" gives "ab  cd", unwrapped gives "ab\ncd".
            boolean wrapped = cells.length > 0 && CellCodec.isWrapped(cells[cells.length - 1]);
            if (line < toLine && wrapped) {
                builder.append(row);
            } else {
                int end = row.length();
                while (end > 0 && row.charAt(end - 1) == ' ') {
                    end--;
                }
                builder.append(row, 0, end);
                // The final line gets no newline.
                if (line < toLine) {
                    builder.append('\n');
                }
            }
        }
        return builder.length() - length;
    }

    public String getData() {
        StringBuilder builder = new StringBuilder();
        appendSelectedText(builder);
        return builder.toString();
    }

    /**
     * The selection's bounding box in view pixels (copy mode), or the cell last touched (paste
     * mode).
     */
    public Rect getSelectionRect(boolean copyMode) {
        int w = cellWidth();
        int h = cellHeight();
        int drawOffset = buffer.getDrawOffset();
        if (!copyMode || !active) {
            int top = paddingTop + (touchLine - drawOffset) * h;
            int left = paddingLeft + touchColumn * w;
            return new Rect(left, top, left + w, top + h);
        }
        boolean reversed = isReversed();
        int fromLine = reversed ? endLine : startLine;
        int toLine = reversed ? startLine : endLine;
        // A one-line box spans just the two columns; a multi-line box spans the full width. Lines
        // off screen give coordinates outside the view.
        int left = fromLine == toLine ? Math.min(startColumn, endColumn) : 0;
        int right = fromLine == toLine ? Math.max(startColumn, endColumn) + 1 : columns();
        return new Rect(paddingLeft + left * w, paddingTop + (fromLine - drawOffset) * h,
                paddingLeft + right * w, paddingTop + (toLine - drawOffset + 1) * h);
    }

    /**
     * Shades the selected cells with the selection colour of the settings.
     */
    public void draw(Canvas canvas) {
        // Nothing is drawn without settings, since the colour comes from them.
        if (!active || settings == null) {
            return;
        }
        paint.setColor(settings.getSelectionColor());
        int w = cellWidth();
        int h = cellHeight();
        int drawOffset = buffer.getDrawOffset();
        int rows = buffer.getScreenRows();
        boolean reversed = isReversed();
        int fromLine = reversed ? endLine : startLine;
        int fromColumn = reversed ? endColumn : startColumn;
        int toLine = reversed ? startLine : endLine;
        int toColumn = reversed ? startColumn : endColumn;
        // Only lines from the draw offset up to drawOffset + rows - 1 are painted; the first and
        // last selected lines start and stop at their columns.
        for (int line = Math.max(fromLine, drawOffset); line <= toLine && line < drawOffset + rows; line++) {
            int first = line == fromLine ? fromColumn : 0;
            int last = line == toLine ? toColumn : columns() - 1;
            int top = paddingTop + (line - drawOffset) * h;
            canvas.drawRect(paddingLeft + first * w, top, paddingLeft + (last + 1) * w, top + h, paint);
        }
    }
}
