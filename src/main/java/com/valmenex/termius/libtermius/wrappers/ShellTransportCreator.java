/*
 * Builds a ShellSessionTransport from SshOptions plus settings collected through its setters,
 * which must be called before create for them to take effect.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.ssh.session.transport.creator.base.TransportCreator;

import java.util.Map;

public class ShellTransportCreator extends TransportCreator<TerminalTransport> {

    private Map<String, String> mEnvVariables;
    private boolean mIsCanGetOsType;
    private boolean mIsCanParseHistory;
    private PtyOptions mPtyOptions;

    public ShellTransportCreator(SshOptions sshOptions) {
        super(sshOptions);
    }

    /**
     * Flags stay false and the env map and pty options null unless their setters were called. Env
     * variables and charset are applied after construction; setCharset also updates the
     * transport's shell options.
     */
    @Override
    public ShellSessionTransport create() {

        ShellSessionTransport shellSessionTransport = new ShellSessionTransport(mSshOptions,
                mAgentOptions,
                mPtyOptions,
                mIsCanGetOsType,
                mIsCanParseHistory);

        shellSessionTransport.setEnvVariables(mEnvVariables);
        shellSessionTransport.setCharset(mCharset);

        return shellSessionTransport;
    }

    public void setCanGetOsType(boolean mIsCanGetOsType) {
        this.mIsCanGetOsType = mIsCanGetOsType;
    }

    public void setCanParseHistory(boolean mIsCanParseHistory) {
        this.mIsCanParseHistory = mIsCanParseHistory;
    }

    public void setEnvVariables(Map<String, String> mEnvVariables) {
        this.mEnvVariables = mEnvVariables;
    }

    public void setPtyOptions(PtyOptions mPtyOptions) {
        this.mPtyOptions = mPtyOptions;

    }

}
