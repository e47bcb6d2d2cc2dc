/*
 * Feeds host output through an AnsiParser into a fresh emulator, then compares the screen text,
 * cursor position, history rows and decoded cell attributes with what each sequence should leave.
 * open has to run before cell or any parser write, because it replaces both fields. Each test
 * covers one area: line feeds and scrolling, cursor moves, unknown sequences, erasing, scroll
 * margins, SGR colours, charsets, the alternate screen, wrapping, resizing and input split across
 * writes.
 */
package com.valmenex.terminal.render;

import static com.valmenex.terminal.Screens.row;
import static com.valmenex.terminal.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valmenex.terminal.TerminalListener;
import com.valmenex.terminal.buffer.AnsiParser;
import com.valmenex.terminal.buffer.CellCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Host output fed through the AnsiParser into an Emulator, read back from the ScreenBuffer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmulatorScreenTest {

    private Emulator emulator;
    private AnsiParser parser;

    private void open(int columns, int rows) {
        emulator = EmulatorFactory.create("xterm-256color", columns, rows);
        parser = new AnsiParser(emulator);
    }

    private long cell(int row, int column) {
        return emulator.getBuffer().getScreenLines()[row][column];
    }

    @Test
    public void textCarriageReturnAndLineFeedScrollAtTheBottom() {
        open(6, 3);
        parser.write("hello\r\nworld");
        // "world" fills columns 0 to 4 of row 1, so the cursor rests at column 5 on row 1.
        assertEquals("hello \nworld \n      \n", text(emulator));
        assertEquals(5, emulator.getCursorX());
        assertEquals(1, emulator.getCursorY());

        // The \r returns to column 0 so W overwrites w. The second line feed happens on the bottom
        // row, so the screen scrolls up by one: hello goes into history (one history row) and
        // World moves to the top.
        parser.write("\rW\r\n1\r\n2");
        assertEquals("World \n1     \n2     \n", text(emulator));
        assertEquals(1, emulator.getHistoryRows());
    }

    @Test
    public void cursorMovesAndStopsAtTheScreenEdges() {
        open(10, 5);
        parser.write("\033[3;4HX\033[2AY\033[3CZ\033[9B\033[20DW");
        // Trace: ESC[3;4H puts X at row 2, column 3. ESC[2A goes up to row 0, where Y lands at
        // column 4. ESC[3C moves from 5 to 8 for Z. ESC[9B is clamped to row 4 and ESC[20D to
        // column 0, where W is written.
        assertEquals("    Y   Z \n          \n   X      \n          \nW         \n", text(emulator));
    }

    @Test
    public void anUnknownSequenceEndsAtItsFinalByteAndTheTextAfterItPrints() {
        open(6, 2);
        // The unknown sequences end at their final letters u and j, so neither one swallows the B
        // or the C after it.
        parser.write("a\033[?uB\033[5jC");
        assertEquals("aBC   \n      \n", text(emulator));
    }

    @Test
    public void eraseInLine() {
        open(10, 1);
        // ESC[1;5H puts the cursor at column 4, and ESC[K clears from there to the end of the
        // line, leaving 0123.
        parser.write("0123456789\033[1;5H\033[K");
        assertEquals("0123      ", row(emulator, 0));
        // ESC[1K clears from the start of the line through the cursor cell itself, so columns 0 to
        // 4 become blank and 56789 remains.
        parser.write("\r0123456789\033[1;5H\033[1K");
        assertEquals("     56789", row(emulator, 0));
        parser.write("\033[2K");
        assertEquals("          ", row(emulator, 0));
    }

    @Test
    public void eraseInDisplay() {
        open(5, 3);
        // The 15 letters fill all three rows exactly. From row 1, column 2, ESC[J clears the rest
        // of that row and all of row 2.
        parser.write("aaaaabbbbbccccc\033[2;3H\033[J");
        assertEquals("aaaaa\nbb   \n     \n", text(emulator));
        // ESC[1J clears from the top of the screen through the cursor cell: all of row 0 and
        // columns 0 to 2 of row 1.
        parser.write("\033[Hccccc\r\nbbbbb\r\nddddd\033[2;3H\033[1J");
        assertEquals("     \n   bb\nddddd\n", text(emulator));
        parser.write("\033[Hxxxxx\033[2J");
        assertEquals("     \n     \n     \n", text(emulator));
    }

    @Test
    public void scrollRegionScrollsOnlyBetweenItsMargins() {
        open(5, 5);
        // ESC[2;4r limits scrolling to rows 1 to 3. The line feed on row 3 (the bottom margin)
        // scrolls only that region: 2 drops off, 3 and 4 move up, X lands on the cleared row, and
        // 1 and 5 stay put.
        parser.write("1\r\n2\r\n3\r\n4\r\n5\033[2;4r\033[4;1H\nX");
        assertEquals("1    \n3    \n4    \nX    \n5    \n", text(emulator));
        // ESC M (reverse index) on the top margin scrolls the region down instead: X falls off the
        // bottom margin, and Y is written on the cleared row 1. Lines scrolled inside the region
        // never reach history.
        parser.write("\033[2;1H\033MY");
        assertEquals("1    \nY    \n3    \n4    \n5    \n", text(emulator));
        assertEquals(0, emulator.getHistoryRows());
    }

    @Test
    public void sgrSetsColoursAndAttributesOfTheCellsWritten() {
        open(10, 1);
        // The sequences, in order: bold, palette 1 and palette 2 for R; a full reset for N;
        // palette 200 for X; a truecolour background plus reverse and underline in one sequence
        // for Z; then 27, 24, 39 and 49 undo each of those for o. A foreground or background of -1
        // stands for the default colour.
        parser.write("\033[1;31;42mR\033[0mN\033[38;5;200mX\033[48;2;255;0;0;7;4mZ\033[27;24;39;49mo");
        assertTrue(CellCodec.isBold(cell(0, 0)));
        assertEquals(1, CellCodec.getForeground(cell(0, 0)));
        assertEquals(2, CellCodec.getBackground(cell(0, 0)));
        assertFalse(CellCodec.isBold(cell(0, 1)));
        assertEquals(-1, CellCodec.getForeground(cell(0, 1)));
        assertEquals(200, CellCodec.getForeground(cell(0, 2)));
        // The truecolour red 255;0;0 is stored as palette index 196, the pure red of the 6x6x6
        // xterm cube: 16 + 36 * 5.
        assertEquals(196, CellCodec.getBackground(cell(0, 3)));
        assertTrue(CellCodec.isReverse(cell(0, 3)) && CellCodec.isUnderline(cell(0, 3)));
        long plain = cell(0, 4);
        assertFalse(CellCodec.isReverse(plain) || CellCodec.isUnderline(plain));
        assertEquals(-1, CellCodec.getForeground(plain));
        assertEquals(-1, CellCodec.getBackground(plain));
    }

    @Test
    public void lineDrawingCharsetMapsLettersToBoxCharacters() {
        open(8, 1);
        // ESC(0 makes lqkx draw box pieces, and ESC(B brings back a plain x. SO switches to G1,
        // where q still draws a line, and SI returns to G0, where q prints as itself.
        parser.write("\033(0lqkx\033(Bx\016q\017q");
        assertEquals("\u250c\u2500\u2510\u2502x\u2500q ", row(emulator, 0));
    }

    @Test
    public void alternateScreenLeavesTheMainScreenIntact() {
        open(8, 3);
        parser.write("main\033[?1049h");
        // Entering the alternate screen with ?1049h shows a blank screen.
        assertEquals("        \n        \n        \n", text(emulator));
        parser.write("\033[2;2Halt");
        assertEquals(" alt    ", row(emulator, 1));
        parser.write("\033[?1049l");
        // Leaving restores the main screen's text and the cursor position saved on entry, which is
        // column 4 after "main".
        assertEquals("main    \n        \n        \n", text(emulator));
        assertEquals(4, emulator.getCursorX());
        assertEquals(0, emulator.getCursorY());
    }

    @Test
    public void textWrapsAtTheRightMargin() {
        open(10, 2);
        parser.write("abcdefghij");
        // The tenth character fills the last column, but the wrap is deferred, so the cursor stays
        // on row 0 until the next character arrives.
        assertEquals(0, emulator.getCursorY());
        parser.write("KL");
        assertEquals("abcdefghij\nKL        \n", text(emulator));
        // The last cell of row 0 carries the wrapped flag, which marks the line as continuing on
        // the next row.
        assertTrue(CellCodec.isWrapped(cell(0, 9)));
    }

    @Test
    public void resizeKeepsTheCursorLineAndReportsTheNewSize() {
        open(10, 4);
        final StringBuilder sizes = new StringBuilder();
        emulator.setTerminalListener(new TerminalListener() {
            @Override
            public void onSizeChanged(int col, int row) {
                sizes.append(col).append('x').append(row);
            }

            @Override
            public void onWrite(byte[] data) {
            }
        });
        parser.write("abc\r\ndef\r\nghi");
        // Shrinking from 4 rows to 2 keeps the cursor's line visible: abc is pushed out from the
        // top, def and ghi remain, and the cursor moves from row 2 to row 1. Each line is cut to 5
        // columns.
        emulator.setSize(5, 2);
        assertEquals("5x2", sizes.toString());
        assertEquals("def  \nghi  \n", text(emulator));
        assertEquals(1, emulator.getCursorY());
        emulator.setSize(12, 3);
        // Growing to 12x3 pads every row and adds a blank row at the bottom; abc does not come
        // back.
        assertEquals("def         \nghi         \n            \n", text(emulator));
    }

    @Test
    public void sequencesSplitAcrossChunksParseAsOne() {
        open(10, 1);
        // The parser keeps its partial-sequence state between writes, so the three pieces together
        // act as ESC[31m and colour R with palette 1.
        parser.write("\033[");
        parser.write("3");
        parser.write("1mR");
        assertEquals('R', CellCodec.getChar(cell(0, 0)));
        assertEquals(1, CellCodec.getForeground(cell(0, 0)));
    }
}
