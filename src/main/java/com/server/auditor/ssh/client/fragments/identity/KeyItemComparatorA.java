/*
 * Orders SshKeyInfo objects by delegating to a static comparison in FabMenuButtons; because it
 * holds no state, one shared INSTANCE serves every caller.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.keymanager.SshKeyInfo;

import java.util.Comparator;

public final /* synthetic */ class KeyItemComparatorA implements Comparator {
    public static final /* synthetic */ KeyItemComparatorA INSTANCE = new KeyItemComparatorA();

    private /* synthetic */ KeyItemComparatorA() {
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // Both arguments are cast to SshKeyInfo, so comparing any other type throws
        // ClassCastException here.
        return FabMenuButtons._lambda$2DxnNpYAyxKw8xCR0SmXayglUKE((SshKeyInfo) first, (SshKeyInfo) second);
    }
}
