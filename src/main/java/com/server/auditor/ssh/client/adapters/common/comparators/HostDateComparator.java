package com.server.auditor.ssh.client.adapters.common.comparators;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.DateUtils2;

import java.util.Comparator;

/**
 * Orders hosts by their last change, newest first; hosts without a date go last.
 */
public class HostDateComparator implements Comparator<Host> {

    @Override
    public int compare(Host first, Host second) {
        return Long.compare(DateUtils2.toMillis(second.getInteractionDate()),
                DateUtils2.toMillis(first.getInteractionDate()));
    }
}
