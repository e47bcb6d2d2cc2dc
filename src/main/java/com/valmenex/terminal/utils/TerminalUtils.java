package com.valmenex.terminal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

/**
 * Conversions between pixels and terminal cells, and screen geometry.
 */
public final class TerminalUtils {

    private TerminalUtils() {
    }

    /**
     * Column under pixel x, kept within 0..columns-1.
     */
    public static int columnAt(int x, int columns, int charWidth) {
        if (charWidth <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(columns - 1, x / charWidth));
    }

    /**
     * Row under pixel y, kept within 0..rows-1.
     */
    public static int rowAt(int y, int rows, int charHeight) {
        if (charHeight <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(rows - 1, y / charHeight));
    }

    /**
     * Left pixel of a column.
     */
    public static int columnToX(int column, int cellWidth) {
        return column * cellWidth;
    }

    public static int columnToPixel(int column, int cellWidth) {
        return columnToX(column, cellWidth);
    }

    /**
     * Text baseline of a row: the bottom of the row minus the part of a cell below the baseline.
     */
    public static int rowToY(int row, int cellHeight, int cellBottom) {
        return (row + 1) * cellHeight - cellBottom;
    }

    /**
     * The size of the default display.
     */
    public static Rect getDisplayRect(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return new Rect(0, 0, size.x, size.y);
    }

    /**
     * The part of the activity window not covered by system windows such as the soft keyboard, or
     * null when the context has no activity.
     */
    public static Rect getVisibleFrame(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity) || ((Activity) context).getWindow() == null) {
            return null;
        }
        Rect rect = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }
}
