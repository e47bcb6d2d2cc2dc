package com.server.auditor.ssh.client.iaas.base;

import java.util.List;

/**
 * A server found in a cloud account that can be imported as a host.
 */
public interface CloudHost {

    /**
     * Display name; empty when the server has none.
     */
    String getTitle();

    /**
     * Name of the group the imported host goes into.
     */
    String getGroupName();

    /**
     * Address to connect to.
     */
    String getHost();

    /**
     * Labels that become tags of the imported host.
     */
    List<String> getTags();
}
