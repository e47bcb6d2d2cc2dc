package com.valmenex.terminal.input;

/**
 * Where the cursor is, for the input listener.
 */
public interface CursorProvider {

    /**
     * See Emulator.getLineOffsets.
     */
    long[] getLineOffsets();

    /**
     * Linear cell index of the cursor: row * columns + column.
     */
    int getCursorPosition();
}
