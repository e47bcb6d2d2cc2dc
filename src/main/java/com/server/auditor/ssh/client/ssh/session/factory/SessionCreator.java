/*
 * Produces a transport of the bound Transport type each time create is called.
 */
package com.server.auditor.ssh.client.ssh.session.factory;

import com.valmenex.terminal.transport.base.Transport;

public interface SessionCreator<T extends Transport> {

    T create();
}
