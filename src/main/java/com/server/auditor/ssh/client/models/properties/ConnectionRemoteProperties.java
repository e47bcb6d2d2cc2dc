/*
 * Adds the port and login identity to the base settings, for configs that reach another machine.
 * Subclasses name their standard port through getDefaultPort, which getPortOrDefaultValue falls
 * back to. The Parcel layout appends port and identity after the base fields.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * Settings of a config that reaches a remote machine: port and identity (user, password, key).
 */
public abstract class ConnectionRemoteProperties extends ConnectionProperties {

    protected Integer mPort;
    protected Identity mIdentity;

    protected ConnectionRemoteProperties() {
    }

    /**
     * The identity is rebuilt from the source's, so the copy holds its own Identity object; a null
     * source leaves port and identity null.
     */
    protected ConnectionRemoteProperties(ConnectionRemoteProperties other) {
        super(other);
        if (other != null) {
            mPort = other.mPort;
            mIdentity = other.mIdentity == null ? null : new Identity(other.mIdentity);
        }
    }

    protected ConnectionRemoteProperties(Long dbId, String colorScheme, Integer fontSize,
                                         String charset, SnippetItem startupSnippet, Integer port,
                                         Identity identity) {
        super(dbId, colorScheme, fontSize, charset, startupSnippet);
        mPort = port;
        mIdentity = identity;
    }

    /**
     * Must mirror writeToParcel: base fields first, then port, then identity.
     */
    protected ConnectionRemoteProperties(Parcel in) {
        super(in);
        mPort = (Integer) in.readValue(Integer.class.getClassLoader());
        mIdentity = in.readParcelable(Identity.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mPort);
        dest.writeParcelable(mIdentity, flags);
    }

    /** The protocol's standard port. */
    protected abstract int getDefaultPort();

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    /**
     * A null port gives the subclass's standard one, e.g. 22 for an ssh config and 23 for telnet;
     * a set port such as 2222 is returned as is.
     */
    public Integer getPortOrDefaultValue() {
        return mPort != null ? mPort : getDefaultPort();
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    /**
     * User and password are read through the identity, so both are null while no identity is set.
     */
    public String getUser() {
        return mIdentity == null ? null : mIdentity.getUsername();
    }

    public String getPassword() {
        return mIdentity == null ? null : mIdentity.getPassword();
    }

    /** Only ssh configs carry a proxy. */
    public Proxy getProxy() {
        return null;
    }

    /** Remote configs run no local shell, so they have no local path. */
    public String getLocalPath() {
        return null;
    }
}
