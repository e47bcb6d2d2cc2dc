package com.server.auditor.ssh.client.yubikey;

/**
 * Tap on a code of the YubiKey code list.
 */
public interface YubiKeyCodeClickListener {
    void onItemClick(YubiKeyCode code);
}
