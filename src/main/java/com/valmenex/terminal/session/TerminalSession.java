/*
 * Connects a transport to a terminal emulator and moves data both ways on two worker threads.
 * Output chunks from the transport's ChannelListener are queued in pendingText, drained by the
 * parser thread, parsed into the emulator, and then reported to the input and snippet listeners.
 * Keystrokes and text go through sendChars, which consults the InputListener and then posts the
 * write to the looper thread, where transport resizes also run. Both threads start lazily, the
 * parser on the first data and the looper on the first connect, and
 * onDisconnectProcessingSuccessful stops and joins them.
 */
package com.valmenex.terminal.session;

import android.os.Handler;
import android.os.Looper;

import com.valmenex.terminal.KeyEvent;
import com.valmenex.terminal.KeyMapper;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.TerminalListener;
import com.valmenex.terminal.input.CursorProvider;
import com.valmenex.terminal.input.InputListener;
import com.valmenex.terminal.buffer.AnsiParser;
import com.valmenex.terminal.render.Emulator;
import com.valmenex.terminal.render.EmulatorFactory;
import com.valmenex.terminal.render.SessionCallbacks;
import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.terminal.session.base.SessionDataCallback;
import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.util.logging.Logger;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.transport.stub.types.TransportType;
import com.valmenex.terminal.transport.stub.listeners.channel.ChannelListener;
import com.server.auditor.ssh.client.ssh.terminal.TerminalEvents;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

public final class TerminalSession extends BaseSession<TerminalTransport> {

    private InputListener inputListener;
    private SnippetListener snippetListener;

    /**
     * The parser thread is created here but only started by the first onData call, so it never
     * runs for a session that receives no output.
     */
    private ParserRunnable parser = new ParserRunnable();
    private Thread parserThread = new Thread(parser);

    /**
     * Until onConnected starts it, postTask posts nothing: handler is null and isAlive is false,
     * so the spin loop exits and the task is dropped.
     */
    private LooperThread looperThread = new LooperThread();

    //FIFO of received output chunks waiting for the parser thread
    private final Queue<String> pendingText = new LinkedList<>();

    /**
     * Parses output text into the emulator; only the parser thread writes to it.
     */
    private AnsiParser outputSink;

    private SessionCallbacks renderer;
    private Emulator emulator;
    private long startNanos = 0;
    private long idleNanos = 0;
    private int columns;
    private int rows;
    private CursorProvider positionProvider;
    private boolean enabled = false;
    private int scrollback;
    /**
     * Holds the System.nanoTime of construction or of the last parsed output; the live AtomicLong
     * is returned, so callers see later updates.
     */
    private AtomicLong lastActivity = new AtomicLong();

