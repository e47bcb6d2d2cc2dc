/*
 * Creates terminal sessions. The transport comes from the injected creator and is tagged with the
 * session type. It is wrapped in a TerminalSession sized by columns, rows, width and height,
 * configured with the optional title, scrollback and colour scheme, and saved through the session
 * saver under the connection id. The setters must be called before create, because createImpl
 * reads these fields when it runs.
 */
package com.server.auditor.ssh.client.ssh.session.terminal;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.server.auditor.ssh.client.connection.sessions.SessionSaver;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;
import com.server.auditor.ssh.client.ssh.session.factory.SessionFactory;

public final class TerminalSessionFactory extends SessionFactory<TerminalSession, TerminalTransport> {

    private final int columns;
    private final int rows;
    private final ColorScheme keyMapping;
    private int width;
    private int height;

    /**
     * Zero by default, and only values above zero are applied to the session.
     */
    private int scrollbackSize;
    private TerminalType sessionType;
    private String title;
    private boolean persistent;

    public TerminalSessionFactory(long id,
                                  SessionSaver sessionStorage, int columns,
                                  int rows,
                                  int width, int height,
                                  ColorScheme keyMapping,
                                  SessionCreator<TerminalTransport> creator) {
        super(id, sessionStorage, creator);
        this.columns = columns;
        this.rows = rows;
        this.height = height;
        this.width = width;
        this.keyMapping = keyMapping;
    }

    @Override
    protected TerminalSession createImpl(long id, SessionSaver sessionStorage,
                                         SessionCreator<TerminalTransport> creator) {
        // The transport is typed before the session is constructed around it.
        final TerminalTransport transport = creator.create();
        transport.setTerminalSessionType(sessionType);
        TerminalSession terminalSession = new TerminalSession(columns, rows, width, height, transport);

        if (title != null) {
            terminalSession.setEncoding(title);
        }
        // A scrollback of 0 or less leaves the session's own scrollback setting unchanged.
        if (scrollbackSize > 0) {
            terminalSession.setScrollback(scrollbackSize);
        }
        terminalSession.getEmulator().setColorScheme(keyMapping);

        // Saves the session under the factory's id before returning it. persistent is false unless
        // setPersistent(true) was called earlier.
        sessionStorage.saveTerminalSession(id, terminalSession, persistent);

        return terminalSession;
    }

    public void setScrollbackSize(int scrollbackSize) {
        this.scrollbackSize = scrollbackSize;
    }

    public void setSessionType(TerminalType sessionType) {
        this.sessionType = sessionType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

}
