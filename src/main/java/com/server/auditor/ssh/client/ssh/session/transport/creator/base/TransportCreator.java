package com.server.auditor.ssh.client.ssh.session.transport.creator.base;

import com.valmenex.terminal.transport.base.Transport;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;

/**
 * Base for the creators of SSH transports: holds the connection options and the settings shared
 * by every kind of SSH transport. Subclasses build a new transport on each create().
 */
public abstract class TransportCreator<T extends Transport> implements SessionCreator<T> {

    protected SshOptions mSshOptions;
    protected SshClient.IAgentOptions mAgentOptions;
    protected String mCharset;
    protected Proxy mProxy;

    protected TransportCreator(SshOptions sshOptions) {
        mSshOptions = sshOptions;
    }

    public SshClient.IAgentOptions getAgentOptions() {
        return mAgentOptions;
    }

    public void setAgentOptions(SshClient.IAgentOptions agentOptions) {
        mAgentOptions = agentOptions;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public Proxy getProxy() {
        return mProxy;
    }

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    @Override
    public abstract T create();
}
