// Stands in for the native library's keyboard-interactive round behind KeyboardInteractiveRequest.
package com.valmenex.host;

import com.valmenex.termius.libtermius.KeyboardInteractiveRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@Implements(KeyboardInteractiveRequest.class)
public class ShadowKeyboardInteractiveRequest {

    @RealObject
    private KeyboardInteractiveRequest realRequest;

    /** The answers, one per prompt, once all are given; null once cancelled. */
    final CompletableFuture<String[]> answers = new CompletableFuture<>();

    private final List<String> given = new ArrayList<>();

    @Implementation
    protected synchronized void resolve(String[] values) {
        if (values != null) {
            given.addAll(Arrays.asList(values));
        }
        int count = realRequest.getPrompts().length;
        if (given.size() >= count) {
            answers.complete(given.subList(0, count).toArray(new String[0]));
        }
    }

    @Implementation
    protected void cancel() {
        answers.complete(null);
    }
}
