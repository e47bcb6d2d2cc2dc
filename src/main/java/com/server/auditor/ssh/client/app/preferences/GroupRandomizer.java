/*
 * Returns bucket 0 or 1 with roughly even odds, using a new Random seeded from the current time on
 * every call.
 */
package com.server.auditor.ssh.client.app.preferences;

import java.util.Random;

public final class GroupRandomizer {

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    public final int randomBucket() {
        Random random = new Random(System.currentTimeMillis());
        // nextFloat is in [0, 1), so values below 0.5 give 0 and the rest give 1.
        return random.nextFloat() < 0.5f ? 0 : 1;
    }
}
