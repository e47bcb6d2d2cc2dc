/*
 * Base view that turns its measured size and the character metrics in TerminalSettings into a grid
 * of columns and rows. It forwards resizes, attach state and settings to a TerminalSession, which
 * it looks up by id in SessionManager on every access. Subclasses implement prepareRender, which
 * runs before each session resize.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

public abstract class AbsTerminalView extends View {
    private boolean attached;
    private TerminalSettings terminalSettings;
    /**
     * A null id means there is no session. Because the lookup is repeated on every access, a
     * session removed from SessionManager makes hasTerminalSession false.
     */
    private Integer terminalSessionId = null;

    public AbsTerminalView(Context context) {
        super(context);
        init();
    }

    public AbsTerminalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsTerminalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
    }

    public boolean hasTerminalSession() {
        return terminalSessionId != null && SessionManager.getInstance().getTerminalSession(terminalSessionId) != null;
    }

    protected boolean resizeSession() {
        int rows = getRows();
        int columns = getColumns();
        // Returns false without resizing when either dimension is 0. For example, a width of 1000
        // px and a char width of 12 give 83 columns.
        if (rows == 0 || columns == 0) {
            return false;
        }
        boolean prepared = false;
        // prepareRender runs even when there is no session to resize.
        prepareRender();
        if (hasTerminalSession()) {
            prepared = getCurrentTerminalSession().resize(columns, rows,
                    getTerminalWidth(),
                    getTerminalHeight());
        }
        return prepared;
    }

    protected abstract void prepareRender();

    public int getColumns() {
        // Missing settings or a zero char width yield 1 column, which avoids dividing by zero.
        if (getTerminalSettings() == null) {
            return 1;
        }
        int size = getTerminalSettings().getCharWidth();
        if (size == 0) {
            return 1;
        }
        int width = getTerminalWidth();
        return width / size;
    }

    public TerminalSession getCurrentTerminalSession() {
        if (terminalSessionId != null) {
            return SessionManager.getInstance().getTerminalSession(terminalSessionId);
        }
        return null;
    }

    public int getRows() {
        if (getTerminalSettings() == null) {
            return 1;
        }
        int size = getTerminalSettings().getCharHeight();
        if (size == 0) {
            return 1;
        }
        int height = getTerminalHeight();
        int rows = height / size;
        // Height goes negative when the padding exceeds the measured height; it is clamped to 0 so
        // that resizeSession skips the resize.
        if (rows < 0) {
            rows = 0;
        }
        return rows;
    }

    public int getTerminalHeight() {
        // Content height excluding padding: a measured height of 800 with 16 px of padding at top
        // and bottom gives 768.
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    public Integer getTerminalSessionId() {
        return terminalSessionId;
    }

    public TerminalSettings getTerminalSettings() {
        return terminalSettings;
    }

    public int getTerminalWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    public void setAttachedView(boolean attached) {
        // The emulator is updated only when a session exists, but the local flag is stored in
        // every case.
        if (hasTerminalSession()) {
            getCurrentTerminalSession().getEmulator().setAttached(attached);
        }
        this.attached = attached;
    }

    public void setTerminalSessionId(Integer sessionId) {
        this.terminalSessionId = sessionId;
    }

    public void setTerminalSettings(TerminalSettings terminalSettings) {
        // Settings are stored before resizeSession so that the new char metrics are used for the
        // grid.
        this.terminalSettings = terminalSettings;
        TerminalSession terminalSession = getCurrentTerminalSession();
        if (terminalSession != null) {
            terminalSession.getEmulator().setTerminalSettings(terminalSettings);
        }
        resizeSession();
    }
}
