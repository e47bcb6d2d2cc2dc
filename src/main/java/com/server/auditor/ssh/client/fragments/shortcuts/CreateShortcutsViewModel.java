package com.server.auditor.ssh.client.fragments.shortcuts;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

/**
 * Shared between the shortcut creation dialog and the list: set to true when a key group was
 * saved.
 */
public class CreateShortcutsViewModel extends ViewModel {

    private final MutableLiveData<Boolean> shortcutsCreate = new MutableLiveData<>();

    public MutableLiveData<Boolean> getShortcutsCreate() {
        return shortcutsCreate;
    }
}
