/*
 * Fixed pair of the agent-forwarding switch and the agent key storage, exposed through
 * SshClient.IAgentOptions. The class is abstract, so it must be subclassed to be instantiated.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.SshAgentStorage;
import com.valmenex.termius.libtermius.SshClient;

public abstract class AgentOptions implements SshClient.IAgentOptions {

    private final boolean isEnabled;
    private final SshAgentStorage sshAgentStorage;

    public AgentOptions(boolean isEnabled, SshAgentStorage sshAgentStorage) {
        this.isEnabled = isEnabled;
        this.sshAgentStorage = sshAgentStorage;
    }

    @Override
    public SshAgentStorage getStorage() {
        return this.sshAgentStorage;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }
}
