/*
 * SSH-specific TransportLogger subtype that adds no members of its own.
 */
package com.valmenex.terminal.transport.ssh.hosts.logger;

import com.valmenex.terminal.transport.base.TransportLogger;

public class SshLogger extends TransportLogger {
}
