/*
 * Holds the two view modes, list and grid, as a nested enum.
 */
package com.server.auditor.ssh.client.f;

public interface ViewModeHolder {

    enum ViewMode { LIST_MODE, GRID_MODE }

}
