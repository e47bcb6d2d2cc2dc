/*
 * Orders SshKeyInfo objects by delegating to a second static comparison in FabMenuButtons; because
 * it holds no state, one shared INSTANCE serves every caller.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.keymanager.SshKeyInfo;

import java.util.Comparator;

public final /* synthetic */ class KeyItemComparatorB implements Comparator {
    public static final /* synthetic */ KeyItemComparatorB INSTANCE = new KeyItemComparatorB();

    private /* synthetic */ KeyItemComparatorB() {
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // Both arguments are cast to SshKeyInfo, so comparing any other type throws
        // ClassCastException here.
        return FabMenuButtons._lambda$h1amJNIKaKxeGSs1ayr5KpFNvmM((SshKeyInfo) first, (SshKeyInfo) second);
    }
}
