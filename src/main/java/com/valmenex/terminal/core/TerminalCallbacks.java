package com.valmenex.terminal.core;

/**
 * Callbacks the terminal screen offers to the terminal engine.
 */
public interface TerminalCallbacks {

    /**
     * Asks the host screen whether terminal work may go on; the meaning of the number is the
     * screen's.
     */
    interface WorkPermitListener {
        int getWorkPermit();
    }
}
