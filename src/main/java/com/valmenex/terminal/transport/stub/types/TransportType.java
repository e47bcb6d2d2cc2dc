package com.valmenex.terminal.transport.stub.types;

/**
 * How a terminal session reaches its shell.
 */
public enum TransportType {
    SSH, Telnet, MOSH, Local
}
