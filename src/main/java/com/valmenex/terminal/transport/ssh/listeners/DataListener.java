package com.valmenex.terminal.transport.ssh.listeners;

/**
 * Only the first length entries of data hold received characters.
 */
public interface DataListener {

    /**
     * This event is fired when the transport receives some data or command
     * output from an application running remotly.
     *
     * @param data   the buffer where the data can be found
     * @param length the amount of data sent
     */
    void onDataRead(char[] data, int length);

    void onDataReadFailed(Exception e);

    void onDataWriteFailed(Exception e);
}
