/*
 * Holds everything needed to open a session: address, alias, local and host ids, an optional
 * explicit type, OS name, backspace mode, status and error, up to one ssh, telnet and local
 * config, and SFTP flags. getType picks the type, and getUri, the colour scheme, font size and
 * charset all read from the config that this type selects. Subclasses extend the parcel by calling
 * super first and then appending their own fields. The copy constructor deep-copies the configs,
 * but the getters hand them out by reference.
 */
package com.server.auditor.ssh.client.models.connections;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Something a session can be opened to: a saved host, a live session, a history entry… It holds
 * the address and alias plus at most one ssh, one telnet and one local config. Unless a type was
 * set explicitly, the type follows the configs present.
 */
public abstract class Connection implements Parcelable {

    protected long mId;
    protected Long mHostId;
    protected String mHost;
    protected String mAlias;
    /**
     * Explicit type; while it is null, getType derives the type from which configs are set.
     */
    protected ConnectionType mType;
    /**
     * Name of an OsType constant, matched back by getOsModelType; null means unknown.
     */
    protected String mHostOs;
    protected Boolean mBackspaceType;
    protected String mCreatedAt;
    protected ConnectionStatus mConnectionStatus;
    protected String mErrorMessage;
    protected SshProperties mSshProperties;
    protected TelnetProperties mTelnetProperties;
    protected LocalProperties mLocalProperties;
    protected String mSftpCommand;
    protected boolean mSftpEdit;
    protected boolean mQuickSftpEdit;

    protected Connection() {
    }

    /** Deep copy of another connection's fields. */
    protected Connection(Connection other) {
        mId = other.mId;
        mHostId = other.mHostId;
        mHost = other.mHost;
        mAlias = other.mAlias;
        mType = other.mType;
        mHostOs = other.mHostOs;
        mBackspaceType = other.mBackspaceType;
        mCreatedAt = other.mCreatedAt;
        mConnectionStatus = other.mConnectionStatus;
        mErrorMessage = other.mErrorMessage;
        // Configs are copied through their copy constructors, so editing the copy's configs leaves
        // the original's alone; the other fields are strings, boxed values, enums or primitives
        // and are copied as they are.
        mSshProperties = other.mSshProperties == null ? null : new SshProperties(other.mSshProperties);
        mTelnetProperties = other.mTelnetProperties == null ? null : new TelnetProperties(other.mTelnetProperties);
        mLocalProperties = other.mLocalProperties == null ? null : new LocalProperties(other.mLocalProperties);
        mSftpCommand = other.mSftpCommand;
        mSftpEdit = other.mSftpEdit;
        mQuickSftpEdit = other.mQuickSftpEdit;
    }

    /**
     * Reads in exactly the order writeToParcel writes; subclasses read their own fields only after
     * this returns.
     */
    protected Connection(Parcel in) {
        mId = in.readLong();
        mHostId = (Long) in.readValue(Long.class.getClassLoader());
        mHost = in.readString();
        mAlias = in.readString();
        String type = in.readString();
        // Enums travel as their names; a null name stays null, so a derived type is still derived
        // after unparceling.
        mType = type == null ? null : ConnectionType.valueOf(type);
        mHostOs = in.readString();
        mBackspaceType = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mCreatedAt = in.readString();
        String status = in.readString();
        mConnectionStatus = status == null ? null : ConnectionStatus.valueOf(status);
        mErrorMessage = in.readString();
        mSshProperties = in.readParcelable(SshProperties.class.getClassLoader());
        mTelnetProperties = in.readParcelable(TelnetProperties.class.getClassLoader());
        mLocalProperties = in.readParcelable(LocalProperties.class.getClassLoader());
        mSftpCommand = in.readString();
        mSftpEdit = in.readInt() == 1;
        mQuickSftpEdit = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format: a field added here must be read at the same position in
        // the Parcel constructor.
        dest.writeLong(mId);
        dest.writeValue(mHostId);
        dest.writeString(mHost);
        dest.writeString(mAlias);
        dest.writeString(mType == null ? null : mType.name());
        dest.writeString(mHostOs);
        dest.writeValue(mBackspaceType);
        dest.writeString(mCreatedAt);
        dest.writeString(mConnectionStatus == null ? null : mConnectionStatus.name());
        dest.writeString(mErrorMessage);
        dest.writeParcelable(mSshProperties, flags);
        dest.writeParcelable(mTelnetProperties, flags);
        dest.writeParcelable(mLocalProperties, flags);
        dest.writeString(mSftpCommand);
        dest.writeInt(mSftpEdit ? 1 : 0);
        dest.writeInt(mQuickSftpEdit ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** A deep copy of the same class, made through a parcel. */
    public Connection cloneConnection() {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable records the runtime class name, so readParcelable uses that class's
            // CREATOR and a UsedHost clones to a UsedHost.
            parcel.writeParcelable(this, 0);
            // Rewinds to the start so the read begins at what was just written.
            parcel.setDataPosition(0);
            return parcel.readParcelable(getClass().getClassLoader());
        } finally {
            // Recycled in finally so that the pooled parcel is returned even when reading throws.
            parcel.recycle();
        }
    }

    public long getId() {
        return mId;
    }

    /** Local id of the saved host this connection comes from, null when there is none. */
    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }

