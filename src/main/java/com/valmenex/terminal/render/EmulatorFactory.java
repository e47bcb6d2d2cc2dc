package com.valmenex.terminal.render;

/**
 * Creates the emulator for a terminal type ("vt100", "xterm", "xterm-256color", "vanilla").
 */
public final class EmulatorFactory {

    private EmulatorFactory() {
    }

    public static Emulator create(String terminalType, int columns, int rows) {
        return new Emulator(terminalType, columns, rows);
    }
}
