package com.valmenex.terminal.session;

import static com.valmenex.terminal.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valmenex.terminal.KeyEvent;
import com.valmenex.terminal.KeyMapper;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.session.core.listener.state.SessionStateListener;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.transport.stub.types.TransportType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A connected TerminalSession over a transport that records what the session writes: host output
 * goes through the parser thread onto the screen, key presses come out as bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalSessionTest {

    private static final long TIMEOUT_MS = 5000;

    private static final class RecordingTransport extends TerminalTransport {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final CountDownLatch connectedLatch = new CountDownLatch(1);
        private volatile boolean connected;

        RecordingTransport() {
            super(TransportType.SSH);
        }

        @Override
        public void connect() {
            connected = true;
            notifyOnConnected();
            connectedLatch.countDown();
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public TransportLogger getLogger() {
            return new TransportLogger();
        }

        @Override
        public List<String> getHistoryCommands() {
            return new ArrayList<>();
        }

        @Override
        public OsType getOSType() {
            return OsType.Linux;
        }

        @Override
        protected void onTerminalSessionTypeUpdate(TerminalType terminalType) {
        }

        @Override
        protected boolean resizeImpl(int columns, int rows, int width, int height) {
            return true;
        }

        @Override
        public void write(byte[] data) {
            synchronized (written) {
                written.write(data, 0, data.length);
                written.notifyAll();
            }
        }

        void receive(String output) {
            notifyOnData(output.toCharArray(), output.length());
        }

        /**
         * Waits until the session has written as many bytes as expected, returns them and starts
         * a new recording.
         */
        String takeWritten(String expected) throws InterruptedException {
            int length = expected.getBytes(StandardCharsets.UTF_8).length;
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            synchronized (written) {
                while (written.size() < length && System.currentTimeMillis() < end) {
                    written.wait(50);
                }
                String text = new String(written.toByteArray(), StandardCharsets.UTF_8);
                written.reset();
                return text;
            }
        }
    }

    private RecordingTransport transport;
    private TerminalSession session;

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void connect() throws InterruptedException {
        transport = new RecordingTransport();
        transport.setTerminalSessionType(TerminalType.XTERM);
        session = new TerminalSession(20, 4, 400, 200, transport);
        session.setEncoding("UTF-8");
        final boolean[] connected = {false};
        session.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onConnect() {
                connected[0] = true;
            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onFailed(Exception e) {
            }
        });
        assertTrue(session.connect());
        assertTrue(transport.connectedLatch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected[0]);
    }

    @After
    public void disconnect() throws Exception {
        session.disconnect();
    }

    @Test
    public void hostOutputReachesTheScreen() throws InterruptedException {
        transport.receive("hello\r\n\033[1mworld");
        await(() -> row(session.getEmulator(), 1).startsWith("world"));
        assertEquals("hello", row(session.getEmulator(), 0).trim());
        assertTrue(CellCodec.isBold(session.getEmulator().getBuffer().getScreenLines()[1][0]));
    }

    @Test
    public void arrowKeysFollowTheHostsCursorKeyMode() throws InterruptedException {
        session.sendEvent(TerminalKey.Key_UpArrow);
        assertEquals("\033[A", transport.takeWritten("\033[A"));

        transport.receive("\033[?1h");
        await(() -> session.getEmulator().isAppCursorKeys());
        session.sendEvent(TerminalKey.Key_UpArrow_APP);
        assertEquals("\033OA", transport.takeWritten("\033OA"));
    }

    @Test
    public void tabFromTheKeyboardAndFromTheKeyRow() throws InterruptedException {
        android.view.KeyEvent tab = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_TAB);
        session.sendChar(KeyMapper.toChar(tab.getKeyCode(), tab), false, false);
        session.handleKeyEvent(new KeyEvent(KeyEvent.KeyCode.Tab));
        assertEquals("\t\t", transport.takeWritten("\t\t"));
    }

    @Test
    public void ctrlAndAltModifyLetters() throws InterruptedException {
        session.sendChar('c', true, false);
        session.handleKeyEvent(new KeyEvent(KeyEvent.KeyCode.CtrlZ));
        session.sendChar('b', false, true);
        assertEquals("\003\032\033b", transport.takeWritten("\003\032\033b"));
    }

    @Test
    public void functionKeys() throws InterruptedException {
        session.sendEvent(TerminalKey.Key_F1);
        session.sendEvent(TerminalKey.Key_F5_VT100);
        session.sendEvent(TerminalKey.Key_F5_XTERM);
        session.sendEvent(TerminalKey.Key_F12_XTERM);
        String expected = "\033OP\033OT\033[15~\033[24~";
        assertEquals(expected, transport.takeWritten(expected));
    }
}
