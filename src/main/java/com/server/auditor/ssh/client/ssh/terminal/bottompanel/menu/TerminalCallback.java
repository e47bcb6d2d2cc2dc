package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu;

/**
 * Actions of the selection menu over the terminal. The int is the length of the selected text.
 */
public interface TerminalCallback {

    void copyToClipboard(int length, CharSequence text);

    void pasteFromClipboard();

    void searchGoogle(int length, String text);

    void searchServerFault(int length, String text);
}
