package com.valmenex.terminal;

/**
 * Receives the emulator's size changes and the bytes it sends back to the host (replies to
 * device status and attribute requests).
 */
public interface TerminalListener {

    void onSizeChanged(int col, int row);

    void onWrite(byte[] data);
}
