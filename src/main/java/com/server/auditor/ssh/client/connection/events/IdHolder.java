/*
 * Wraps one immutable long id so it travels as an object.
 */
package com.server.auditor.ssh.client.connection.events;

public class IdHolder {
    public final long id;

    public IdHolder(long id) {
        this.id = id;
    }
}
