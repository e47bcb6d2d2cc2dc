/*
 * Carries one Identity on the bus; IdentityEditorFragment posts it after each valid save attempt.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.models.Identity;

public final class IdentityEvent {

    /**
     * Final and public, so subscribers read it directly and it cannot be reassigned.
     */
    public final Identity identity;

    public IdentityEvent(Identity identity) {
        this.identity = identity;
    }
}