    /**
     * Charset that writeText uses to turn outgoing text into bytes; setEncoding replaces it.
     */
    private String encoding = "UTF-8";
    private ChannelListener transportListener = new ChannelListener() {
        @Override
        public void onData(char[] buffer, int size) {
            // getState is NEW only before the first start, so later chunks skip this and the
            // thread is started once.
            if (parserThread.getState() == Thread.State.NEW)
                parserThread.start();

            // Only the first size chars of the buffer become the chunk; anything past size is
            // ignored.
            String data = new String(buffer, 0, size);
            synchronized (pendingText) {
                pendingText.add(data);
                // notify wakes the parser if it is waiting on an empty queue.
                pendingText.notify();
                // Back-pressure: with 50 or more queued chunks the transport thread waits on the
                // same monitor until the parser drains the queue and notifies; an interrupt just
                // ends the wait and the chunk stays queued.
                try {
                    //in case of large output, block until pendingText is processed
                    if (pendingText.size() >= 50)
                        pendingText.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void onConnected() {
            // Starting the looper here gives sendChars and resize a handler to post writes and
            // transport resizes to.
            if (looperThread.getState() == Thread.State.NEW)
                looperThread.start();
            notifyOnConnect();
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnect();
        }

        @Override
        public void onFail(Exception e) {
            // The message is logged on the transport logger before listeners hear of the failure.
            getSessionLogger().info(e.getMessage());
            notifyFailed(e);
        }

        @Override
        public void onPause() {
            notifyOnPause();
        }

        @Override
        public void onMetadataUpdate() {
            notifyOnMetadataUpdate();
        }

        @Override
        public void onResume() {
            notifyOnResume();
        }
    };

    private TerminalListener terminalListener = new TerminalListener(){

        @Override
        public void onSizeChanged(int col, int row) {
            // renderer is null until setCallbacks is called, and then size changes are not
            // forwarded.
            if (renderer != null)
                renderer.onSizeChanged(col, row);
        }

        @Override
        public void onWrite(byte[] data) {
            // Bytes the emulator emits go straight to the transport on the emulator's calling
            // thread, bypassing the looper thread and the InputListener.
            mTransport.write(data);
        }
    };

    //drains queued output and feeds it to the parser
    class ParserRunnable implements Runnable {
        /**
         * Volatile because onDisconnectProcessingSuccessful clears it from another thread to end
         * the loop.
         */
        volatile boolean running;
        /**
         * Used only by the parser thread: chunks are moved here under the lock so parsing runs
         * without holding the pendingText monitor, and onData is not blocked meanwhile.
         */
        private Queue<String> pendingChunks = new LinkedList<>();

        @Override
        public void run() {
            Thread.currentThread().setName("Parser Thread");
            running = true;

            while (running) {
                String data = "";
                synchronized (pendingText) {
                    // Waits only on an empty queue while running; after a disconnect wake-up
                    // running is false, so the loop body finishes once and the loop exits.
                    if (pendingText.isEmpty() && running) {
                        try {
                            pendingText.wait();
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // All queued chunks move in one step, and the notify releases an onData caller
                    // blocked at the 50-chunk limit.
                    pendingChunks.addAll(pendingText);
                    pendingText.clear();
                    pendingText.notify();
                }

                // Joins the moved chunks into one parser write, e.g. "ab" and "c" become "abc";
                // once running is false, remaining chunks stay unparsed.
                while (!pendingChunks.isEmpty() && running) {
                    data = data.concat(pendingChunks.poll());
                }

                // Also runs with an empty string after a disconnect wake-up, so the title event,
                // flush and timestamp still happen once more.
                outputSink.write(data);
                BusProvider.getInstance().post(new TerminalEvents.UpdateEvent(emulator.getTitle()));
                emulator.flush();
                lastActivity.set(System.nanoTime());

                if (inputListener != null)
                    inputListener.onOutput();

                // The flag is cleared before the listener runs, so each time it is set the result
                // is reported once.
                if (emulator.isSnippetPending()) {
                    emulator.setSnippetPending(false);
                    if (snippetListener != null)
                        snippetListener.onSnippetExecutionResult(emulator.getSnippetResult());
                }
            }
        }

    }

    /**
     * A thread with a Handler and a Looper.
     */
    private class LooperThread extends Thread {

        /**
         * Volatile because the looper thread writes it in run while other threads read it in
         * postTask.
         */
        private volatile Handler handler;

        public void quit() {
            // Looper.myLooper returns the calling thread's looper, so the loop stops only when
            // this runs on the looper thread; disconnect arranges that by posting stopLooper as a
            // task.
            Looper l = Looper.myLooper();
            if (l != null) {
                l.quit();
            }
        }

        /**
         * Spins while the thread is started but has not yet created its Handler, so a task posted
         * right after start is not lost.
         */
        public void postTask(Runnable r) {
            while (handler == null && isAlive()) Thread.yield(); // started but its Handler not made yet
            if (handler != null) {
                handler.post(r);
            }
        }

        @Override
        public void run() {
            // prepare must come first because new Handler() binds to the current thread's Looper.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
    }

    public TerminalSession(int col, int row, int viewWidth, int viewHeight, TerminalTransport transport) {
        super(SessionType.Terminal, transport);
        // Gives connect a do-nothing data counter callback unless setSessionDataCounterCallback
        // replaces it.
        mSessionDataCounterCallback = new SessionDataCallback() {

        };
        configure(col, row, viewWidth, viewHeight, transport);
        lastActivity.set(System.nanoTime());
    }

    private void configure(int columns, int rows, int viewWidth, int viewHeight, TerminalTransport transport) {
        // These fields take the view width and height, not the col and row counts;
        // onConnectProcessingSuccessful passes them as the width and height arguments of the
        // transport resize.
        this.columns = viewWidth;
        this.rows = viewHeight;
        // The emulator gets the cell grid and the transport's terminal type value; it must exist
        // before the parser below wraps it.
        emulator = EmulatorFactory.create(transport.getTerminalSessionType().getValue(), columns, rows);
        emulator.setTerminalListener(terminalListener);

        mTransport = transport;
        // Registers the listener that feeds pendingText and drives the connect and state
        // notifications.
        mTransport.setOnTransportStateChangedListener(transportListener);

        outputSink = new AnsiParser(emulator);
        positionProvider = createTerminalInfo();
    }

    @Override
    protected void onConnectProcessingSuccessful() {
        // Runs on the connect thread right after transport.connect, sending the emulator's grid
        // and the stored view size.
        mTransport.resize(emulator.getColumns(), emulator.getRows(), columns, rows);
    }

    @Override
    protected void onDisconnectProcessingSuccessful() {
        // Order matters: clear running, post the looper quit, wake a parser waiting on an empty
        // queue, then join; without the notify that parser would never wake and the join would
        // block. Joining a thread that was never started returns at once.
        parser.running = false;
        looperThread.postTask(new Runnable() {
            @Override
            public void run() {
                stopLooper();
            }
        });
        synchronized (pendingText) {
            pendingText.notify();
        }
        try {
            parserThread.join();
            looperThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onConnectProcessingFailed(Exception e) {
        getSessionLogger().info(e.getMessage());
        notifyFailed(e);
    }

    private void resizeTransport(int cols, int rows, int width, int height) {
        mTransport.resize(cols, rows, width, height);
    }

    public void writeText(String data) {
        try {
            // Runs on the looper thread via sendChars; with an unsupported encoding the error is
            // logged and nothing is written.
            mTransport.write(data.getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().getSink().log(e);
        }
    }

    private CursorProvider createTerminalInfo() {
        return new CursorProvider() {
            @Override
            public long[] getLineOffsets() {
                return emulator.getLineOffsets();
            }

            @Override
            public int getCursorPosition() {
                int bufferLineLength = emulator.getBuffer().getColumns();
                // Flattens the cursor into one index, e.g. an 80-column buffer with the cursor at
                // row 2, column 5 gives 2 * 80 + 5 = 165.
                return emulator.getCursorRow() * bufferLineLength + emulator.getCursorColumn();
            }
        };
    }

    private void stopLooper() {
        looperThread.quit();
    }

    public AtomicLong getLastActivity() {
        return lastActivity;
    }

    public void sendChar(char c, boolean ctrl, boolean alt) {
        // With alt, ESC goes out as its own sendChars call before the char, so alt+x posts ESC
        // then x, and the InputListener sees two single chars.
        if (ctrl) {
            c = KeyMapper.toControlChar(c);
        }

        if (alt) {
            sendChars(new char[]{'\033'});
        }

        sendChars(c);
    }

    public void setScrollback(int scrollback) {
        this.scrollback = scrollback;
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
        // The listener gets the cursor provider so it can read line offsets and cursor position.
        if (inputListener != null)
            inputListener.setPositionProvider(positionProvider);
    }

    public void handleKeyEvent(KeyEvent keyEvent) {
        // Terminal keys are mapped by KeyMapper; other keys become one literal char or a control
        // char, and key codes not listed here are ignored.
        if (keyEvent.getType() == KeyEvent.Type.Terminal_Key) {
            sendEvent(keyEvent.getTerminalKey());
        } else if (keyEvent.getType() == KeyEvent.Type.Other_Key) {
            final KeyEvent.KeyCode k = keyEvent.getKeyCode();
            if (k == KeyEvent.KeyCode.Tab)
                sendChars(new char[]{'\t'});
            else if (k == KeyEvent.KeyCode.Colon)
                sendChars(new char[]{':'});
            else if (k == KeyEvent.KeyCode.Dot)
                sendChars(new char[]{'.'});
            else if (k == KeyEvent.KeyCode.Slash)
                sendChars(new char[]{'/'});
            else if (k == KeyEvent.KeyCode.Space)
                sendChars(new char[]{' '});
            else if (k == KeyEvent.KeyCode.Dollar)
                sendChars(new char[]{'$'});
            else if (k == KeyEvent.KeyCode.Minus)
                sendChars(new char[]{'-'});
            else if (k == KeyEvent.KeyCode.Question)
                sendChars(new char[]{'?'});
            else if (k == KeyEvent.KeyCode.CtrlC)
                sendChar('c', true, false);
            else if (k == KeyEvent.KeyCode.CtrlL)
                sendChar('l', true, false);
            else if (k == KeyEvent.KeyCode.CtrlX)
                sendChar('x', true, false);
            else if(k == KeyEvent.KeyCode.CtrlZ)
                sendChar('z', true, false);
        }
    }

    public void setCallbacks(SessionCallbacks callbacks) {
        // The same callbacks serve size-change forwarding and the emulator's rendering.
        renderer = callbacks;
        emulator.setRenderer(renderer);
    }

    public void setSnippetListener(SnippetListener snippetListener) {
        this.snippetListener = snippetListener;
    }

    public void sendEvent(TerminalKey terminalKey) {
        if(mTransport.isConnected()) {
            char[] buffer = KeyMapper.toChars(terminalKey);
            // Keys with no character mapping return null and are dropped.
            if (buffer != null) sendChars(buffer);
        }
    }

    public void sendText(String text) {
        if(mTransport.isConnected())
            sendChars(text.toCharArray());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reports the input to the input listener and writes it to the transport.
     */
    public void sendChars(char... chars) {
        // Nothing is sent while disconnected. A single char goes to onKeyChar first and a true
        // result consumes it, so nothing is written; longer input is only reported through onKeys
        // and is then sent.
        if (mTransport.isConnected()) {
            final String data = new String(chars);

            if (inputListener != null) {
                if (chars.length == 1) {
                    if (inputListener.onKeyChar(chars[0], emulator.getCursorRow() * emulator.getColumns() + emulator.getCursorColumn()))
                        return;
                } else {
                    int bufferLineLength = emulator.getBuffer().getColumns();
                    inputListener.onKeys(chars, emulator.getCursorRow() * bufferLineLength + emulator.getCursorColumn());
                }
            }
            // The write runs on the looper thread, queued in order with posted resizes.
            looperThread.postTask(new Runnable() {
                @Override
                public void run() {
                    writeText(data);
                }
            });
        }
    }

    public boolean resize(int col, int row, int width, int height) {
        // A width or height of -1 is rejected with false and nothing changes.
        if (width == -1 || height == -1)
            return false;
        final int cols = col;
        final int rows = row;

        if (mTransport != null) {
            int emulatorCols = emulator.getColumns();
            int emulatorRows = emulator.getRows();
            int terminalWidth = mTransport.getWidth();
            int terminalHeight = mTransport.getHeight();

            // Only acts when something differs, e.g. an 80x24 emulator asked for 100x24 at the
            // same view size returns true; the emulator resizes now on the caller's thread, the
            // transport later on the looper thread.
            if (emulatorCols != cols || emulatorRows != rows || width != terminalWidth || height != terminalHeight) {
                emulator.setSize(cols, rows);

                final int viewWidth = width;
                final int viewHeight = height;
                looperThread.postTask(new Runnable() {
                    @Override
                    public void run() {
                        resizeTransport(cols, rows, viewWidth, viewHeight);
                    }
                });
                return true;
            }
        }
        return false;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TransportType getTransportType() {
        return mTransport.getTransportType();
    }

    public List<String> getHistoryCommands() {
        return mTransport.getHistoryCommands();
    }

    public Emulator getEmulator() {
        return emulator;
    }

    public int getScrollback() {
        return scrollback;
    }

    public final TerminalType getTerminalSessionType() {
        return mTransport.getTerminalSessionType();
    }

    public OsType getOSType(){
        return mTransport.getOSType();
    }

    public InputListener getInputListener() {
        return inputListener;
    }
}
