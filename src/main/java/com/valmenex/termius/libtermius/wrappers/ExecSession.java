/*
 * Wraps an exec transport as a session: the transport's connect, disconnect, failure and metadata
 * events arrive through one listener and are relayed into the base session's notify methods.
 * History commands and OS type are read straight from the transport, and a connect-processing
 * failure is sent down the same path as a transport failure.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.listeners.channel.MetaDataListener;

import java.util.List;

public class ExecSession extends BaseSession<ExecSessionTransport> {

    /**
     * Field initializers run after the super constructor and before the constructor body, so this
     * listener already exists when the constructor hands it to the transport.
     */
    private MetaDataListener mOnExecSessionTransportStateChanged = new MetaDataListener() {
        @Override
        public void onConnected() {
            notifyOnConnect();
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnect();
        }

        @Override
        public void onFail(Exception e) {
            notifyFailed(e);
        }

        @Override
        public void onMetaData() {
            notifyOnMetadataUpdate();
        }
    };

    public ExecSession(ExecSessionTransport transport) {
        super(SessionType.Exec, transport);
        mTransport = transport;
        mTransport.setOnExecSessionTransportStateChangedListerner(mOnExecSessionTransportStateChanged);
    }

    public List<String> getHistoryCommands() {
        return mTransport.getHistoryCommands();
    }

    protected void onConnectProcessingSuccessful() {

    }

    /**
     * Routed through the listener's onFail so a processing failure ends in notifyFailed exactly
     * like a failure reported by the transport.
     */
    protected void onConnectProcessingFailed(Exception e) {
        mOnExecSessionTransportStateChanged.onFail(e);
    }

    protected void onDisconnectProcessingSuccessful() {

    }

    public OsType getOSType() {
        return mTransport.getOSType();
    }

}
