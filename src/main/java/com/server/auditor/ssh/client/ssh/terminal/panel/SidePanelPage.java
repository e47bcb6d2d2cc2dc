/*
 * A side-panel page that is both a FragmentPage and ItemTyped.
 */
package com.server.auditor.ssh.client.ssh.terminal.panel;

import com.server.auditor.ssh.client.f.FragmentPage;
import com.server.auditor.ssh.client.f.ItemTyped;

public interface SidePanelPage extends FragmentPage, ItemTyped {
}
