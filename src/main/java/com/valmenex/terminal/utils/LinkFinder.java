/*
 * Finds links under a tapped cell. getWordsAt walks back from the tapped row over rows whose last
 * cell carries the wrap flag, then joins the rows of that logical line into one string padded to
 * full width. It runs a single regex over that string and keeps each match whose span covers the
 * tapped position, trimming trailing punctuation.
 */
package com.valmenex.terminal.utils;

import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.buffer.ScreenBuffer;
import com.valmenex.terminal.session.TerminalSession;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links (web addresses and e-mail addresses) under a tapped cell. Rows joined by
 * auto-wrap are searched as one line.
 */
public class LinkFinder {

    private static final Pattern LINK = Pattern.compile(
            "(?:(?:https?|ftp|sftp|ssh)://|www\\.)[^\\s<>\"'`]+|[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+");

    private final TerminalSession session;

    public LinkFinder(TerminalSession session) {
        this.session = session;
    }

    /**
     * Links covering the cell at (col, row) of the visible rows; empty when there is none.
     */
    public ArrayList<String> getWordsAt(int col, int row) {
        ArrayList<String> result = new ArrayList<>();
        if (session == null || session.getEmulator() == null) {
            return result;
        }
        ScreenBuffer buffer = session.getEmulator().getBuffer();
        int columns = buffer.getColumns();
        // The visible row plus the draw offset gives the index of the line in the buffer.
        int line = buffer.getDrawOffset() + row;
        int first = line;
        while (first > 0 && CellCodec.isWrapped(lastCell(buffer.getLine(first - 1)))) {
            first--;
        }
        StringBuilder text = new StringBuilder();
        int current = first;
        while (true) {
            long[] cells = buffer.getLine(current);
            for (int i = 0; i < columns; i++) {
                // Short rows are padded with spaces so each row adds exactly columns characters,
                // which keeps the position arithmetic below valid.
                text.append(i < cells.length ? CellCodec.getChar(cells[i]) : ' ');
            }
            // Stops at the last buffer line or at the first row that does not wrap.
            if (current >= buffer.getLineCount() - 1 || !CellCodec.isWrapped(lastCell(cells))) {
                break;
            }
            current++;
        }
        // With 80 columns, a tapped row two lines below first and col 5, the position is 2*80+5 =
        // 165.
        int position = (line - first) * columns + col;
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            if (position >= matcher.start() && position < matcher.end()) {
                result.add(trimTrailingPunctuation(matcher.group()));
            }
        }
        return result;
    }

    private static long lastCell(long[] cells) {
        // An empty row gives 0 in place of a cell.
        return cells.length > 0 ? cells[cells.length - 1] : 0;
    }

    private static String trimTrailingPunctuation(String link) {
        int end = link.length();
        while (end > 0 && ".,;:!?)]}".indexOf(link.charAt(end - 1)) >= 0) {
            end--;
        }
        return link.substring(0, end);
    }
}
