package com.valmenex.terminal.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.valmenex.terminal.completion.SearchMatch;
import com.valmenex.terminal.completion.SearchState;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.buffer.ScreenBuffer;
import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.utils.TerminalUtils;

/**
 * Renderer for terminal content.
 * <p>This renderer is capable of drawing the buffer content onto a canvas.
 * It caches paint objects and only updates them when settings change.
 */
public class TerminalRenderer {

    /**
     * Reference to the emulator.
     */
    private final Emulator emulator;

    /**
     * Paint object for background.
     */
    private Paint backgroundPaint;

    /**
     * Paint object for text.
     */
    private Paint textPaint;

    /**
     * Paint object for cursor.
     */
    private Paint cursorPaint;

    /**
     * Color scheme.
     */
    private ColorScheme colorScheme;

    /**
     * Last background color the renderer was drawn with.
     */
    private int backgroundColor = 0xFF000000;

    /**
     * Last text color the renderer was drawn with.
     */
    private int lastTextColor = Integer.MIN_VALUE;

    /**
     * Last text size the renderer was drawn with.
     */
    private int lastTextSize = Integer.MIN_VALUE;

    /**
     * Last cursor color the renderer was drawn with.
     */
    private int lastCursorColor = Integer.MIN_VALUE;

    /**
     * Last cursor text size the renderer was drawn with.
     */
    private int lastCursorTextSize = Integer.MIN_VALUE;

    /**
     * Last background paint color the renderer was drawn with.
     */
    private int lastBackgroundColor = Integer.MIN_VALUE;

    /**
     * Last background paint text size the renderer was drawn with.
     */
    private int lastBackgroundTextSize = Integer.MIN_VALUE;

    /**
     * Is the cursor visible.
     */
    private boolean cursorVisible = true;

    /**
     * Typefaces last applied to each paint. Null means none has been applied yet, so the first
     * prepare call always sets one.
     */
    private Typeface textTypeface;
    private Typeface cursorTypeface;
    private Typeface backgroundTypeface;

    /**
     * Constructor.
     *
     * @param emulator emulator
     */
    public TerminalRenderer(final Emulator emulator) {
        // Paints are created lazily by setTextStyle. Until it has run, drawBackground and the
        // cursor checks see null paints and skip their work.
        this.emulator = emulator;
    }

    /**
     * Prepare paint used for rendering text.
     * Update paint only if text style settings was changed otherwise do nothing.
     *
     * @param settings settings
     * @return repainted paint with the colors and text settings.
     */
    private Paint prepareTextPaint(final TerminalSettings settings) {
        // This is only a starting color: drawLine overwrites the paint color for every run.
        final int color = emulator.isReverseVideo() ? settings.getForegroundColor() : settings.getBackgroundColor();
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        // The cached values start at Integer.MIN_VALUE so the first call applies the settings.
        // Later calls only touch the paint when a value changes.
        if (color != lastTextColor) {
            textPaint.setColor(color);
            lastTextColor = color;
        }
        // The null check comes first so equals is never called on null.
        if (this.textTypeface == null || !this.textTypeface.equals(settings.getTypeface())) {
            textPaint.setTypeface(settings.getTypeface());
            this.textTypeface = settings.getTypeface();
        }
        if (lastTextSize != settings.getTextSize()) {
            textPaint.setTextSize(settings.getTextSize());
            lastTextSize = settings.getTextSize();
        }

        return textPaint;
    }

    /**
     * Prepare paint used for rendering cursor.
     * Update paint color only if color settings was changed otherwise do nothing.
     *
     * @param settings settings
     * @return paint
     */
    private Paint prepareCursorPaint(final TerminalSettings settings) {
        // Without a color scheme the cursor color is 0, a fully transparent ARGB value.
        int color = 0;
        if (colorScheme != null) {
            color = colorScheme.getCursorColor();
        }
        if (cursorPaint == null) {
            cursorPaint = new Paint();
            cursorPaint.setAntiAlias(true);
            cursorPaint.setStyle(Paint.Style.FILL);
            cursorPaint.setTextAlign(Paint.Align.LEFT);
        }
        if (color != lastCursorColor) {
            cursorPaint.setColor(color);
            lastCursorColor = color;
        }

        if (this.cursorTypeface == null || !this.cursorTypeface.equals(settings.getTypeface())) {
            cursorPaint.setTypeface(settings.getTypeface());
            this.cursorTypeface = settings.getTypeface();
        }
        if (lastCursorTextSize != settings.getTextSize()) {
            cursorPaint.setTextSize(settings.getTextSize());
            lastCursorTextSize = settings.getTextSize();
        }

        return cursorPaint;
    }

