/*
 * Callback interface with a single no-argument completion notification.
 */
package com.valmenex.terminal.transport.ssh.callbacks;

public interface FinishedCallback {
    public void onFinished();
}
