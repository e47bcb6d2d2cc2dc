/*
 * Base of all transports: it fixes the session kind at construction, declares the connect,
 * disconnect, status and logger contract, and forwards connected, disconnected and failure events
 * to an optional state listener. connect(callback) stores the data callback and then calls the
 * subclass's connect().
 */
package com.valmenex.terminal.transport.base;

import com.valmenex.terminal.session.base.SessionDataCallback;
import com.valmenex.terminal.session.core.types.SessionType;

public abstract class Transport {

    private SessionType mSessionType;
    protected TransportStateListener mOnSessionTransportStateChanged;
    protected SessionDataCallback mSessionDataCounterCallback;

    protected Transport(SessionType sessionType) {
        mSessionType = sessionType;
    }

    public SessionType getSessionType() {
        return mSessionType;
    }

    /**
     * The callback is stored before connecting so it is in place once connect() runs; it stays set
     * even if connect() throws.
     */
    public void connect(SessionDataCallback callback) throws Exception {
        mSessionDataCounterCallback = callback;
        connect();
    }

    public abstract void connect() throws Exception;

    public abstract void disconnect() throws Exception;

    public abstract boolean isConnected();

    public abstract TransportLogger getLogger();

    protected void notifyOnConnected() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onConnected();
        }
    }

    protected void notifyOnDisconnected() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onDisconnected();
        }
    }

    protected void notifyOnFail(Exception e) {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onFail(e);
        }
    }

    public interface TransportStateListener {
        void onConnected();
        void onDisconnected();
        void onFail(Exception e);
    }
}
