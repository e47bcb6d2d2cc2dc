/*
 * Shared lifecycle for a session bound to one transport of the matching session type. connect runs
 * transport.connect on a separate thread and then calls the subclass's success or failure hook.
 * The notify methods post state changes to a Handler created in connect, so listeners run on the
 * thread that called connect, and connect must precede any notify call. disconnect runs at most
 * once and records the end time after the subclass hook.
 */
package com.valmenex.terminal.session.base;

import android.os.Handler;

import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.session.core.listener.state.SessionStateListener;
import com.valmenex.terminal.util.logging.Logger;
import com.valmenex.terminal.transport.base.Transport;
import com.valmenex.terminal.transport.base.TransportLogger;

import java.util.Calendar;
import java.util.Date;

public abstract class BaseSession<T extends Transport> {

    /**
     * The start time is set before the transport connects; any exception is logged and routed to
     * onConnectProcessingFailed.
     */
    private final class ConnectRunnable implements Runnable {

        @Override
        public void run() {
            try {
                mStartTime = getCurrentDateTime();

                mTransport.connect(mSessionDataCounterCallback);
                onConnectProcessingSuccessful();

            } catch (Exception e) {
                Logger.getInstance().getSink().log(e);
                e.printStackTrace();
                onConnectProcessingFailed(e);
            }
        }
    }

    /**
     * Once true, disconnect does nothing; setDisconnectStarted can set it without disconnecting.
     */
    private boolean mDisconnectStarted = false;

    private Date getCurrentDateTime() {
        Calendar ss = Calendar.getInstance();
        return ss.getTime();
    }

    protected T mTransport;
    /**
     * Passed to transport.connect on the connect thread.
     */
    protected SessionDataCallback mSessionDataCounterCallback;
    private SessionStateListener mOnSessionStateChanged;

    private SessionType mType;
    private Date mStartTime;
    private Date mEndTime;

    protected abstract void onConnectProcessingFailed(Exception exception);

    protected abstract void onConnectProcessingSuccessful();

    protected abstract void onDisconnectProcessingSuccessful();

    private Handler mConnectHandler;
    private Thread mConnectThread;
    private Runnable mConnector;

    protected BaseSession(SessionType type, T transport) {
        if (transport == null) {
            throw new IllegalArgumentException("Transport may not be null!");
        } else if (transport.getSessionType() != type) {
            throw new IllegalArgumentException("Type of transport is incompatible!");
        }

        mType = type;
        mTransport = transport;
        mConnector = new ConnectRunnable();
        // Created once per session; a Thread can start only once, so a second connect that reaches
        // start throws IllegalThreadStateException.
        mConnectThread = new Thread(mConnector);
    }

    public final boolean connect() {
        // new Handler() binds to the calling thread, which must have a Looper; all notify methods
        // post here.
        mConnectHandler = new Handler();
        // Returns false without starting the thread if the transport is already connected.
        if (!mTransport.isConnected()) {
            mConnectThread.start();
            return true;
        }
        return false;
    }

    public final void disconnect() throws Exception {
        if (mTransport != null && !mDisconnectStarted) {
            mDisconnectStarted = true;
            mTransport.disconnect();
            // The end time is set only after the subclass hook returns, which in a terminal
            // session includes joining its worker threads.
            onDisconnectProcessingSuccessful();
            mEndTime = getCurrentDateTime();
        }
    }

    public final Date getSessionEndTime() {
        return mEndTime;
    }

    public TransportLogger getSessionLogger() {
        return mTransport.getLogger();
    }

    public final Date getSessionStartTime() {
        return mStartTime;
    }

    public SessionType getType() {
        return mType;
    }

    public final boolean isConnected() {
        return mTransport.isConnected();
    }

    protected void notifyFailed(final Exception exception) {
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, so one set after the post still
                // receives it.
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onFailed(exception);
                }
            }
        });
    }

    protected void notifyOnConnect() {
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onConnect();
                }
            }
        });
    }

    protected void notifyOnDisconnect() {
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onDisconnect();
                }
            }
        });
    }

    protected void notifyOnMetadataUpdate() {
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onMetadataUpdate();
                }
            }
        });
    }

    protected void notifyOnPause() {
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onPause();
                }
            }
        });
    }

    protected void notifyOnResume() {
        mConnectHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSessionStateChanged != null) {
                    mOnSessionStateChanged.onResume();
                }
            }
        });
    }

    public final void setDisconnectStarted() {
        this.mDisconnectStarted = true;
    }

    public final void setOnSessionStateChangedListener(SessionStateListener listener) {
        this.mOnSessionStateChanged = listener;
    }

    public void setSessionDataCounterCallback(SessionDataCallback callback) {
        this.mSessionDataCounterCallback = callback;
    }
}
