/*
 * Like its sibling marker, empty; only the class itself carries meaning.
 */
package com.server.auditor.ssh.client.connection.events;

public class EventMarkerTwo {
}
