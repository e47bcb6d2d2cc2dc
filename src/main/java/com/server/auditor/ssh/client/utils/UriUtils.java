package com.server.auditor.ssh.client.utils;

import java.net.URI;

public final class UriUtils {

    private static final URI LOCAL_URI = URI.create("local://localhost");

    private UriUtils() {
    }

    /** Address of this device, used for the local file system side of SFTP. */
    public static URI getLocalUri() {
        return LOCAL_URI;
    }
}
