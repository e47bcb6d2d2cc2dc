package com.server.auditor.ssh.client.synchronization.api.adapters;

/**
 * Posted when the sync server answered 401 and no sync listener took the result, so the screen
 * in front can ask for the master password again.
 */
public class UnauthorizedApiResponseEvent {
}
