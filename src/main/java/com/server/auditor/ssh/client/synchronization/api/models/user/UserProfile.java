package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.b.a.a_2;
import com.google.b.a.c_2;

/**
 * Profile snapshot whose fields go into a Parcel and come back out in one fixed order.
 */
public class UserProfile implements Parcelable {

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

    @a_2
    @c_2(a = "id")
    private int mId;

    @a_2  @c_2(a = "key_sha512")
    private String mKeySha;

    @c_2(a = "user_id")
    private Integer mUserId = null;

    @a_2
    @c_2(a = "pro_mode")
    private boolean mIsProMode;

    @a_2
    @c_2(a = "is_email_confirmed")
    private boolean mIsEmailVerified;

    @a_2
    @c_2(a = "team")
    private boolean mIsHasTeam;

    @a_2
    @c_2(a = "updated_at")
    private String mUpdatedAt;

    @a_2
    @c_2(a = "plan_type")
    private String mPlanType;

    @c_2(a = "two_factor_auth")
    private boolean mIsTwoFactorAuth;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field means
     * changing both methods together, or every later field reads the wrong bytes.
     */
    protected UserProfile(Parcel in) {
        mId = in.readInt();
        // readValue pairs with writeValue, so a null user id survives the round trip.
        mUserId = (Integer) in.readValue(Integer.class.getClassLoader());
        mKeySha = in.readString();
        // Flags travel as single bytes, and any nonzero byte reads as true.
        mIsProMode = in.readByte() != 0;
        mIsEmailVerified = in.readByte() != 0;
        mIsHasTeam = in.readByte() != 0;
        mUpdatedAt = in.readString();
        mPlanType = in.readString();
        mIsTwoFactorAuth = in.readByte() != 0;
    }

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
     * Null when no user id was set.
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
        dest.writeValue(mUserId);
        dest.writeString(mKeySha);
        dest.writeByte((byte) (mIsProMode ? 1 : 0));
        dest.writeByte((byte) (mIsEmailVerified ? 1 : 0));
        dest.writeByte((byte) (mIsHasTeam ? 1 : 0));
        dest.writeString(mUpdatedAt);
        dest.writeString(mPlanType);
        dest.writeByte((byte) (mIsTwoFactorAuth ? 1 : 0));
    }
}
