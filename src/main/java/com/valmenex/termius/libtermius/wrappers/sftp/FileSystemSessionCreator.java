/*
 * Builds a file-system session for a host id. The factory creates a fresh transport, wraps it in a
 * session and tags the session with the id. It then registers the session with the SessionSaver
 * under that same id before returning it.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.server.auditor.ssh.client.connection.sessions.SessionSaver;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;
import com.server.auditor.ssh.client.ssh.session.factory.SessionFactory;

public class FileSystemSessionCreator extends SessionFactory<FileSystemSession, FileSystemSessionTransport> {

    public FileSystemSessionCreator(long id, SessionSaver sessionSaver, SessionCreator<FileSystemSessionTransport> creator) {
        super(id, sessionSaver, creator);
    }

    @Override
    protected FileSystemSession createImpl(long id, SessionSaver sessionSaver, SessionCreator<FileSystemSessionTransport> creator) {
        FileSystemSessionTransport transport = creator.create();
        FileSystemSession result = new FileSystemSession(transport);
        result.setHostId(id);
        sessionSaver.saveLibTermiusSftpSession(id, result);
        return result;
    }
}
