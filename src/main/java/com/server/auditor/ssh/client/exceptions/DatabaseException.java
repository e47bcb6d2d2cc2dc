package com.server.auditor.ssh.client.exceptions;

/**
 * A local database write failed.
 */
public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }
}
