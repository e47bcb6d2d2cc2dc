/*
 * Turns an emulator's screen cells back into strings so tests can compare screens as text. row
 * decodes each packed cell's character and skips the tail cell of a wide character, so a
 * double-width glyph appears only once. text joins every row, each followed by a newline,
 * including the last.
 */
package com.valmenex.terminal;

import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.render.Emulator;

/**
 * Reads an emulator's visible screen back as text, one row per line.
 */
public final class Screens {

    private Screens() {
    }

    public static String row(Emulator emulator, int row) {
        StringBuilder sb = new StringBuilder();
        for (long cell : emulator.getBuffer().getScreenLines()[row]) {
            if (!CellCodec.isWideTail(cell)) {
                sb.append(CellCodec.getChar(cell));
            }
        }
        return sb.toString();
    }

    public static String text(Emulator emulator) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < emulator.getRows(); r++) {
            sb.append(row(emulator, r)).append('\n');
        }
        return sb.toString();
    }
}
