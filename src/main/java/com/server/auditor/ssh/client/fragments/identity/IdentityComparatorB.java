/*
 * Orders Identity objects by delegating to a second static comparison in FabMenuButtons; because
 * it holds no state, one shared INSTANCE serves every caller.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.models.Identity;

import java.util.Comparator;

public final /* synthetic */ class IdentityComparatorB implements Comparator {
    public static final /* synthetic */ IdentityComparatorB INSTANCE = new IdentityComparatorB();

    private /* synthetic */ IdentityComparatorB() {
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // Both arguments are cast to Identity, so comparing any other type throws
        // ClassCastException here.
        return FabMenuButtons._lambda$79IsuhzhB47uPYJ_zjFWcdDdEis((Identity) first, (Identity) second);
    }
}
