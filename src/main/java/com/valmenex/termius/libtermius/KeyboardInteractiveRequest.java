package com.valmenex.termius.libtermius;

/**
 * One keyboard-interactive round from the server, passed to
 * SshClient.ISshOptions.onKeyboardInteractive. The native client waits until every prompt is
 * answered or the round is cancelled.
 */
public final class KeyboardInteractiveRequest {

    /**
     * Pointer to the native request object.
     */
    private long mObj = 0;

    private final SshPrompt[] mPrompts;

    /**
     * Created by the native side with the prompts of the round, in server order.
     */
    public KeyboardInteractiveRequest(long obj, SshPrompt[] prompts) {
        mObj = obj;
        mPrompts = prompts;
    }

    public SshPrompt[] getPrompts() {
        return mPrompts;
    }

    /**
     * Supplies answers for the next unanswered prompts, in prompt order, so a round can be
     * answered with one call or one call per prompt. Once every prompt has an answer the round is
     * sent to the server.
     */
    public native void resolve(String[] answers);

    /**
     * Abandons the round, which fails the authentication.
     */
    public native void cancel();
}
