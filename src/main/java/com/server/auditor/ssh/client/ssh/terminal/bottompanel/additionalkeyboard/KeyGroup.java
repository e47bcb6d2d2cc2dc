package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * One stored row of four extra keys: its local id, its position in the list and its sort order.
 */
public class KeyGroup {
    private final long id;
    private final int index;
    private final String[] keys;
    private double sortOrder;

    public KeyGroup(long id, int index, String[] keys, double sortOrder) {
        this.id = id;
        this.index = index;
        this.keys = keys;
        this.sortOrder = sortOrder;
    }

    public long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String[] getKeys() {
        return keys;
    }

    public double getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(double sortOrder) {
        this.sortOrder = sortOrder;
    }
}
