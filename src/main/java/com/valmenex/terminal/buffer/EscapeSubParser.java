package com.valmenex.terminal.buffer;

import com.valmenex.terminal.render.Emulator;

/**
 * Collects an operating system command ("ESC ] Ps ; Pt" ended by BEL or ST) and applies it:
 * Ps 0 and 2 set the window title, "SEC;code" reports the exit code of a snippet run.
 */
public class EscapeSubParser {

    private static final int MAX_LENGTH = 4096;
    private static final String SNIPPET_RESULT = "SEC";

    private final StringBuilder command = new StringBuilder();

    public EscapeSubParser() {
    }

    /**
     * Takes the next character of the command and returns the AnsiParser state to continue in.
     */
    public int process(char c, Emulator emulator) {
        switch (c) {
            case 7:      // BEL
            case 0x9C:   // ST (8-bit)
                dispatch(emulator);
                return AnsiParser.STATE_NORMAL;
            case 27:
                // ESC ends the command; AnsiParser reads the following '\' as the rest of ST.
                dispatch(emulator);
                return AnsiParser.STATE_ESC;
            case 0x18:   // CAN
            case 0x1A:   // SUB
                command.setLength(0);
                return AnsiParser.STATE_NORMAL;
            default:
                if (command.length() < MAX_LENGTH) {
                    command.append(c);
                }
                return AnsiParser.STATE_OSC;
        }
    }

    private void dispatch(Emulator emulator) {
        String text = command.toString();
        command.setLength(0);
        int separator = text.indexOf(';');
        if (separator < 0) {
            return;
        }
        String code = text.substring(0, separator);
        String value = text.substring(separator + 1);
        if ("0".equals(code) || "2".equals(code)) {
            emulator.setTitle(value);
        } else if (SNIPPET_RESULT.equals(code)) {
            emulator.setSnippetResult(value);
        }
    }
}
