package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * Tag of a key view in the key popups: its position and its key name.
 */
public class KeyTag {
    public final int position;
    public final String key;

    public KeyTag(int position, String key) {
        this.position = position;
        this.key = key;
    }
}
