/*
 * Contract for items with a server id, a settable database id, and a status.
 */
package com.server.auditor.ssh.client.f;

public interface HostItem {


    public long getIdOnServer();

    public long getIdInDatabase();

    public void setIdInDatabase(long id);

    public void setStatus(int status);
}
