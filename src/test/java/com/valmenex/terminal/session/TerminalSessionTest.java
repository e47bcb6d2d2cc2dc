/*
 * Runs a TerminalSession connected through RecordingTransport in both directions. Host text is
 * parsed off the test thread, so screen checks poll with await. Key input is checked with
 * takeWritten, which waits until the expected number of bytes has arrived. Each test gets a new
 * transport and session in connect, and the session is closed in disconnect afterwards.
 */
package com.valmenex.terminal.session;

import static com.valmenex.terminal.RecordingTransport.await;
import static com.valmenex.terminal.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valmenex.terminal.KeyEvent;
import com.valmenex.terminal.RecordingTransport;
import com.valmenex.terminal.KeyMapper;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.transport.stub.types.TerminalType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * A connected TerminalSession over a transport that records what the session writes: host output
 * goes through the parser thread onto the screen, key presses come out as bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalSessionTest {

    private RecordingTransport transport;
    private TerminalSession session;

    @Before
    public void connect() throws InterruptedException {
        transport = new RecordingTransport();
        session = transport.connectSession();
    }

    @After
    public void disconnect() throws Exception {
        session.disconnect();
    }

    @Test
    public void hostOutputReachesTheScreen() throws InterruptedException {
        transport.receive("hello\r\n\033[1mworld");
        // The test waits for row 1 because parsing is asynchronous. Once world is there, the bold
        // that ESC[1m set before it must already be on its first cell.
        await(() -> row(session.getEmulator(), 1).startsWith("world"));
        assertEquals("hello", row(session.getEmulator(), 0).trim());
        assertTrue(CellCodec.isBold(session.getEmulator().getBuffer().getScreenLines()[1][0]));
    }

    @Test
    public void arrowKeysFollowTheHostsCursorKeyMode() throws InterruptedException {
        session.sendEvent(TerminalKey.Key_UpArrow);
        // In normal cursor-key mode, up arrow is sent as CSI A.
        assertEquals("\033[A", transport.takeWritten("\033[A"));

        transport.receive("\033[?1h");
        // ESC[?1h turns on application cursor keys, and the test waits until the emulator reports
        // it before sending.
        await(() -> session.getEmulator().isAppCursorKeys());
        session.sendEvent(TerminalKey.Key_UpArrow_APP);
        // Key_UpArrow_APP is sent as SS3 A, that is, ESC O A.
        assertEquals("\033OA", transport.takeWritten("\033OA"));
    }

    @Test
    public void tabFromTheKeyboardAndFromTheKeyRow() throws InterruptedException {
        android.view.KeyEvent tab = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_TAB);
        // The Android TAB event goes through KeyMapper.toChar and sendChar with no modifiers,
        // while the key-row Tab goes through handleKeyEvent. Each path must write one tab, so two
        // tabs are expected.
        session.sendChar(KeyMapper.toChar(tab.getKeyCode(), tab), false, false);
        session.handleKeyEvent(new KeyEvent(KeyEvent.KeyCode.Tab));
        assertEquals("\t\t", transport.takeWritten("\t\t"));
    }

    @Test
    public void ctrlAndAltModifyLetters() throws InterruptedException {
        session.sendChar('c', true, false);
        session.handleKeyEvent(new KeyEvent(KeyEvent.KeyCode.CtrlZ));
        session.sendChar('b', false, true);
        // Ctrl turns c (0x63) into 0x63 & 0x1f = 3, and CtrlZ gives 26 (\032). Alt sends ESC
        // before b.
        assertEquals("\003\032\033b", transport.takeWritten("\003\032\033b"));
    }

    @Test
    public void functionKeys() throws InterruptedException {
        session.sendEvent(TerminalKey.Key_F1);
        session.sendEvent(TerminalKey.Key_F5_VT100);
        session.sendEvent(TerminalKey.Key_F5_XTERM);
        session.sendEvent(TerminalKey.Key_F12_XTERM);
        // F1 and the VT100 F5 are sent as SS3 sequences, while the xterm F5 and F12 are sent as
        // CSI 15 ~ and CSI 24 ~.
        String expected = "\033OP\033OT\033[15~\033[24~";
        assertEquals(expected, transport.takeWritten(expected));
    }
}