    public String getHost() {
        return mHost;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public ConnectionType getType() {
        // Precedence is explicit type, then local, then ssh plus telnet, ssh, telnet, none; with a
        // null type, ssh and telnet configs give both_ssh_telnet, and a local config beats any
        // remote one.
        if (mType != null) {
            return mType;
        }
        if (mLocalProperties != null) {
            return ConnectionType.local;
        }
        if (mSshProperties != null && mTelnetProperties != null) {
            return ConnectionType.both_ssh_telnet;
        }
        if (mSshProperties != null) {
            return ConnectionType.ssh;
        }
        if (mTelnetProperties != null) {
            return ConnectionType.telnet;
        }
        return ConnectionType.none;
    }

    public void setType(ConnectionType type) {
        mType = type;
    }

    public HostType getHostType() {
        // Every type but local counts as remote, none included.
        return getType() == ConnectionType.local ? HostType.local : HostType.remote;
    }

    /** E.g. ssh://user@host:22; null when the address does not form a URI. */
    public URI getUri() {
        ConnectionType type = getType();
        String scheme = type == ConnectionType.both_ssh_telnet ? ConnectionType.ssh.name() : type.name();
        ConnectionRemoteProperties remote = getActiveRemoteProperties();
        String user = remote == null ? null : remote.getUser();
        int port = remote == null ? -1 : remote.getPortOrDefaultValue();
        try {
            // An empty user is passed as null so that no stray @ appears.
            return new URI(scheme, TextUtils.isEmpty(user) ? null : user, mHost, port, null, null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private ConnectionRemoteProperties getActiveRemoteProperties() {
        // both_ssh_telnet reads from the ssh config; local and none have no remote config.
        switch (getType()) {
            case ssh:
            case both_ssh_telnet:
                return mSshProperties;
            case telnet:
                return mTelnetProperties;
            default:
                return null;
        }
    }

    private ConnectionProperties getActiveProperties() {
        // An explicit local type with no local config yields null here, as none does.
        if (getType() == ConnectionType.local) {
            return mLocalProperties;
        }
        return getActiveRemoteProperties();
    }

    public String getColorScheme() {
        ConnectionProperties properties = getActiveProperties();
        return properties == null ? null : properties.getColorScheme();
    }

    public void setColorScheme(String colorScheme) {
        ConnectionProperties properties = getActiveProperties();
        // With no active config the colour scheme is dropped; no config is created to hold it.
        if (properties != null) {
            properties.setColorScheme(colorScheme);
        }
    }

    public Integer getFontSize() {
        ConnectionProperties properties = getActiveProperties();
        return properties == null ? null : properties.getFontSize();
    }

    public String getCharset() {
        ConnectionProperties properties = getActiveProperties();
        return properties == null ? null : properties.getCharset();
    }

    /** True for the legacy backspace key, null when unset. */
    public Boolean getBackspaceType() {
        return mBackspaceType;
    }

    /** The known OS, or the default one while the OS is unknown. */
    public OsIconDrawableFactory.OsType getOsModelType() {
        OsIconDrawableFactory.OsType defaultType = null;
        // Returns on the first name match, so the loop runs to the end only when mHostOs is null
        // or unknown; it then yields the constant named by DEFAULT_OS, or null if no constant has
        // that name.
        for (OsIconDrawableFactory.OsType type : OsIconDrawableFactory.OsType.values()) {
            if (type.name().equals(mHostOs)) {
                return type;
            }
            if (type.name().equals(HostDBModel.DEFAULT_OS)) {
                defaultType = type;
            }
        }
        return defaultType;
    }

    public void setOsModelType(OsIconDrawableFactory.OsType osModelType) {
        mHostOs = osModelType == null ? null : osModelType.name();
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public SshProperties getSshProperties() {
        return mSshProperties;
    }

    /** The ssh config, or an empty one (not attached) when there is none. */
    public SshProperties getSafeSshProperties() {
        return mSshProperties != null ? mSshProperties : new SshProperties();
    }

    public SshProperties getOrCreateSshPropertiesIfNotExist() {
        // Attaching a config can change a derived type: with a null type and no other configs,
        // getType goes from none to ssh.
        if (mSshProperties == null) {
            mSshProperties = new SshProperties();
        }
        return mSshProperties;
    }

    public TelnetProperties getTelnetProperties() {
        return mTelnetProperties;
    }

    /** The telnet config, or an empty one (not attached) when there is none. */
    public TelnetProperties getSafeTelnetProperties() {
        return mTelnetProperties != null ? mTelnetProperties : new TelnetProperties();
    }

    public LocalProperties getLocalProperties() {
        return mLocalProperties;
    }

    /** Replaces the ssh or telnet config; null removes it. Other types are ignored. */
    public void setConfig(ConnectionType type, ConnectionRemoteProperties properties) {
        // The properties must be of the matching subclass or the cast throws ClassCastException;
        // clearing the ssh config of a host with both configs turns a derived both_ssh_telnet into
        // telnet.
        if (type == ConnectionType.ssh) {
            mSshProperties = (SshProperties) properties;
        } else if (type == ConnectionType.telnet) {
            mTelnetProperties = (TelnetProperties) properties;
        }
    }

    public String getSftpCommand() {
        return mSftpCommand;
    }

    public void setSftpCommand(String sftpCommand) {
        mSftpCommand = sftpCommand;
    }

    public boolean isSftpEdit() {
        return mSftpEdit;
    }

    public void setSftpEdit(boolean sftpEdit) {
        mSftpEdit = sftpEdit;
    }

    public boolean isQuickSftpEdit() {
        return mQuickSftpEdit;
    }

    public void setQuickSftpEdit(boolean quickSftpEdit) {
        mQuickSftpEdit = quickSftpEdit;
    }
}
