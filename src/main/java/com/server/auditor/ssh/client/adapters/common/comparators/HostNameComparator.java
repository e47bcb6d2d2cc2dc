package com.server.auditor.ssh.client.adapters.common.comparators;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

/**
 * Orders hosts by the name the list shows (alias, else address), ignoring case.
 */
public class HostNameComparator implements Comparator<Host> {

    @Override
    public int compare(Host first, Host second) {
        String firstName = first.getHeaderText() != null ? first.getHeaderText() : "";
        String secondName = second.getHeaderText() != null ? second.getHeaderText() : "";
        return firstName.compareToIgnoreCase(secondName);
    }
}
