/*
 * Three values: the TCP and UDP transports, plus Pause, which names no transport.
 */
package com.server.auditor.ssh.client.knocking;

public enum TransportType {
    TCP,
    UDP,
    Pause
}
