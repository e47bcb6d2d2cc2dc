/*
 * Extends the remote settings with the ssh-only options and two runtime values of a live session.
 * Group values come from HostUtils.getSshProperties, which the inherited merged getters call when
 * an own value is null, and a missing port falls back to 22. The Parcel layout is the remote
 * fields, then the proxy, the mosh flag, the mosh command, the environment string, the agent flag
 * and the two nullable runtime values; reading and writing must keep that order.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

/**
 * An ssh config: the remote settings plus proxy, mosh, agent forwarding and environment
 * variables, and the runtime flags of a session (port forwarding, host-chain session id).
 */
public class SshProperties extends ConnectionRemoteProperties {

    public static final int DEFAULT_PORT = 22;

    private Proxy mProxy;
    private boolean mUseMosh;
    private String mMoshServerCommand;
    private String mEnvironmentVariables;
    private boolean mUseAgentForwarding;
    /**
     * Nullable, so an unset value is kept apart from false.
     */
    private Boolean mIsPortForwarding;
    private Integer mHostChainSessionId;

    public SshProperties() {
    }

    /**
     * Also copies the runtime values. The proxy gets its own Proxy built from the source's, while
     * the other fields are strings, primitives or boxed values and are assigned directly.
     */
    public SshProperties(SshProperties other) {
        super(other);
        if (other != null) {
            mProxy = other.mProxy == null ? null : new Proxy(other.mProxy);
            mUseMosh = other.mUseMosh;
            mMoshServerCommand = other.mMoshServerCommand;
            mEnvironmentVariables = other.mEnvironmentVariables;
            mUseAgentForwarding = other.mUseAgentForwarding;
            mIsPortForwarding = other.mIsPortForwarding;
            mHostChainSessionId = other.mHostChainSessionId;
        }
    }

    /**
     * Leaves the proxy null, mosh and agent forwarding off, and both runtime values null.
     */
    public SshProperties(Integer port, String colorScheme, Integer fontSize, String charset,
                         Identity identity, Long dbId, SnippetItem startupSnippet) {
        super(dbId, colorScheme, fontSize, charset, startupSnippet, port, identity);
    }

    public SshProperties(Integer port, String colorScheme, Integer fontSize, String charset,
                         Identity identity, Long dbId, SnippetItem startupSnippet, Proxy proxy,
                         boolean useMosh, String moshServerCommand, String environmentVariables,
                         boolean useAgentForwarding) {
        // Sets the shared settings first, then the ssh options that the shorter constructor leaves
        // at their defaults.
        this(port, colorScheme, fontSize, charset, identity, dbId, startupSnippet);
        mProxy = proxy;
        mUseMosh = useMosh;
        mMoshServerCommand = moshServerCommand;
        mEnvironmentVariables = environmentVariables;
        mUseAgentForwarding = useAgentForwarding;
    }

    /**
     * Reads in writeToParcel's order. The booleans come back from ints, and the two runtime values
     * come back through readValue, which keeps a null as null.
     */
    protected SshProperties(Parcel in) {
        super(in);
        mProxy = in.readParcelable(Proxy.class.getClassLoader());
        mUseMosh = in.readInt() == 1;
        mMoshServerCommand = in.readString();
        mEnvironmentVariables = in.readString();
        mUseAgentForwarding = in.readInt() == 1;
        mIsPortForwarding = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mHostChainSessionId = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mProxy, flags);
        dest.writeInt(mUseMosh ? 1 : 0);
        dest.writeString(mMoshServerCommand);
        dest.writeString(mEnvironmentVariables);
        dest.writeInt(mUseAgentForwarding ? 1 : 0);
        // writeValue is used rather than writeInt, so a null flag or id survives the round trip.
        dest.writeValue(mIsPortForwarding);
        dest.writeValue(mHostChainSessionId);
    }

    public static final Creator<SshProperties> CREATOR = new Creator<SshProperties>() {
        @Override
        public SshProperties createFromParcel(Parcel in) {
            return new SshProperties(in);
        }

        @Override
        public SshProperties[] newArray(int size) {
            return new SshProperties[size];
        }
    };

    @Override
    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    protected ConnectionProperties getGroupProperties(Long groupId) {
        return HostUtils.getSshProperties(groupId);
    }

    /** The key of the identity, if any. */
    public SshKeyDBModel getSshKey() {
        // Null when there is no identity; otherwise whatever key the identity holds.
        return mIdentity == null ? null : mIdentity.getSshKey();
    }

    @Override
    public Proxy getProxy() {
        return mProxy;
    }

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    public boolean isUseMosh() {
        return mUseMosh;
    }

    public void setUseMosh(boolean useMosh) {
        mUseMosh = useMosh;
    }

    public String getMoshServerCommand() {
        return mMoshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        mMoshServerCommand = moshServerCommand;
    }

    public String getEnvironmentVariables() {
        return mEnvironmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        mEnvironmentVariables = environmentVariables;
    }

    public boolean isUseAgentForwarding() {
        return mUseAgentForwarding;
    }

    public void setUseAgentForwarding(boolean useAgentForwarding) {
        mUseAgentForwarding = useAgentForwarding;
    }

    public Boolean isIsPortForwarding() {
        return mIsPortForwarding;
    }

    public void setIsPortForwarding(Boolean isPortForwarding) {
        mIsPortForwarding = isPortForwarding;
    }

    public Integer getHostChainSessionId() {
        return mHostChainSessionId;
    }

    public void setHostChainSessionId(Integer hostChainSessionId) {
        mHostChainSessionId = hostChainSessionId;
    }
}
