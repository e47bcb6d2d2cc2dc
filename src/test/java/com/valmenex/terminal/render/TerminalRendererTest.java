/*
 * Draws an emulator's screen onto a bitmap using native graphics, then compares it pixel by pixel
 * with a rendering of an empty screen to check that text changes only its own cells. Each render
 * builds a fresh emulator with the same default settings and hides the cursor with ESC[?25l before
 * the text, so the cursor cell cannot differ between the two images. The bitmap is sized to
 * exactly COLUMNS by ROWS cells.
 */
package com.valmenex.terminal.render;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valmenex.terminal.buffer.AnsiParser;
import com.valmenex.terminal.settings.TerminalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The emulator's screen drawn onto a bitmap canvas (the drawing TerminalView does in onDraw).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalRendererTest {

    private static final int COLUMNS = 10;
    private static final int ROWS = 3;

    private final TerminalSettings settings = new TerminalSettings();

    private Bitmap render(String output) {
        Emulator emulator = EmulatorFactory.create("xterm", COLUMNS, ROWS);
        emulator.applySettings(settings);
        new AnsiParser(emulator).write("\033[?25l" + output);
        Bitmap bitmap = Bitmap.createBitmap(COLUMNS * settings.getCellWidth(),
                ROWS * settings.getCellHeight(), Bitmap.Config.ARGB_8888);
        emulator.draw(new Canvas(bitmap), 0, 0);
        return bitmap;
    }

    @Test
    public void textIsDrawnInItsCells() {
        // Both bitmaps come from identical settings and size, so any pixel that differs between
        // them comes from the text.
        Bitmap blank = render("");
        Bitmap text = render("HELLO");
        int textRight = 5 * settings.getCellWidth();
        int rowBottom = settings.getCellHeight();
        boolean inText = false;
        boolean elsewhere = false;
        for (int y = 0; y < text.getHeight(); y++) {
            for (int x = 0; x < text.getWidth(); x++) {
                if (text.getPixel(x, y) != blank.getPixel(x, y)) {
                    // HELLO occupies the first five cells of row 0: x below five cell widths and y
                    // below one cell height.
                    if (x < textRight && y < rowBottom) {
                        inText = true;
                    } else {
                        elsewhere = true;
                    }
                }
            }
        }
        assertTrue("no text pixels in the cells of HELLO", inText);
        // A changed pixel outside those cells would mean a glyph spilled over or the background
        // was drawn differently.
        assertTrue("pixels changed outside the text cells", !elsewhere);
    }
}
