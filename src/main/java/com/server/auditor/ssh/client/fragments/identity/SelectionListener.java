package com.server.auditor.ssh.client.fragments.identity;

/**
 * Receives the keychain screen's requests about identities.
 */
public interface SelectionListener {

    /**
     * Local ids of the identities to delete; -1 entries stand for keys and are skipped.
     */
    void onDeleteIdentities(long[] identityIds);

    void onEditIdentity(long identityId);
}
