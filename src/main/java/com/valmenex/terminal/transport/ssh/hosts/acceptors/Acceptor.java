package com.valmenex.terminal.transport.ssh.hosts.acceptors;

/**
 * The user's answer to a connection prompt.
 */
public interface Acceptor {

    void accept();

    void decline();
}
