// Stands in for Fresco's SoLoader on the host: the device's native-library folders it scans do not exist here, so init sets nothing up.
package com.valmenex.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
    }
}
