/*
 * Bulk host payload that identifies the host by its server id, serialized as "id". Otherwise it
 * carries the same fields as the sibling that uses the local id. BULK_CREATOR turns a stored host
 * model into this payload for the bulk API adapter, and parcelling appends the id after all parent
 * fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class HostBulkRemote extends HostBulk implements Parcelable {

    @Expose
    @SerializedName("id")
    private Long mId;

    public HostBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public HostBulkRemote(String address, String label, String osName, String icon,
                          Long sshConfigId, Long telnetConfigId, Long groupId, Long id,
                          String updatedAt, String interactionDate, Boolean isLegacyBackspace) {
        super(address, label, osName, icon, sshConfigId, telnetConfigId, groupId,
                updatedAt, interactionDate, isLegacyBackspace);
        mId = id;
    }

    public static final BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel>() {
        @Override
        public HostBulk createItem(HostDBModel dbModel) {
            // Rejects a null model with NullPointerException. The arguments must follow the
            // constructor order, where the server id sits between the group id and the update
            // time.
            Validate.notNull(dbModel);
            return new HostBulkRemote(dbModel.getAddress(),
                    dbModel.getTitle(),
                    dbModel.getOsModelType().name(),
                    dbModel.getIcon(),
                    dbModel.getSshConfigId(),
                    dbModel.getTelnetConfigId(),
                    dbModel.getGroupId(),
                    dbModel.getIdOnServer(),
                    dbModel.getUpdatedAtTime(),
                    dbModel.getInteractionDate(),
                    dbModel.getBackspaceType());
        }
    };

    public static final Parcelable.Creator<HostBulkRemote> CREATOR
            = new Parcelable.Creator<HostBulkRemote>() {
        public HostBulkRemote createFromParcel(Parcel in) {
            return new HostBulkRemote(in);
        }

        public HostBulkRemote[] newArray(int size) {
            return new HostBulkRemote[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written after the parent's fields, and the Parcel constructor reads it last,
        // so both sides stay aligned.
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }
}
