package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.ssh.callbacks.ResultCallback;
import com.valmenex.terminal.transport.ssh.hosts.cli.CliType;
import com.valmenex.terminal.transport.ssh.listeners.ConnectionListener;
import com.valmenex.terminal.transport.ssh.listeners.DataListener;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.termius.libtermius.sftp.IGeneralCallback;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.Sftp;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.PortForwardingOptions;
import com.valmenex.termius.libtermius.wrappers.options.SftpOptions;
import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.OnSftpStateChanged;

import java.util.List;
import java.util.Map;

/**
 * What the session transports use of an SSH client: connection, shell, port forwarding, SFTP and
 * the exec command queue with the host details it collects. getLogger() is also where the
 * connection steps of the native client are written.
 */
public interface ISshClientWrapper {

    void connect();

    boolean isConnected();

    /**
     * Called once the client is connected and authenticated.
     */
    void onConnected();

    /**
     * Called once the connection has ended; frees the client.
     */
    void onDisconnected();

    TransportLogger getLogger();

    void setOnClientStateChangedListener(ConnectionListener listener);

    void setShellOptions(ShellOptions shellOptions);

    void setOnClientDataChanged(DataListener dataListener);

    void write(byte[] data);

    void resizeTerminal(int columns, int rows);

    void setEnvVariables(Map<String, String> envVariables);

    PortForwardingOptions getPortForwardingOptions();

    void setSftpOptions(SftpOptions sftpOptions);

    void setOnSftpStateChanged(OnSftpStateChanged onSftpStateChanged);

    void onSftpReady(int error, Sftp sftp);

    void listPath(String path, IListDirCallback listDirCallback);

    void makeSftpDirectory(String path, IGeneralCallback callback);

    void changeMode(String path, int mode, IGeneralCallback generalCallback);

    void removeFileOrDirectory(boolean isSelectedFileDir, String selectedPath, IGeneralCallback callback);

    void setExecCommandsQueue(List<ExecCommand> execCommandsQueue);

    void runExecCommands();

    void setOnExecCommandResultListener(ResultCallback onExecResultListener);

    CliType getCliType();

    void setCliType(CliType cliType);

    OsType getOSType();

    void setOSType(OsType osType);

    List<String> getHistoryCommands();

    void updateHistoryCommands(List<String> historyList);
}
