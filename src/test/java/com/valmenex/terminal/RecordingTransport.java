/*
 * Gives session tests a transport with no network behind it. connect sets a flag, tells the
 * session it is connected and releases a latch. write appends bytes to an in-memory buffer that
 * takeWritten drains, and receive pushes text to the session as host output. connectSession builds
 * a TerminalSession over this transport, waits on the latch and then idles the main looper so the
 * session's onConnect runs before the test continues. The written buffer is the shared state
 * between threads, and its monitor guards both write and takeWritten.
 */
package com.valmenex.terminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.core.listener.state.SessionStateListener;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.transport.stub.types.TransportType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A transport for tests that records what a TerminalSession writes and feeds it host output.
 */
public final class RecordingTransport extends TerminalTransport {

/**
 * Upper bound in milliseconds for every wait in this class. When it runs out, takeWritten returns
 * whatever has arrived and await fails its assertion, so a test fails instead of hanging.
 */
public static final long TIMEOUT_MS = 5000;

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Counted down once in connect, so connectSession can wait until connect has run, whichever
     * thread the session calls it from.
     */
    private final CountDownLatch connectedLatch = new CountDownLatch(1);
    /**
     * Volatile because connect and disconnect may run on a different thread from the one that
     * reads isConnected.
     */
    private volatile boolean connected;

    public RecordingTransport() {
        super(TransportType.SSH);
    }

    @Override
    public void connect() {
        connected = true;
        // The session is notified before the latch is released, so by the time connectSession
        // wakes, the session has already been told it is connected.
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
        // This is the same monitor takeWritten waits on, so a reader never sees a half-appended
        // array, and notifyAll ends its 50 ms wait at once.
        synchronized (written) {
            written.write(data, 0, data.length);
            written.notifyAll();
        }
    }

    public void receive(String output) {
        notifyOnData(output.toCharArray(), output.length());
    }

    /**
     * Waits until the session has written as many bytes as expected, returns them and starts
     * a new recording.
     */
    public String takeWritten(String expected) throws InterruptedException {
        // The target is the UTF-8 byte count, not the char count: "\033[A" is 3 bytes, and a
        // multibyte character would count as more than one.
        int length = expected.getBytes(StandardCharsets.UTF_8).length;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (written) {
            // The loop stops as soon as at least that many bytes are in, and any extra bytes are
            // returned too. On timeout, whatever arrived is returned, so the caller's assertEquals
            // shows the difference.
            while (written.size() < length && System.currentTimeMillis() < end) {
                written.wait(50);
            }
            String text = new String(written.toByteArray(), StandardCharsets.UTF_8);
            // The buffer is reset under the same lock, so the next takeWritten sees only bytes
            // written after this call.
            written.reset();
            return text;
        }
    }

    /**
     * A 20x4 xterm session over this transport, connected the way the program connects one: the
     * connect thread, then onConnect on the main looper.
     */
    public TerminalSession connectSession() throws InterruptedException {
        setTerminalSessionType(TerminalType.XTERM);
        TerminalSession session = new TerminalSession(20, 4, 400, 200, this);
        session.setEncoding("UTF-8");
        // A one-element array lets the anonymous listener set a flag that this method then reads.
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
        assertTrue(connectedLatch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        // Runs the tasks queued on the main looper, which is where onConnect is delivered; without
        // this, connected[0] would still be false at the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected[0]);
        return session;
    }

    /** Waits (bounded) until the condition holds, for the session's worker threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Polls every 5 ms. The final assertTrue re-checks the condition, so one that never held
        // fails the test instead of returning silently.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
