/*
 * Holds the signed-in user's account record as read from JSON by Gson, and lets it be passed
 * between Android components as a Parcelable. Gson fills the private fields through the serialized
 * names, and the getters read them back. writeToParcel and the Parcel constructor must handle the
 * fields in the same order (id, user id, key hash, three flags, update time, plan type, two-factor
 * flag), because a Parcel is read back purely by position.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile implements Parcelable {

    /**
     * Rebuilds instances from a Parcel through the protected constructor, so the read order there
     * defines the wire format.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose  @SerializedName("key_sha512")
    private String mKeySha;

    @SerializedName("user_id")
    private Integer mUserId = null;

    @Expose
    @SerializedName("pro_mode")
    private boolean mIsProMode;

    @Expose
    @SerializedName("is_email_confirmed")
    private boolean mIsEmailVerified;

    @Expose
    @SerializedName("team")
    private boolean mIsHasTeam;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("plan_type")
    private String mPlanType;

    @SerializedName("two_factor_auth")
    private boolean mIsTwoFactorAuth;

    /**
     * Reads fields in exactly the order writeToParcel writes them; readValue pairs with writeValue
     * so a null user id survives the round trip.
     */
    protected UserProfile(Parcel in) {
        mId = in.readInt();
        mUserId = (Integer) in.readValue(Integer.class.getClassLoader());
        mKeySha = in.readString();
        mIsProMode = in.readByte() != 0;
        mIsEmailVerified = in.readByte() != 0;
        mIsHasTeam = in.readByte() != 0;
        mUpdatedAt = in.readString();
        mPlanType = in.readString();
        mIsTwoFactorAuth = in.readByte() != 0;
    }

    /**
     * Needed so Gson can create an empty instance before filling fields by reflection.
     */
    public UserProfile() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return mId;
    }

    public String getKeySha() {
        return mKeySha;
    }

    public String getPlanType() {
        return mPlanType;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Null when the server sent no user id, so callers must check before unboxing.
     */
    @Nullable
    public Integer getUserId() {
        return mUserId;
    }

    public boolean isEmailVerified() {
        return mIsEmailVerified;
    }

    public boolean isHasTeam() {
        return mIsHasTeam;
    }

    public boolean isProMode() {
        return mIsProMode;
    }

    public boolean isTwoFactorAuth() {
        return mIsTwoFactorAuth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        // writeValue writes a type tag before the value, which lets a null Integer be stored where
        // writeInt could not.
        dest.writeValue(mUserId);
        dest.writeString(mKeySha);
        // Booleans travel as one byte, 1 for true and 0 for false; the constructor turns any
        // non-zero byte back into true.
        dest.writeByte((byte) (mIsProMode ? 1 : 0));
        dest.writeByte((byte) (mIsEmailVerified ? 1 : 0));
        dest.writeByte((byte) (mIsHasTeam ? 1 : 0));
        dest.writeString(mUpdatedAt);
        dest.writeString(mPlanType);
        dest.writeByte((byte) (mIsTwoFactorAuth ? 1 : 0));
    }
}
