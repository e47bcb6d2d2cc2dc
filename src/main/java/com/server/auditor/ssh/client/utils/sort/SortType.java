package com.server.auditor.ssh.client.utils.sort;

/**
 * List order; stored in preferences by {@link #name()}.
 */
public enum SortType {
    ByName,
    ByDate
}
