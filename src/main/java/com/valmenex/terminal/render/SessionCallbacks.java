package com.valmenex.terminal.render;

/**
 * Notifications from the emulator and the session to the view that shows them.
 */
public interface SessionCallbacks {

    void notifyRefresh();

    void notifyMouseEvent(int col, int row);

    void notifyBack();

    default void onSizeChanged(int col, int row) {
    }
}
