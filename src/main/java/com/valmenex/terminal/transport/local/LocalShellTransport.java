/*
 * Runs a local binary in a pseudo-terminal and exposes it as a terminal transport. connect starts
 * the process and wraps the pty descriptor in streams. It then starts a reader thread that decodes
 * output for the channel listener, a waiter thread that blocks until the process exits, and a 200
 * ms status timer. Reader and waiter end by messaging a Handler, which runs disconnect on its own
 * thread; disconnect hangs up the process group, closes the streams and descriptor, and clears the
 * state that the loops and the timer check.
 */
package com.valmenex.terminal.transport.local;

import android.os.Handler;
import android.os.Message;

import com.valmenex.terminal.utils.StreamUtils;
import com.valmenex.terminal.util.logging.Logger;
import com.valmenex.terminal.transport.local.shell.PtyProcessHelper;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.transport.stub.types.TransportType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocalShellTransport extends TerminalTransport {

    private String binaryPath;
    private String[] arguments;
    private List<String> environment;
    /**
     * Charset used to decode pty output, fixed at construction and separate from the value behind
     * the inherited getCharset and setCharset.
     */
    private String charset;
    private StreamListener streamListener;

    private int processId;
    private FileDescriptor ptyDescriptor;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread readerThread;
    private Thread waiterThread;
    private Handler handler;
    private Timer timer;
    /**
     * Volatile because the reader, waiter, timer and Handler threads read these flags while other
     * threads change them.
     */
    private volatile boolean connected;
    private volatile boolean running;
    private TransportLogger logger;

    public LocalShellTransport(TransportType type, String binaryPath, String[] arguments, List<String> environment, String charset, StreamListener streamListener) {
        super(type);

        if (binaryPath == null || arguments == null) {
            throw new NullPointerException("Interpreter name or arguments can not be null!");
        }
        this.binaryPath = binaryPath;
        this.arguments = arguments;
        this.environment = environment;
        this.streamListener = streamListener;

        logger = new TransportLogger();
        this.charset = charset;
        initThreads();
    }

    private void initThreads() {
        // The no-argument Handler binds to the Looper of the constructing thread, so the transport
        // must be built on a thread with a Looper; any message, whatever its content, runs
        // disconnect there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A Thread can be started only once, so connect creates both threads again before starting them.
        readerThread = new Thread(this::readOutput);
        waiterThread = new Thread(() -> waitForProcess());
    }

    @Override
    public void connect() throws Exception {
        int[] processIdBuffer = new int[1];
        // Appends to the caller's list, so environment must be non-null and mutable; TERM takes
        // the session type in effect when connect runs.
        environment.add("TERM=" + getTerminalSessionType().getValue());
        environment.add("PATH=" + System.getenv("PATH"));

        String[] env = new String[environment.size()];
        env = environment.toArray(env);
        // A missing binary is reported through notifyOnFail, and connect returns normally rather
        // than throwing.
        if (!fileExists(binaryPath)) {
            notifyOnFail(new FileNotFoundException("Binary file is not exist"));

            return;
        }

        ptyDescriptor = PtyProcessHelper.createSubprocess(binaryPath, arguments, env, processIdBuffer);
        // Gives the pty an initial size of 40 columns, 60 rows and 1000 by 1400 pixels, in the
        // argument order resizeImpl uses; a later resize replaces it.
        PtyProcessHelper.setPtyWindowSize(ptyDescriptor, 40, 60, 1000, 1400);
        processId = processIdBuffer[0];
        // The helper returns the child's id through the one-element array; both a positive id and
        // a descriptor are needed before any stream is opened.
        if (processId > 0 && ptyDescriptor != null) {
            // Both streams share the one pty descriptor: reads return the child's output and
            // writes become its input.
            inputStream = new FileInputStream(ptyDescriptor);
            outputStream = new FileOutputStream(ptyDescriptor);
            if (streamListener != null) {
                streamListener.onStreamReady((FileOutputStream) outputStream);
            }
        } else {
            notifyOnFail(new IllegalStateException("Process can not be launched, it seems something going bad"));

            return;
        }
        startStatusTimer();
        readerThread = new Thread(this::readOutput);
        waiterThread = new Thread(() -> waitForProcess());
        // running must be true before the reader starts or readLoop would leave at once; connected
        // is set before the waiter starts so that its disconnect request passes the isConnected
        // check.
        running = true;
        readerThread.start();
        connected = true;
        waiterThread.start();
        notifyOnConnected();
        notifyOnMetadata();
    }

    @Override
    public void disconnect() throws Exception {
        // Does nothing unless connected, so disconnect requests from both the reader and the
        // waiter lead to only one teardown and one disconnected event.
        if (isConnected()) {
            PtyProcessHelper.hangupProcessGroup(processId);
            running = false;
            readerThread.interrupt();
            StreamUtils.close(inputStream);
            StreamUtils.close(outputStream);
            PtyProcessHelper.close(ptyDescriptor);
            waiterThread.interrupt();

            connected = false;
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            if (handler != null) {
                // Drops disconnect messages still queued from the reader or waiter, so the handler
                // does not run disconnect again for this session.
                handler.removeCallbacksAndMessages(null);
            }
            // Clearing the id and descriptor is the condition the status timer watches for.
            processId = 0;
            ptyDescriptor = null;
            notifyOnDisconnected();
        }
    }

    @Override
    public List<String> getHistoryCommands() {
        // A new empty list on each call; no command history is kept.
        return new ArrayList<>();
    }

    @Override
    public TransportLogger getLogger() {
        return logger;
    }

    @Override
    public OsType getOSType() {
        return OsType.Android;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType type) {
    }

    /**
     * The window changes only while connected, but true is returned either way, so the base class
     * records the pixel size even before connect.
     */
    @Override
    protected boolean resizeImpl(int columns, int rows, int width, int height) {
        if (connected) {
            PtyProcessHelper.setPtyWindowSize(ptyDescriptor, columns, rows, width, height);
        }

        return true;
    }

    @Override
    public void write(byte[] data) {
        // Writes made while disconnected are dropped; a write failure is recorded and reported
        // through notifyOnFail rather than thrown.
        if (connected) {
            try {
                outputStream.write(data);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.getInstance().getSink().record(e);
                notifyOnFail(e);
            }
        }
    }

    /**
     * Reads up to 32K chars at a time into one reused buffer. A read of 0 waits 100 ms before
     * trying again; end of stream, or both the id and the descriptor being cleared, asks the
     * handler to disconnect and ends the loop.
     */
    private void readLoop(InputStream in) throws InterruptedException, IOException {
        final int bufferSize = 32 * 1024;
        char[] buffer = new char[bufferSize];
        InputStreamReader inputStreamReader = new InputStreamReader(in, charset);

        while (running) {
            if (processId > 0 || ptyDescriptor != null) {
                int amount = inputStreamReader.read(buffer, 0, bufferSize);
                if (amount >= 0) {
                    if (amount > 0) {
                        onDataReceived(buffer, amount);
                    } else {
                        Thread.sleep(100);
                    }
                } else {
                    handler.sendEmptyMessage(0);
                    return;
                }
            } else {
                handler.sendEmptyMessage(0);
                return;
            }
        }
    }

    private boolean fileExists(String path) {
        File file = new File(path);

        return file.exists();
    }

    // Polls the process state and reports a disconnect once the process is gone
    private void startStatusTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Fires once the id or the descriptor is cleared: the task cancels itself and its
                // timer, then reports disconnected through the handler a second later without
                // calling disconnect.
                if (processId <= 0 || ptyDescriptor == null) {
                    cancel();
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                    handler.postDelayed(this::notifyDisconnected, 1000);
                }
            }

            private void notifyDisconnected() {
                LocalShellTransport.this.notifyOnDisconnected();
            }
        }, 0, 200);
    }

    /**
     * An interrupt during the 100 ms sleep ends the thread quietly; read errors are recorded and
     * printed, and no disconnect is requested on that path.
     */
    private void readOutput() {
        try {
            readLoop(inputStream);
        } catch (InterruptedException e) {
        } catch (IOException e) {
            Logger.getInstance().getSink().record(e);
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the child exits, then asks the handler to disconnect, so a shell that exits
     * tears down the transport.
     */
    private void waitForProcess() {
        PtyProcessHelper.waitFor(processId);
        handler.sendEmptyMessage(0);
    }

    /**
     * Protected and non-final, so a subclass can inspect or change output before it reaches the
     * channel listener.
     */
    protected void onDataReceived(char[] buffer, int amount) {
        notifyOnData(buffer, amount);
    }

    public interface StreamListener {
        void onStreamReady(FileOutputStream outputStream);
    }
}
