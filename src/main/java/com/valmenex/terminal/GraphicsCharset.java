package com.valmenex.terminal;

/**
 * DEC special graphics (line drawing) character set. An instance holds whether the set is
 * currently selected; translate maps the ASCII range 0x5F-0x7E to the drawing characters.
 */
public class GraphicsCharset {

    private static final char[] GRAPHICS = {
            ' ',      // _ blank
            '\u25C6', // ` diamond
            '\u2592', // a checker board
            '\u2409', // b HT
            '\u240C', // c FF
            '\u240D', // d CR
            '\u240A', // e LF
            '\u00B0', // f degree
            '\u00B1', // g plus/minus
            '\u2424', // h NL
            '\u240B', // i VT
            '\u2518', // j lower right corner
            '\u2510', // k upper right corner
            '\u250C', // l upper left corner
            '\u2514', // m lower left corner
            '\u253C', // n crossing lines
            '\u23BA', // o scan line 1
            '\u23BB', // p scan line 3
            '\u2500', // q horizontal line
            '\u23BC', // r scan line 7
            '\u23BD', // s scan line 9
            '\u251C', // t left tee
            '\u2524', // u right tee
            '\u2534', // v bottom tee
            '\u252C', // w top tee
            '\u2502', // x vertical line
            '\u2264', // y less or equal
            '\u2265', // z greater or equal
            '\u03C0', // { pi
            '\u2260', // | not equal
            '\u00A3', // } pound
            '\u00B7', // ~ centered dot
    };

    private boolean lineDrawing;

    public static char translate(char c) {
        if (c >= 0x5F && c <= 0x7E) {
            return GRAPHICS[c - 0x5F];
        }
        return c;
    }

    public void setLineDrawing(boolean lineDrawing) {
        this.lineDrawing = lineDrawing;
    }

    public boolean isLineDrawing() {
        return lineDrawing;
    }
}