    /**
     * Prepare paint used for rendering background.
     * Update paint color only if color settings was changed otherwise do nothing.
     *
     * @param settings settings.
     * @return paint.
     */
    private Paint prepareBackgroundPaint(final TerminalSettings settings) {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
            backgroundPaint.setTextAlign(Paint.Align.LEFT);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.FILL);
        }

        // drawBackground replaces this color with the scheme background before filling.
        if (lastBackgroundColor != settings.getForegroundColor()) {
            backgroundPaint.setColor(settings.getForegroundColor());
            lastBackgroundColor = settings.getForegroundColor();
        }

        if (this.backgroundTypeface == null || !this.backgroundTypeface.equals(settings.getTypeface())) {
            backgroundPaint.setTypeface(settings.getTypeface());
            this.backgroundTypeface = settings.getTypeface();
        }

        if (lastBackgroundTextSize != settings.getTextSize()) {
            backgroundPaint.setTextSize(settings.getTextSize());
            lastBackgroundTextSize = settings.getTextSize();
        }

        return backgroundPaint;
    }

    /**
     * Prepare paint used for rendering the highlighted search text.
     * Update text paint and set the color of index -1 with partial transparency.
     *
     * @param settings settings
     * @return paint.
     */
    private Paint prepareHighlightPaint(final TerminalSettings settings) {
        // This returns the shared text paint, not a copy. The color and alpha set here stay on
        // textPaint until drawLine calls setColor for a run, which also resets alpha. colorScheme
        // must be set before this is called.
        Paint paint = prepareTextPaint(settings);
        paint.setColor(colorScheme.getColor(-1, false));
        // Alpha 150 of 255 is about 59% opaque, so the text beneath shows through.
        paint.setAlpha(150);
        paint.setStyle(Paint.Style.FILL);

        return paint;
    }

    /**
     * Get color scheme which is used for rendering.
     *
     * @return color scheme.
     */
    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    /**
     * Render background.
     * Set background by color and fill canvas with this color.
     *
     * @param canvas canvas to draw on.
     */
    void drawBackground(Canvas canvas) {
        // Nothing is filled until a scheme is set and setTextStyle has created backgroundPaint.
        if (colorScheme == null || canvas == null || backgroundPaint == null) {
            return;
        }

        if (emulator.isReverseVideo()) {
            backgroundColor = colorScheme.getBackgroundColor(false);
        } else {
            backgroundColor = colorScheme.getBackgroundColor();
        }

        backgroundPaint.setColor(backgroundColor);
        // drawPaint fills the whole current clip.
        canvas.drawPaint(backgroundPaint);
    }

    /**
     * Draw every line of a buffer.
     *
     * @param canvas canvas to draw on.
     * @param buffer the screen buffer to read.
     * @param settings terminal settings.
     * @param offsetY vertical offset.
     * @param offsetX horizontal offset.
     */
    private void drawBuffer(final Canvas canvas, final ScreenBuffer buffer, final TerminalSettings settings,
            final int offsetY, int offsetX) {
        long[][] lines = buffer.getScreenLines();
        // Called every frame. This stays cheap because the prepare methods only change a paint
        // when a setting differs.
        setTextStyle(settings);

        Paint paint = prepareTextPaint(settings);
        final int lineCount = lines.length;
        for (int i = 0; i < lineCount; i++) {
            drawLine(canvas, lines[i], i, settings, paint, offsetY, offsetX);
        }
    }

    /**
     * Draw line representation of buffer on canvas.
     *
     * @param canvas canvas to draw on.
     * @param lineInfo line information contains codes and colors of chars.
     * @param lineNum line number.
     * @param settings terminal settings.
     * @param textPaint text paint.
     * @param offsetY vertical offset.
     * @param offsetX horizontal offset.
     */
    private void drawLine(Canvas canvas, long[] lineInfo, int lineNum, TerminalSettings settings, Paint textPaint,
            int offsetY, int offsetX) {
        if (lineInfo == null) {
            return;
        }
        int length = lineInfo.length;
        // Sized to the line so a run spanning every cell fits. c[0] holds the run's first char and
        // c[charCount] its last.
        char[] c = new char[length];
        int y = TerminalUtils.rowToY(lineNum, settings.getCellHeight(), settings.getCellBottom()) + offsetY;
        int scrollOffset = emulator.getScrollOffset();
        boolean reverseVideo = emulator.isReverseVideo();
        int columns = emulator.getColumnCount();
        int rows = emulator.getRowCount();
        Point cursorPosition = null;
        if (cursorVisible && emulator.isCursorEnabled() && cursorPaint != null) {
            int cursorY = rows + scrollOffset;
            try {
                if (cursorY == lineNum && lineInfo.length > columns) {
                    cursorPosition = new Point(columns, cursorY);
                }
            } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            }
        }

        // render text (possibly runs of text together with background spans)
        for (int i = 0; i < length; /*empty*/) {
            int x = TerminalUtils.columnToX(i, settings.getCellWidth()) + offsetX;
            long state = lineInfo[i];
            int foreColor = CellCodec.getForeground(state);
            int backColor = CellCodec.getBackground(state);
            c[0] = CellCodec.getChar(state);
            textPaint.setUnderlineText(CellCodec.isUnderline(state));
            textPaint.setFakeBoldText(CellCodec.isBold(state));
            // This color fills the run's background in drawCellRun. For cells whose reverse flag
            // differs from the screen's, the foreground color is used as the fill.
            if (CellCodec.isReverse(state) != reverseVideo) {
                textPaint.setColor(colorScheme.getColor(foreColor, false));
            } else {
                textPaint.setColor(colorScheme.getColor(backColor));
            }

            // a wide char is drawn in its own span
            boolean needsOwnSpan = CellCodec.getCharWidth(CellCodec.getChar(state)) > 1;

            // the cell under the cursor is drawn on its own
            boolean cursor = cursorPosition != null && cursorPosition.x == i;

            // spanLength counts the cells covered, and charCount is the index of the last char in
            // c. Example: three matching cells give spanLength 3 and charCount 2.
            int spanLength = 1;
            int charCount = 0;

            // A wide char ends the run and takes two cells, so a run starting on one gets
            // spanLength 2 and charCount 0. A wide char matching the run's attributes joins it
            // first. Its second cell is then absorbed without being drawn.
            for (int j = i + 1; j < length; spanLength++, j++) {
                if (needsOwnSpan) {
                    // already made our span and move forward
                    spanLength++;
                    break;
                }

                if (cursor) {
                    // do not continue around the loop for the cursor position
                    break;
                }
                long value = lineInfo[j];
                char charAt = CellCodec.getChar(value);
                boolean currentCursor = cursorPosition != null && cursorPosition.x == j;
                needsOwnSpan = CellCodec.getCharWidth(charAt) > 1;

                // compare the attributes without the character bits
                state &= 0xFFFFFFFFFFFF0000L;
                // A cursor cell always starts a new span so it gets its own fill.
                if (state != (value & 0xFFFFFFFFFFFF0000L) || currentCursor) {
                    break;
                }

                charCount++;
                c[charCount] = charAt;
            }

            // save/restore undoes the clip that drawCellRun sets, so each run is clipped only to
            // its own cells.
            canvas.save();

            drawCellRun(canvas, lineNum, settings, textPaint, c, charCount, y, reverseVideo, i, x, spanLength,
                    state, foreColor, backColor, offsetX, cursorPosition);
            // Clearing the cursor stops later spans on this line from matching it again.
            if (cursor) {
                cursorPosition = null;
            }

            canvas.restore();

            // Advance by cells, not chars, so a wide char's second cell is skipped.
            i += spanLength;
        }
    }

    /**
     * Draws a run of characters sharing the same attributes together with their background.
     *
     * @param canvas The Canvas on which to draw.
     * @param line The line of the screen to draw on.
     * @param settings terminal settings.
     * @param linePaint A Paint to use when drawing the line text.
     * @param charArrayBuffer The characters to draw.
     * @param textLen The index of the last character to draw.
     * @param y The pixel y of the text baseline of the line.
     * @param reverseLine Whether the row is supposed to be reversed.
     * @param cursor The column of the first character.
     * @param x The pixel x at which to draw the characters and background.
     * @param groupLen The number of cells covered by the run.
     * @param attr The format attributes of the characters.
     * @param foreColor The foreground color of the characters.
     * @param backColor The background color of the characters.
     * @param offsetX horizontal offset.
     * @param cursorPosition The cursor position on this line, or null.
     */
    private void drawCellRun(Canvas canvas, int line, TerminalSettings settings, Paint linePaint,
                               char[] charArrayBuffer, int textLen, int y, boolean reverseLine,
                               int cursor, int x, int groupLen, long attr, int foreColor, int backColor,
                               int offsetX, Point cursorPosition) {
        int scrollOffset = emulator.getScrollOffset();
        // Clip to the run's cells so the following drawPaint fills only them. Example: x 40, cell
        // width 10 and groupLen 3 give a fill from x 40 to 70.
        canvas.clipRect(x, y + settings.getCellTop(), x + settings.getCellWidth() * groupLen, y + settings.getCellBottom());

        // The cursor cell is filled with the cursor color instead of the run's background.
        if (cursorVisible && emulator.isCursorEnabled() && cursorPaint != null && cursorPosition != null && cursorPosition.x == cursor) {
            cursorPaint.setColor(colorScheme.getCursorColor());
            canvas.drawPaint(cursorPaint);
        } else {
            canvas.drawPaint(linePaint);
        }

        // The text color is the counterpart of the fill color chosen in drawLine. Bold only
        // affects the non-reversed foreground.
        if (CellCodec.isReverse(attr) != reverseLine) {
            linePaint.setColor(colorScheme.getColor(backColor));
        } else {
            linePaint.setColor(colorScheme.getColor(foreColor, CellCodec.isBold(attr)));

        }
        Point p = emulator.getCursorPosition();

        int cursorY = emulator.getRowCount() + scrollOffset;
        // Lines from the cursor row p.y through line rows + scrollOffset take the per-char path.
        // Other lines draw the whole run in one call.
        if (p != null && line >= p.y && line <= cursorY) {
            Paint underlinePaint = createUnderlinePaint(linePaint);
            int maxCol = emulator.getColumnCount();

            // Each char is drawn at its own column so underlined and plain chars share the cell
            // grid. On row p.y, cells from p.x onward are underlined. On rows below p.y, cells
            // under the column count are underlined, and on rows strictly between, all cells are.
            for (int i = 0; i < textLen + 1; i++) {
                int col = cursor + i;
                // underline the text from position p up to the cursor line
                if ((col < maxCol && line == cursorY || line < cursorY) && line == p.y && col >= p.x
                        || col < maxCol && line > p.y
                        || line > p.y && line < cursorY) {
                    canvas.drawText(charArrayBuffer, i, 1, offsetX + TerminalUtils.columnToX(col,
                                    settings.getCellWidth()),
                            y, underlinePaint);
                } else {
                    canvas.drawText(charArrayBuffer, i, 1, offsetX + TerminalUtils.columnToX(col,
                                    settings.getCellWidth()),
                            y, linePaint);
                }
            }
        } else {
            // core draw text
            canvas.drawText(charArrayBuffer, 0, textLen + 1, x, y, linePaint);
        }
    }

    /**
     * Create underlined paint for drawing monospace underlines.
     *
     * @param linePaint the regular text paint
     * @return a new paint for underline text of the same color
     */
    private Paint createUnderlinePaint(Paint linePaint) {
        // A copy, so the underline does not leak into the shared text paint.
        Paint paint = new Paint(linePaint);
        paint.setUnderlineText(true);
        return paint;
    }

    /**
     * Draw the content of the emulator's screen buffer.
     *
     * @param canvas canvas to draw on.
     * @param settings terminal settings.
     * @param offsetY vertical offset.
     * @param offsetX horizontal offset.
     */
    private void drawContent(Canvas canvas, TerminalSettings settings, int offsetY, int offsetX) {
        if (canvas == null) {
            return;
        }

        final ScreenBuffer buffer = emulator.getScreenBuffer();
        if (buffer == null) {
            return;
        }

        drawBuffer(canvas, buffer, settings, offsetY, offsetX);
    }

    /**
     * Split wrapped text and draw wrapped lines.
     *
     * @param canvas canvas to draw on.
     * @param settings terminal settings.
     * @param text text.
     * @param cursorPosition cell where the text starts.
     * @param paint paint.
     * @param offsetY vertical offset.
     * @param offsetX horizontal offset.
     */
    private void drawWrappedText(Canvas canvas, TerminalSettings settings, String text, Point cursorPosition,
            Paint paint, int offsetY, int offsetX) {
        // Row width is taken from the first buffer line, so the buffer must have at least one
        // line.
        final int maxColumns = emulator.getScreenBuffer().getScreenLines()[0].length;
        int length = text.length();
        int column = cursorPosition.x;
        int row = cursorPosition.y;
        int chunk = 0;
        int start = 0;

        // Each pass draws one piece at the current row and column, then moves to column 0 of the
        // next row. Example: 80 columns, start column 75 and 12 chars put 5 chars on the first row
        // and 7 from column 0 on the next.
        while (length > 0) {
            int x = TerminalUtils.columnToX(column, settings.getCellWidth());
            int y = TerminalUtils.rowToY(row, settings.getCellHeight(), settings.getCellBottom());
            int rest;
            if (column + start + length > maxColumns) {
                chunk = maxColumns - column;
                if (chunk > length) {
                    chunk = length;
                }
                row++;
                rest = length - chunk;
                length = chunk;
                column = 0;
            } else {
                rest = 0;
            }
            // The end index is exclusive, so this draws chars from start to start + length.
            canvas.drawText(text, start, length + start, offsetX + x, offsetY + y, paint);
            length = rest;
            start += chunk;
        }
    }

    /**
     * Draw the text following the query in the first search match
     * (up to the next space) at the search position with a semi-transparent paint.
     *
     * @param canvas canvas to draw on.
     * @param settings terminal settings.
     * @param offsetY vertical offset.
     * @param offsetX horizontal offset.
     */
    private void drawSearchHighlight(Canvas canvas, TerminalSettings settings, int offsetY, int offsetX) {
        if (!emulator.isSearchActive() || !emulator.isCursorEnabled() || cursorPaint == null) {
            return;
        }

        final SearchState state = emulator.getSearchState();
        if (state == null || state.getMatches().size() <= 0) {
            return;
        }

        // Only the first match is highlighted.
        final SearchMatch sr = (SearchMatch) state.getMatches().get(0);
        StringBuilder builder = new StringBuilder(sr.toString());
        String query = state.getQuery();
        // The highlight is the text after the query, up to the next space. Example: match "foo.bar
        // baz" with query "foo" gives ".bar". If the query is absent, nothing is drawn. An empty
        // query matches at 0, giving the text up to the first space.
        int pos = builder.indexOf(query);
        String replacement = "";
        if (pos > -1) {
            int next = pos + query.length();
            int end = builder.indexOf(" ", next);
            if (end == -1) {
                end = builder.length();
            }
            replacement = builder.substring(next, end);
        }

        final int maxColumns = emulator.getScreenBuffer().getScreenLines()[0].length;
        final Integer position = state.getPosition();
        if (!TextUtils.isEmpty(replacement) && position != null) {
            final Paint highlightPaint = prepareHighlightPaint(settings);
            canvas.save();

            // position is a linear cell index. Example: 80 columns and position 165 give column 5,
            // row 2.
            int x = position % maxColumns;
            int y = position / maxColumns;
            drawWrappedText(canvas, settings, replacement, new Point(x, y), highlightPaint, offsetY, offsetX);
            canvas.restore();
        }
    }

    /**
     * Update all paints.
     *
     * @param settings terminal settings.
     */
    private void updatePaints(TerminalSettings settings) {
        backgroundPaint = prepareBackgroundPaint(settings);
        textPaint = prepareTextPaint(settings);
        cursorPaint = prepareCursorPaint(settings);

        if (colorScheme != null) {
            cursorPaint.setColor(colorScheme.getCursorColor());
        }
    }

    /**
     * colorScheme must not be null because it is dereferenced below. The cursor paint is recolored
     * at once if it exists.
     */
    public void setColorScheme(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        if (cursorPaint != null) {
            cursorPaint.setColor(this.colorScheme.getCursorColor());
        }
        backgroundColor = this.colorScheme.getBackgroundColor();
    }

    public void setTextStyle(TerminalSettings settings) {
        updatePaints(settings);
    }

    public void setCursorVisible(boolean visible) {
        this.cursorVisible = visible;
    }

    /**
     * Main entry point to draw all information to canvas.
     *
     * @param canvas canvas to draw on.
     * @param settings terminal settings.
     * @param offsetY vertical offset.
     * @param offsetX horizontal offset.
     */
    void draw(final Canvas canvas, final TerminalSettings settings, final int offsetY, final int offsetX) {
        // Order matters: background first, then text, then the translucent highlight over the
        // text.
        drawBackground(canvas);
        drawContent(canvas, settings, offsetY, offsetX);
        drawSearchHighlight(canvas, settings, offsetY, offsetX);
    }

    void drawBackgroundAndContent(final Canvas canvas, final TerminalSettings settings,
            final int offsetY, final int offsetX) {
        drawBackground(canvas);
        drawContent(canvas, settings, offsetY, offsetX);
    }
}
