package com.server.auditor.ssh.client.fragments.userprofile;

import d.e.a.b_2;

public final class BooleanFunction implements b_2 {
    public static final BooleanFunction INSTANCE = new BooleanFunction();

    private BooleanFunction() {
    }

    @Override
    public final Object invoke(Object obj) {
        // Returns whatever the fragment's function yields for this value. Non-Boolean input throws
        // ClassCastException.
        return UserInfoFragment.applyBooleanFunction((Boolean) obj);
    }
}
