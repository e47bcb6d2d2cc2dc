/*
 * Stateless Kotlin one-argument function that casts its argument to Boolean and returns what
 * UserInfoFragment.applyBooleanFunction gives for it.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import kotlin.jvm.functions.Function1;

public final class BooleanFunction implements Function1 {
    public static final BooleanFunction INSTANCE = new BooleanFunction();

    private BooleanFunction() {
    }

    @Override
    public final Object invoke(Object obj) {
        return UserInfoFragment.applyBooleanFunction((Boolean) obj);
    }
}
