/*
 * Builds a fresh SftpSessionTransport from the SSH options held by the TransportCreator base on
 * each create() call.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.ssh.session.transport.creator.base.TransportCreator;

public class SftpTransportCreator extends TransportCreator<FileSystemSessionTransport> {

    public SftpTransportCreator(SshOptions sshOptions) {
        super(sshOptions);
    }

    @Override
    public FileSystemSessionTransport create() {
        return new SftpSessionTransport(mSshOptions);
    }
}
