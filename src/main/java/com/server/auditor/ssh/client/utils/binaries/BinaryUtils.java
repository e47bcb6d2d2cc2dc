package com.server.auditor.ssh.client.utils.binaries;

import android.content.Context;

import com.server.auditor.ssh.client.app.TermiusApplication;

import java.io.File;

/**
 * Paths of the executables shipped with the app (packaged as lib&lt;name&gt;.so so that they are
 * installed executable in the native library directory) and of the terminfo database.
 */
public final class BinaryUtils {

    private BinaryUtils() {
    }

    /** E.g. "bash_bin" → …/lib/arm64/libbash_bin.so. */
    public static String getBinaryPath(Context context, String name) {
        return new File(context.getApplicationInfo().nativeLibraryDir, "lib" + name + ".so").getAbsolutePath();
    }

    /** Directory of the terminfo database inside the app's files. */
    public static String getTerminfoPath() {
        return new File(TermiusApplication.getAppContext().getFilesDir(), "terminfo").getAbsolutePath();
    }
}
