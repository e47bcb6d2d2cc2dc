package com.valmenex.terminal.transport.mosh;

import logging.core.Logger;

/**
 * Java Wrapper for MoshClient Transport
 * <p>
 * To use mosh transport need to add message listener to recieve messages from mosh client
 * This class encapsulate java-native calls to the mosh library
 */
public final class MoshClient {

    private IMoshListener mMoshListener;
    /* Pointer to the native client object */
    private long mClient = 0;

    /**
     * The listener is stored before init runs, so onDisconnect, onReceived and onStop already have
     * a target. A null listener makes those callbacks throw.
     */
    public MoshClient(String moshHost, int moshPort, String key, int columns, int rows, IMoshListener moshListener) {
        mMoshListener = moshListener;
        init(moshHost, moshPort, key, columns, rows);
    }

    static {
        // The native library is loaded once, when the class is first initialized, so it is present
        // before any constructor calls init.
        System.loadLibrary("mosh");
    }

    private native void init(String host, int port, String key, int columns, int rows);

    /**
     * Resize mosh parent when terminal environment is resized
     */
    public native void resize(int columns, int rows);

    /**
     * suspend is logged as seconds; both values reach the listener unchanged.
     */
    protected void onDisconnect(int suspend, boolean start) {
        Logger.log("OnDisconnect seconds " + suspend + ", start " + start);
        mMoshListener.onDisconnect(suspend, start);
    }

    protected void onReceived(byte[] bytes) {
        mMoshListener.onReceived(bytes);
    }

    protected void onStop(boolean broken) {
        mMoshListener.onStop(broken);
    }

    /**
     * Send to mosh parent data from terminal
     */
    public native void send(byte[] buffer);

    /**
     * Start mosh client.
     */
    public native void start();

    public native void stop();

    public native void dispose();
}
