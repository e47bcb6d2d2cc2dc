/*
 * Attaches a TerminalView to a session connected over RecordingTransport and checks both
 * directions: host text that reaches the emulator is drawn by the view, and key events dispatched
 * to the view come out of the transport as bytes. layOut measures and places the view at 400 by
 * 300, then idles the main looper so work posted during layout runs; the drawing and key tests
 * call it first. A third test uses a view with no session to check that pinch scaling changes the
 * font size in its settings.
 */
package com.valmenex.terminal.view;

import static com.valmenex.terminal.RecordingTransport.await;
import static com.valmenex.terminal.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.valmenex.terminal.RecordingTransport;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.stub.types.TerminalType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * A TerminalView attached to a connected TerminalSession the way the terminal screen attaches it:
 * host output is drawn by the view, and key presses on the view come out of the session as bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalViewTest {

    private static final long TIMEOUT_MS = 5000;
    private static final int WIDTH = 400;
    private static final int HEIGHT = 300;

    private RecordingTransport transport;
    private TerminalSession session;
    private TerminalView view;

    @Before
    public void connectAndAttach() throws InterruptedException {
        transport = new RecordingTransport();
        session = transport.connectSession();

        // as the terminal screen does: create the view, give it the session, attach it on resume
        view = new TerminalView(RuntimeEnvironment.getApplication());
        view.setFocusableInTouchMode(true);
        view.setTerminalSession(session);
        view.setAttachedView(true);
    }

    @After
    public void disconnect() throws Exception {
        session.disconnect();
    }

    private void layOut() {
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, HEIGHT);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int keyCode) {
        // The down event has to be consumed, so a key the view ignores fails here; the result of
        // the up event is not checked.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void hostOutputIsDrawnByTheView() throws InterruptedException {
        transport.receive("HELLO");
        await(() -> row(session.getEmulator(), 0).startsWith("HELLO"));

        layOut();
        // Columns are checked for zero before dividing, so a zero-column emulator fails the
        // assertion below instead of throwing.
        int cellWidth = session.getEmulator().getColumns() > 0 ? WIDTH / session.getEmulator().getColumns() : 0;
        // More than 4 rows shows the session was resized from the 20x4 it started with to the
        // view's size.
        assertTrue("the view resized the session to its own size", cellWidth > 0
                && session.getEmulator().getRows() > 4);
        assertTrue(row(session.getEmulator(), 0).startsWith("HELLO"));

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        int rows = session.getEmulator().getRows();
        // Integer division: if the view had 15 rows, each cell would be 20 pixels high.
        int cellHeight = HEIGHT / rows;
        // an empty cell of the last row gives the background colour
        int background = bitmap.getPixel(cellWidth / 2, (rows - 1) * cellHeight + cellHeight / 2);
        boolean inText = false;
        // the cells of "HELL", well clear of the cursor after the text
        for (int y = 0; y < cellHeight && !inText; y++) {
            for (int x = 0; x < 4 * cellWidth; x++) {
                // Any pixel that differs from the sampled background counts. The first hit ends
                // the inner loop through break and the outer loop through !inText.
                if (bitmap.getPixel(x, y) != background) {
                    inText = true;
                    break;
                }
            }
        }
        assertTrue("no text pixels where HELLO stands", inText);
    }

    @Test
    public void keyPressesOnTheViewReachTheHost() throws InterruptedException {
        layOut();

        press(KeyEvent.KEYCODE_ENTER);
        // Enter is sent as a single carriage return.
        assertEquals("\r", transport.takeWritten("\r"));

        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("\033[A", transport.takeWritten("\033[A"));

        transport.receive("\033[?1h");
        await(() -> session.getEmulator().isAppCursorKeys());
        press(KeyEvent.KEYCODE_DPAD_UP);
        // After the host turns on application cursor keys, the same DPAD_UP press is sent as ESC O
        // A instead of ESC [ A, so the view follows the emulator's mode.
        assertEquals("\033OA", transport.takeWritten("\033OA"));
    }

    /** The terminal screen shows a view without a session when the session it names has ended. */
    @Test
    public void pinchZoomWithoutASessionChangesTheFontSize() {
        TerminalView empty = new TerminalView(RuntimeEnvironment.getApplication());
        empty.setDensityScreen(1f);
        TerminalSettings settings = new TerminalSettings();
        int fontSize = settings.getFontSize();
        empty.setTerminalSettings(settings);
        empty.setPinchIsEnabled(true);

        // The view changes the settings object it was given, so the new size is read straight from
        // that object.
        empty.onPinchScale(2f);
        assertEquals(fontSize + 1, settings.getFontSize());
    }
}
