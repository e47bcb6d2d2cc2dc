// Stands in for the native agent's sign request behind SshAgentPromptRequest.
package com.valmenex.host;

import com.valmenex.termius.libtermius.SshAgentPromptRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CompletableFuture;

@Implements(SshAgentPromptRequest.class)
public class ShadowSshAgentPromptRequest {

    /** true once accepted, false once rejected; the agent waits on it. */
    final CompletableFuture<Boolean> decision = new CompletableFuture<>();

    @Implementation
    protected void accept() {
        decision.complete(true);
    }

    @Implementation
    protected void reject() {
        decision.complete(false);
    }
}
