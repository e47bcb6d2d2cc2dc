/*
 * Bulk host payload that identifies the host by its local database id, serialized as "local_id",
 * on top of the reference and host fields from its parent. BULK_CREATOR is the mapping the bulk
 * API adapter uses to turn a stored host into this payload. The Parcel constructor and
 * writeToParcel append the id after all parent fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class HostBulkLocal extends HostBulk implements Parcelable {

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public HostBulkLocal(Parcel in) {
        super(in);
        // Must be read last, matching writeToParcel, which writes the id after everything the
        // parent wrote.
        mId = in.readLong();
    }

    public HostBulkLocal(String address, String label, String osName, String icon,
                         Long sshConfigId, Long telnetConfigId, Long groupId, Long id,
                         String updatedAt, String interactionDate, Boolean isLegacyBackspace) {
        super(address, label, osName, icon, sshConfigId,
                telnetConfigId, groupId, updatedAt, interactionDate, isLegacyBackspace);
        mId = id;
    }

    public static final BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel>() {
        @Override
        public HostBulk createItem(HostDBModel hostDBModel) {
            // Validate.notNull throws NullPointerException for a null model before any getter
            // runs. The OS type is sent as its enum constant name. The id is the local database
            // id, not the server id.
            Validate.notNull(hostDBModel);
            return new HostBulkLocal(hostDBModel.getAddress(),
                    hostDBModel.getTitle(),
                    hostDBModel.getOsModelType().name(),
                    hostDBModel.getIcon(),
                    hostDBModel.getSshConfigId(),
                    hostDBModel.getTelnetConfigId(),
                    hostDBModel.getGroupId(),
                    hostDBModel.getIdInDatabase(),
                    hostDBModel.getUpdatedAtTime(),
                    hostDBModel.getInteractionDate(),
                    hostDBModel.getBackspaceType());
        }
    };

    public static final Parcelable.Creator<HostBulkLocal> CREATOR
            = new Parcelable.Creator<HostBulkLocal>() {
        public HostBulkLocal createFromParcel(Parcel in) {
            return new HostBulkLocal(in);
        }

        public HostBulkLocal[] newArray(int size) {
            return new HostBulkLocal[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }
}
