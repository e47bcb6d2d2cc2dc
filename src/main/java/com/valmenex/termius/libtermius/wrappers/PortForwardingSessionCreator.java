/*
 * Factory for port forwarding sessions. createImpl obtains a transport from the supplied
 * SessionCreator, wraps it in a PortForwardingSession and saves it in the SessionSaver under the
 * given id before returning it. The constructor only forwards its identity, storage and creator to
 * SessionFactory.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.connection.sessions.SessionSaver;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;
import com.server.auditor.ssh.client.ssh.session.factory.SessionFactory;

public final class PortForwardingSessionCreator extends SessionFactory<PortForwardingSession, PortForwardingSessionTransport> {
    @Override
    protected PortForwardingSession createImpl(long id, SessionSaver storage, SessionCreator<PortForwardingSessionTransport> creator) {
        PortForwardingSessionTransport transport = (PortForwardingSessionTransport) creator.create();
        PortForwardingSession session = new PortForwardingSession(transport);
        storage.savePFSession(id, session);
        return session;
    }

    public PortForwardingSessionCreator(long identity, SessionSaver sessionsStorage, SessionCreator<PortForwardingSessionTransport> sessionCreator) {
        super(identity, sessionsStorage, sessionCreator);
    }
}
