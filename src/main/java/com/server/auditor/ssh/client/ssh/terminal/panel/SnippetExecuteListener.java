/*
 * Callback receiving a snippet to run, as set on CommandsFragment.
 */
package com.server.auditor.ssh.client.ssh.terminal.panel;

import com.server.auditor.ssh.client.models.SnippetItem;

public interface SnippetExecuteListener {

    void onExecute(SnippetItem snippet);

}
