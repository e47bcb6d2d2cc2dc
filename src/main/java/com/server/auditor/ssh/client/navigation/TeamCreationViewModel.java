/*
 * Holds the selected team as a String; it starts as an empty string and is replaced by whatever
 * the setter receives, null included.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.ViewModel;

public final class TeamCreationViewModel extends ViewModel {

    private String selectedTeam;

    public TeamCreationViewModel() {
        super();
        selectedTeam = "";
    }

    public final void setSelectedTeam(String selectedTeam) {
        this.selectedTeam = selectedTeam;
    }

    public final String getSelectedTeam() {
        return this.selectedTeam;
    }
}
