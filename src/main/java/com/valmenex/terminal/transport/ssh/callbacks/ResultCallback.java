/*
 * Callback that receives a string result and returns a boolean.
 */
package com.valmenex.terminal.transport.ssh.callbacks;

public interface ResultCallback {
    public boolean onResult(String result);
}
