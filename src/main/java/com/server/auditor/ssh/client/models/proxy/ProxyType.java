package com.server.auditor.ssh.client.models.proxy;

/**
 * Proxy protocols: HTTP CONNECT, SOCKS4 and SOCKS5 ("socks").
 */
public enum ProxyType {
    http, socks4, socks
}
