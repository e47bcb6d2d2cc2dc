/*
 * Contract for storing an open session of one of four kinds under the id of its host: terminal,
 * exec, port forwarding or SFTP file system. Only the terminal save takes a keep-alive flag.
 */
package com.server.auditor.ssh.client.connection.sessions;

import com.valmenex.termius.libtermius.wrappers.ExecSession;
import com.valmenex.termius.libtermius.wrappers.PortForwardingSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.terminal.session.TerminalSession;

public interface SessionSaver {
    void saveTerminalSession(long hostId, TerminalSession terminalSession, boolean isKeepAliveRequired);

    void saveExecSession(long hostId, ExecSession execSession);

    void savePFSession(long hostId, PortForwardingSession pfSession);

    void saveLibTermiusSftpSession(long hostId, FileSystemSession sftpSession);
}
