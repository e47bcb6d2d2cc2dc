/*
 * Adapts the crypto KeyStoredCallback to TrialLoginActivity: when the callback reports that a key
 * was stored, the activity's saveCredential runs.
 */
package com.server.auditor.ssh.client.onboarding;

import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;

public final class TrialLoginKeyStoredListener implements KeyStoredCallback {

    private final TrialLoginActivity activity;

    public TrialLoginKeyStoredListener(TrialLoginActivity activity) {
        this.activity = activity;
    }

    @Override public final void onKeyStored() {
        activity.saveCredential();
    }
}
