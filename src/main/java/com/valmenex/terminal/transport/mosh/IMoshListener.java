package com.valmenex.terminal.transport.mosh;

/**
 * Callbacks of the mosh client.
 */
public interface IMoshListener {

    /**
     * The network link was lost (start true) or came back (start false); suspend is the number of
     * seconds without contact.
     */
    void onDisconnect(int suspend, boolean start);

    void onReceived(byte[] data);

    void onStop(boolean broken);
}
