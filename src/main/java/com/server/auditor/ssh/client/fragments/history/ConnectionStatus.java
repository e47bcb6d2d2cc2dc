package com.server.auditor.ssh.client.fragments.history;

/**
 * State of one connection attempt as shown in the history. Stored by name, so constants must not
 * be renamed.
 */
public enum ConnectionStatus {
    connecting,
    success,
    failed,
    canceled
}
