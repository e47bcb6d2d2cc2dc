/*
 * Callback that reports a new checked state along with the item's position.
 */
package com.server.auditor.ssh.client.fragments.hosts;

public interface OnCheckListener {
    public void onCheck(boolean checked, long position);
}
