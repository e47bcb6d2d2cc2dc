/*
 * Callback pair reporting that an item's action was taken or dismissed.
 */
package com.server.auditor.ssh.client.f;

public interface ItemActionListener {

    public void onAction();

    public void onDismiss();
}
