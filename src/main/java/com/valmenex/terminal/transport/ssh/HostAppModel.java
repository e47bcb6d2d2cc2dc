/*
 * Carries one hop of a host chain between Android components as a Parcelable. writeToParcel writes
 * the three strings in a fixed order, and CREATOR reads them back through the constructor in that
 * same order.
 */
package com.valmenex.terminal.transport.ssh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A hop of a host chain: address, user name and the label of the key it uses.
 */
public class HostAppModel implements Parcelable {

    public static final Creator<HostAppModel> CREATOR = new Creator<HostAppModel>() {
        @Override
        public HostAppModel createFromParcel(Parcel in) {
            // The three reads must follow the order of the writes in writeToParcel (host,
            // username, key label). Swapping them would quietly mix up the fields.
            return new HostAppModel(in.readString(), in.readString(), in.readString());
        }

        @Override
        public HostAppModel[] newArray(int size) {
            return new HostAppModel[size];
        }
    };

    private final String host;
    private final String username;
    private final String sshKeyLabel;

    public HostAppModel(String host, String username, String sshKeyLabel) {
        this.host = host;
        this.username = username;
        this.sshKeyLabel = sshKeyLabel;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getSshKeyLabel() {
        return sshKeyLabel;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeString(username);
        dest.writeString(sshKeyLabel);
    }
}
