// Stands in for the native library's pending host-key decision behind KnownhostsRequest.
package com.valmenex.host;

import com.valmenex.termius.libtermius.KnownhostsRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CompletableFuture;

@Implements(KnownhostsRequest.class)
public class ShadowKnownhostsRequest {

    /** true once resolved, false once cancelled; the key exchange waits on it. */
    final CompletableFuture<Boolean> decision = new CompletableFuture<>();

    @Implementation
    protected void resolve() {
        decision.complete(true);
    }

    @Implementation
    protected void cancel() {
        decision.complete(false);
    }
}
