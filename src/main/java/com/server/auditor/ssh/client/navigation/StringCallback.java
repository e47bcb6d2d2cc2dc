/*
 * Callback interface that delivers a single String value to its implementer.
 */
package com.server.auditor.ssh.client.navigation;

public interface StringCallback {
    void onValueReceived(String value);
}
