package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.ViewModel;

import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItem;

/**
 * Keeps the suggestion the user tapped while a permission request for it is on screen, so it
 * can be opened once the request returns, even if the fragment was recreated meanwhile.
 */
public class PermissionsViewModel extends ViewModel {

    private SuggestionItem pendingItem;

    public void setPendingItem(SuggestionItem item) {
        this.pendingItem = item;
    }

    public SuggestionItem getPendingItem() {
        return pendingItem;
    }

    public void clearPendingItem() {
        this.pendingItem = null;
    }
}
