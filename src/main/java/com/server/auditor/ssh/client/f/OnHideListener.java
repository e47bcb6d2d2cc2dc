/*
 * Single callback invoked when something is hidden.
 */
package com.server.auditor.ssh.client.f;

public interface OnHideListener {

    public void onHide();
}
