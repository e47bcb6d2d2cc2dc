// Stands in for the native mosh library behind MoshClient: no mosh client runs here, so start() reports a broken stop.
package com.valmenex.host;

import android.os.Handler;
import android.os.Looper;

import com.valmenex.terminal.transport.mosh.MoshClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MoshClient.class)
public class ShadowMoshClient {

    @RealObject
    private MoshClient realClient;

    private volatile boolean disposed;

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("mosh")
    }

    @Implementation
    protected void init(String host, int port, String key, int columns, int rows) {
    }

    @Implementation
    protected void start() {
        // posted, so the transport finishes connect() before it hears of the stop
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!disposed) {
                ReflectionHelpers.callInstanceMethod(realClient, "onStop", ReflectionHelpers.ClassParameter.from(boolean.class, true));
            }
        });
    }

    @Implementation
    protected void resize(int columns, int rows) {
    }

    @Implementation
    protected void send(byte[] buffer) {
    }

    @Implementation
    protected void stop() {
    }

    @Implementation
    protected void dispose() {
        disposed = true;
    }
}
