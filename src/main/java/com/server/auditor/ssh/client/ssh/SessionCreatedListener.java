/*
 * Callback that extends SessionCreationCallback with a notification carrying the created session's
 * int id.
 */
package com.server.auditor.ssh.client.ssh;

public interface SessionCreatedListener extends SessionCreationCallback {

    void onSessionCreated(int id);

}
