/*
 * Wraps one immutable string, storing whatever it receives, null included.
 */
package com.server.auditor.ssh.client.connection.events;

public class TextHolder {
    public final String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
