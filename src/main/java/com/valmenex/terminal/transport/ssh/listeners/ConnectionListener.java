package com.valmenex.terminal.transport.ssh.listeners;

/**
 * onFailed covers errors while connecting. onDisconnected reports that an established connection
 * has fully shut down.
 */
public interface ConnectionListener {

    /**
     * This event is fired just after a connection has been successfully
     * established.
     */
    void onConnected();

    /**
     * This event is fired when an error occurs while trying to connect to a
     * remote device.
     *
     * @param cause the exception which caused the error
     */
    void onFailed(Exception cause);

    /**
     * This event is fired when the underlying connection has been fully
     * shutted down.
     */
    void onDisconnected();
}
