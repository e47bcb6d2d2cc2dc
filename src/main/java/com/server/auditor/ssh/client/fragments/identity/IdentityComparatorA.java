/*
 * Orders Identity objects by delegating to a static comparison in FabMenuButtons; because it holds
 * no state, one shared INSTANCE serves every caller.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.models.Identity;

import java.util.Comparator;

public final /* synthetic */ class IdentityComparatorA implements Comparator {
    public static final /* synthetic */ IdentityComparatorA INSTANCE = new IdentityComparatorA();

    private /* synthetic */ IdentityComparatorA() {
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // Both arguments are cast to Identity, so comparing any other type throws
        // ClassCastException here.
        return FabMenuButtons._lambda$3ADeyw3_ygpsSllapIZ4UTam9Mc((Identity) first, (Identity) second);
    }
}
