package com.valmenex.termius.libtermius;

/**
 * Hears of changes to an SshAgentStorage. eventType is a code defined by the native store.
 */
public interface SshAgentStorageObserver {

    void onStateChanged(int eventType);
}
