/*
 * Adds terminal state to the base transport: a session type defaulting to VT100, a charset, a
 * stored pixel size and one channel listener. Subclasses raise lifecycle, data, metadata, pause
 * and resume events through the notify methods, which pass each one to that listener when one is
 * set. Changes to session type and size go through abstract hooks first, so a subclass can act on
 * the new value and, for resize, decide whether it is stored at all.
 */
package com.valmenex.terminal.transport.base;

import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.transport.stub.listeners.channel.ChannelListener;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.transport.stub.types.TransportType;

import java.util.List;

public abstract class TerminalTransport extends Transport {

    private final TransportType mTransportType;
    private TerminalType mTerminalSessionType = TerminalType.VT100;
    private String mCharset;
    /**
     * Holds the pixel width passed to resize, not a column count; it stays 0 until a resize is
     * accepted.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Only one listener is kept; setting another replaces it, and while it is null every notify
     * call is dropped.
     */
    private ChannelListener mOnTransportStateChangedListener;

    protected TerminalTransport(TransportType transportType) {
        super(SessionType.Terminal);
        mTransportType = transportType;
    }

    public String getCharset() {
        return mCharset;
    }

    public final int getHeight() {
        return mHeight;
    }

    public abstract List<String> getHistoryCommands();

    public abstract OsType getOSType();

    public final TerminalType getTerminalSessionType() {
        return mTerminalSessionType;
    }

    public final TransportType getTransportType() {
        return mTransportType;
    }

    public final int getWidth() {
        return mWidth;
    }

    /**
     * Overrides the base notifier without calling it, so only the channel listener hears
     * connection, disconnection and failure, not the base state listener.
     */
    @Override
    protected void notifyOnConnected() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onConnected();
        }
    }

    /**
     * Only the first len chars of buffer are new data; LocalShellTransport reuses the same array
     * for every read, so a listener that keeps the data must copy it.
     */
    protected void notifyOnData(char[] buffer, int len) {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onData(buffer, len);
        }
    }

    @Override
    protected void notifyOnDisconnected() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onDisconnected();
        }
    }

    @Override
    protected void notifyOnFail(Exception e) {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onFail(e);
        }
    }

    protected void notifyOnMetadata() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onMetadataUpdate();
        }
    }

    protected void notifyOnPause() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onPause();
        }
    }

    protected void notifyOnResume() {
        if (mOnTransportStateChangedListener != null) {
            mOnTransportStateChangedListener.onResume();
        }
    }

    protected abstract void onTerminalSessionTypeUpdate(TerminalType terminalType);

    /**
     * columns and rows go only to resizeImpl, and width and height are recorded only when it
     * returns true; for resize(80, 24, 1000, 1400) with an accepting hook, getWidth becomes 1000
     * and getHeight 1400.
     */
    public final void resize(final int columns, final int rows, final int width, final int height) {
        if (resizeImpl(columns, rows, width, height)) {
            mWidth = width;
            mHeight = height;
        }
    }

    protected abstract boolean resizeImpl(int width, int heigth, int pxw, int pxh);

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public final void setOnTransportStateChangedListener(ChannelListener l) {
        mOnTransportStateChangedListener = l;
    }

    /**
     * The hook runs before the field changes, so inside it getTerminalSessionType still returns
     * the old type, and if it throws the old type is kept.
     */
    public final void setTerminalSessionType(TerminalType type) {
        onTerminalSessionTypeUpdate(type);
        mTerminalSessionType = type;
    }

    public abstract void write(byte[] data);
}
