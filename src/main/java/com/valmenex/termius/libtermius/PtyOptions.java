package com.valmenex.termius.libtermius;

/**
 * Pseudo-terminal requested for a shell channel: terminal type (e.g. "xterm") and size in cells.
 */
public final class PtyOptions {

    private final String mTerminalType;
    private final int mColumns;
    private final int mRows;

    public PtyOptions(String terminalType, int columns, int rows) {
        mTerminalType = terminalType;
        mColumns = columns;
        mRows = rows;
    }

    public String getTerminalType() {
        return mTerminalType;
    }

    public int getColumns() {
        return mColumns;
    }

    public int getRows() {
        return mRows;
    }
}
