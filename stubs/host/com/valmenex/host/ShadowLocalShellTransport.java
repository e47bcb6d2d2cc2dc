// Stands in for what the device and the app's package give the local shell: the device's /system/bin/sh is this machine's /bin/sh, and the bash the app ships as <nativeLibraryDir>/libbash_bin.so is this machine's /bin/bash, as if the host had installed it there with the app.
package com.valmenex.host;

import com.valmenex.terminal.transport.local.LocalShellTransport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(LocalShellTransport.class)
public class ShadowLocalShellTransport {

    /** The file on this machine that the device path names; other paths are the same here. */
    static String onHost(String path) {
        if ("/system/bin/sh".equals(path)) {
            return "/bin/sh";
        }
        String nativeLibraryDir = RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir;
        if (path != null && path.equals(new File(nativeLibraryDir, "libbash_bin.so").getAbsolutePath())) {
            return "/bin/bash";
        }
        return path;
    }

    @Implementation
    protected boolean fileExists(String path) {
        return new File(onHost(path)).exists();
    }
}
