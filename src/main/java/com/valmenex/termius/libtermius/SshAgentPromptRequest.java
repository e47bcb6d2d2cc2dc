package com.valmenex.termius.libtermius;

/**
 * A remote host asks, through agent forwarding, to sign with a stored key. Passed to
 * SshClient.IAgentOptions.onPrompt; the native agent waits for accept or reject.
 */
public final class SshAgentPromptRequest {

    /**
     * Pointer to the native request object.
     */
    private long mObj = 0;

    /**
     * Created by the native side for each sign request.
     */
    public SshAgentPromptRequest(long obj) {
        mObj = obj;
    }

    /**
     * Lets the agent sign the request.
     */
    public native void accept();

    /**
     * Refuses the request; the remote side gets an agent failure.
     */
    public native void reject();
}
