/*
 * Session factory for exec sessions: createImpl asks the transport creator for a transport, wraps
 * it in an ExecSession, registers that session with the saver under the given id and returns it.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.connection.sessions.SessionSaver;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;
import com.server.auditor.ssh.client.ssh.session.factory.SessionFactory;

public class ExecSessionCreator extends SessionFactory<ExecSession, ExecSessionTransport> {

    public ExecSessionCreator(long id, SessionSaver saver, SessionCreator<ExecSessionTransport> transportCreator) {
        super(id, saver, transportCreator);
    }

    @Override
    protected ExecSession createImpl(long id, SessionSaver saver, SessionCreator<ExecSessionTransport> transportCreator) {
        // The exec transport creator builds a new transport on every create call, so each session
        // gets its own.
        ExecSessionTransport transport = transportCreator.create();
        ExecSession execSession = new ExecSession(transport);
        saver.saveExecSession(id, execSession);
        return execSession;
    }

}
