package com.valmenex.terminal.session.core.listener.state;

/**
 * Session state changes, delivered on the thread that called BaseSession.connect().
 */
public interface SessionStateListener {

    void onConnect();

    void onDisconnect();

    void onFailed(Exception e);

    default void onMetadataUpdate() {
    }

    default void onPause() {
    }

    default void onResume() {
    }
}
