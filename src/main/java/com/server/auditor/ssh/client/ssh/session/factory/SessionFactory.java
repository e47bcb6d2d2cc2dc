/*
 * Template for building sessions. The constructor stores the connection id, the session saver and
 * a transport creator. The final create checks the id and passes all three to the subclass's
 * createImpl, which builds the session and saves it.
 */
package com.server.auditor.ssh.client.ssh.session.factory;

import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.terminal.transport.base.Transport;
import com.server.auditor.ssh.client.connection.sessions.SessionSaver;

public abstract class SessionFactory<T extends BaseSession, C extends Transport> {

    private long mId;
    private SessionSaver mSessionStorage;
    private SessionCreator<C> mCreator;

    protected SessionFactory(long id, SessionSaver sessionStorage, SessionCreator<C> creator) {
        mId = id;
        mSessionStorage = sessionStorage;
        mCreator = creator;
    }

    public final T create() {
        // Only negative ids are rejected, with IllegalArgumentException. Zero passes through to
        // createImpl.
        if(mId < 0) {
            throw new IllegalArgumentException("ID of connection can not be less or equals than 0");
        }

        return createImpl(mId, mSessionStorage, mCreator);
    }

    protected abstract T createImpl(long id, SessionSaver saver, SessionCreator<C> creator);

}
