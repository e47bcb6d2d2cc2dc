/*
 * Adapts a native mosh client to the terminal transport API. The constructor builds a MoshClient
 * at a fixed initial size and a listener that turns native callbacks into transport notifications:
 * pause and resume, decoded text data, and disconnection. connect starts the native client and
 * then announces the connection. write and disconnect both depend on the mIsConnected flag, so
 * bytes sent before connect or after disconnect are dropped.
 */
package com.valmenex.terminal.transport.mosh;

import android.os.Handler;
import android.os.Message;

import logging.core.Logger;
import com.valmenex.terminal.transport.base.ChunkDecoder;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.transport.stub.types.TransportType;

import java.nio.charset.Charset;
import java.util.List;

public class MoshClientSessionTransport extends TerminalTransport {
    private MoshClient mMoshClient;
    private volatile boolean mAnswerThreadRunning;
    private static final int BUFFER_SIZE = 32 * 1024;
    private String mCharset;
    private ChunkDecoder mDecoder;
    private boolean mIsConnected = false;
    private Handler mDisconnectHandler;

    public MoshClientSessionTransport(String moshHost, int moshPort, String key, String charset) {
        super(TransportType.MOSH);
        mCharset = charset;
        IMoshListener moshListener = new IMoshListener() {
            @Override
            public void onDisconnect(int suspend, boolean start) {
                // A disconnect event with start true pauses the session, and a later event with
                // start false resumes it.
                if (start) {
                    notifyOnPause();
                } else {
                    notifyOnResume();
                }
            }

            @Override
            public void onReceived(byte[] bytes) {
                // Decoding uses the charset name given at construction. If that name is
                // unsupported, the chunk is discarded. Bytes of a character split across chunks
                // wait for the next chunk.
                try {
                    if (mDecoder == null) {
                        mDecoder = new ChunkDecoder(Charset.forName(mCharset));
                    }
                } catch (IllegalArgumentException e) {
                    return;
                }
                String data = mDecoder.decode(bytes);
                notifyOnData(data.toCharArray(), data.length());
            }

            @Override
            public void onStop(boolean broken) {
                Logger.logf("onStop %s", broken);
                try {
                    // disconnect only calls stop while still marked connected. Any exception here
                    // is swallowed, so if disconnect throws, the disconnected notification and
                    // dispose are both skipped.
                    disconnect();
                    notifyOnDisconnected();
                    mMoshClient.dispose();
                } catch (Exception ignore) {
                }
            }
        };
        // The native client starts at 30 columns by 30 rows until resizeImpl sends the real grid
        // size.
        mMoshClient = new MoshClient(moshHost, moshPort, key, 30, 30, moshListener);
        makeAnswerThread();
    }

    private void makeAnswerThread() {
        // A Handler built with no arguments is bound to the looper of the thread that runs the
        // constructor; each message it handles calls disconnect and prints any failure.
        mDisconnectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void connect() throws Exception {
        // If start throws, the flags below stay unset and no connected or metadata notifications
        // are sent.
        if (mMoshClient != null) {
            mMoshClient.start();
        }
        mAnswerThreadRunning = true;
        mIsConnected = true;
        notifyOnConnected();
        notifyOnMetadata();
    }

    @Override
    public void disconnect() throws Exception {
        // The connected check keeps stop from being called twice, for example by an explicit
        // disconnect followed by the native onStop callback, and the flag is cleared either way.
        if (mMoshClient != null && isConnected()) {
            mMoshClient.stop();
        }
        mIsConnected = false;
    }

    @Override
    public List<String> getHistoryCommands() {
        return null;
    }

    @Override
    public TransportLogger getLogger() {
        // Each call returns a new TransportLogger instance.
        return new TransportLogger();
    }

    @Override
    public OsType getOSType() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType terminalType) {
    }

    @Override
    protected boolean resizeImpl(int columns, int rows, int width, int height) {
        // A failed native resize is reported to the logging sink and turned into a false result
        // instead of being thrown.
        try {
            mMoshClient.resize(columns, rows);
            return true;
        } catch (Exception e) {
            com.valmenex.terminal.util.logging.Logger.getInstance().getSink().report(e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void write(byte[] bytes) {
        if (mIsConnected) {
            mMoshClient.send(bytes);
        }
    }

    public static class OnPauseResumeMoshEvent {

    }
}
