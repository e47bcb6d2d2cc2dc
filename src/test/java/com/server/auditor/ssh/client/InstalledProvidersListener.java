package com.server.auditor.ssh.client;

import java.nio.file.spi.FileSystemProvider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Loads the JVM's file-system providers once, outside Robolectric's sandbox, before any test runs.
 * MINA's SFTP provider (registered by sshd-sftp's service file) cannot be made from inside the sandbox,
 * where its classes come from a second class loader, and Robolectric's native runtime lists the
 * providers when it unpacks its fonts on a fresh machine.
 */
public class InstalledProvidersListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}
