/*
 * Models one proxy hop with its type, address and optional login identity, and moves it through
 * Parcels. It can be built from values, from another Proxy, or from a stored row, whose identity
 * is looked up by local id through the app component's identity adapter. The type travels as its
 * enum name in the Parcel and as a string in the row, and unknown names are handled differently on
 * the two paths.
 */
package com.server.auditor.ssh.client.models.proxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.models.Identity;

/**
 * A proxy an ssh connection goes through, with the identity to log in to it.
 */
public class Proxy implements Parcelable {

    private Long mId;
    private ProxyType mType;
    private String mHost;
    private int mPort;
    private Identity mIdentity;

    public Proxy(ProxyType type, String host, int port, Identity identity) {
        mType = type;
        mHost = host;
        mPort = port;
        mIdentity = identity;
    }

    /** Builds the proxy of a stored row, loading its identity; a null row gives an empty proxy. */
    public Proxy(ProxyDBModel model) {
        // A null row leaves id, type, host and identity null and the port 0.
        if (model == null) {
            return;
        }
        mId = model.getIdInDatabase();
        mType = parseType(model.getType());
        mHost = model.getHost();
        mPort = model.getPort();
        // No identity id, or no row for that id, leaves the identity null instead of failing.
        if (model.getIdentityId() != null) {
            IdentityDBModel identity = AppComponent.getInstance().getIdentityDBAdapter()
                    .getItemByLocalId(model.getIdentityId());
            if (identity != null) {
                mIdentity = identity.convertToIdentity();
            }
        }
    }

    /**
     * The source must not be null; the identity is rebuilt, so the copy holds its own Identity
     * object.
     */
    public Proxy(Proxy other) {
        mId = other.mId;
        mType = other.mType;
        mHost = other.mHost;
        mPort = other.mPort;
        mIdentity = other.mIdentity == null ? null : new Identity(other.mIdentity);
    }

    protected Proxy(Parcel in) {
        mId = (Long) in.readValue(Long.class.getClassLoader());
        String type = in.readString();
        // valueOf fits here because writeToParcel writes either null or the name of an existing
        // constant.
        mType = type == null ? null : ProxyType.valueOf(type);
        mHost = in.readString();
        mPort = in.readInt();
        mIdentity = in.readParcelable(Identity.class.getClassLoader());
    }

    /**
     * Matches the exact constant name, case included; an unknown or null string gives null instead
     * of the exception valueOf would throw.
     */
    private static ProxyType parseType(String type) {
        for (ProxyType value : ProxyType.values()) {
            if (value.name().equals(type)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeString(mType == null ? null : mType.name());
        dest.writeString(mHost);
        dest.writeInt(mPort);
        dest.writeParcelable(mIdentity, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Proxy> CREATOR = new Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            return new Proxy(in);
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };

    /** Local id of the proxy row, null while unsaved. */
    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public ProxyType getType() {
        return mType;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    /** For display, e.g. "socks 10.0.0.1:1080". */
    @Override
    public String toString() {
        // A null type or host prints as the word null.
        return mType + " " + mHost + ":" + mPort;
    }
}
