/*
 * Runs one command over an SSH client and turns the client's events into listener calls for the
 * owning session. The constructor queues that single command, and when the client reports its
 * result the transport requests metadata and raises onMetaData once that request completes.
 * Connection, disconnection and failure reported by the client are forwarded in the same way, and
 * each notify method does nothing until a listener has been set.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.transport.base.Transport;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.listeners.channel.MetaDataListener;
import com.valmenex.terminal.transport.ssh.listeners.ConnectionListener;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.util.ArrayList;
import java.util.List;

import logging.core.Logger;

public class ExecSessionTransport extends Transport {

    private LibTermiusSshClient mExecClient;

    private MetaDataListener mOnExecSessionTransportStateChanged;

    public ExecSessionTransport(SshOptions options, ExecCommand command) {
        super(SessionType.Exec);
        mExecClient = new LibTermiusSshClient(options);
        // Each command result starts a metadata request instead of notifying the session directly.
        mExecClient.setOnExecCommandResultListener((stdout -> {
            obtainMetaData();
            return true;
        }));
        // The queue given to the client holds exactly this one command.
        List<ExecCommand> commands = new ArrayList<>();
        commands.add(command);
        mExecClient.setExecCommandsQueue(commands);
        // mOnClientStateChanged is set by its field initializer before this constructor body runs,
        // so a non-null listener is passed here.
        mExecClient.setOnClientStateChangedListener(mOnClientStateChanged);
    }

    public List<String> getHistoryCommands() {
        return mExecClient.getHistoryCommands();
    }

    @Override
    public void connect() throws Exception {
        mExecClient.connect();
    }

    private void obtainMetaData() {
        Logger.log("obtainMetaData() called");
        // onMetaData is raised only from the client's completion callback, after the metadata
        // request finishes, not when the command result arrives.
        mExecClient.requestMetaData(() -> {
            notifyOnMetaData();
        });
    }

    @Override
    public boolean isConnected() {
        return mExecClient.isConnected();
    }

    @Override
    public void disconnect() throws Exception {
        mExecClient.close();
    }

    @Override
    public TransportLogger getLogger() {
        return mExecClient.getLogger();
    }

    private ConnectionListener mOnClientStateChanged = new ConnectionListener() {
        @Override
        public void onConnected() {
            notifyOnConnected();
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnected();
        }

        @Override
        public void onFailed(Exception e) {
            notifyOnFail(e);
        }
    };


    protected void notifyOnFail(Exception e) {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onFail(e);
        }
    }

    protected void notifyOnConnected() {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onConnected();
        }
    }

    protected void notifyOnDisconnected() {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onDisconnected();
        }
    }

    protected void notifyOnMetaData() {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onMetaData();
        }
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnExecSessionTransportStateChangedListerner(MetaDataListener listener) {
        mOnExecSessionTransportStateChanged = listener;
    }

    public OsType getOSType() {
        return mExecClient.getOSType();
    }

}
