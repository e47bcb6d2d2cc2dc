/*
 * Factory that keeps one command and, on every create call, builds a new exec transport from that
 * command and the SSH options held by the base creator.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.ssh.session.transport.creator.base.TransportCreator;

public class ExecTransportCreator extends TransportCreator<ExecSessionTransport> {

    private ExecCommand mCommand;

    public ExecTransportCreator(ExecCommand command, SshOptions sshOptions) {
        super(sshOptions);
        mCommand = command;
    }

    @Override
    public ExecSessionTransport create() {
        return new ExecSessionTransport(mSshOptions, mCommand);
    }
}
