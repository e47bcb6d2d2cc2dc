/*
 * Request body for restoring a store subscription: platform, the shop-side user id, subscription
 * id, Amazon user id, package name and an AmplitudeSession. Gson serializes it under the names in
 * @SerializedName. The Parcel form writes the five strings and then the session, and the Parcel
 * constructor reads them back in exactly that order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RestoreSubscription implements Parcelable {

    @Expose
    @SerializedName(value = "platform")
    private String mPlatform;
    @Expose
    @SerializedName(value = "user_id_in_shop")
    private String mUserIdInShop;
    @Expose
    @SerializedName(value = "subscription_id")
    private String mSubscriptionId;
    @SerializedName(value = "amazon_user_id")
    private String mAmazonUserId;
    @SerializedName(value = "package_name")
    private String mPackageName;
    @Expose
    @SerializedName(value = "amplitude_session")
    private AmplitudeSession mAmplitudeSession;

    /**
     * The token argument is stored as the user id in shop, which is the value sent as
     * "user_id_in_shop".
     */
    public RestoreSubscription(String platform, String token, String subscriptionId, String amazonUserId, AmplitudeSession amplitudeSession, String packageName) {
        mPlatform = platform;
        mUserIdInShop = token;
        mSubscriptionId = subscriptionId;
        mAmazonUserId = amazonUserId;
        mAmplitudeSession = amplitudeSession;
        mPackageName = packageName;
    }

    public RestoreSubscription(Parcel in) {
        mPlatform = in.readString();
        mUserIdInShop = in.readString();
        mSubscriptionId = in.readString();
        mAmazonUserId = in.readString();
        mPackageName = in.readString();
        // Read last because writeToParcel writes it last. readParcelable needs AmplitudeSession's
        // class loader to find its CREATOR, and it returns null when a null session was written.
        mAmplitudeSession = in.readParcelable(AmplitudeSession.class.getClassLoader());
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<RestoreSubscription> CREATOR = new Creator<RestoreSubscription>() {
        @Override
        public RestoreSubscription createFromParcel(Parcel in) {
            return new RestoreSubscription(in);
        }

        @Override
        public RestoreSubscription[] newArray(int size) {
            return new RestoreSubscription[size];
        }
    };

    public String getPlatform() {
        return mPlatform;
    }

    public String getUserIdInShop() {
        return mUserIdInShop;
    }

    public String getSubscriptionId() {
        return mSubscriptionId;
    }

    public String getAmazonUserId() {
        return mAmazonUserId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    public void setUserIdInShop(String userIdInShop) {
        mUserIdInShop = userIdInShop;
    }

    public void setSubscriptionId(String subscriptionId) {
        mSubscriptionId = subscriptionId;
    }

    public void setAmazonUserId(String amazonUserId) {
        mAmazonUserId = amazonUserId;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlatform);
        dest.writeString(mUserIdInShop);
        dest.writeString(mSubscriptionId);
        dest.writeString(mAmazonUserId);
        dest.writeString(mPackageName);
        // writeParcelable records the session's class name before its contents, so a null session
        // round-trips as null.
        dest.writeParcelable(mAmplitudeSession, flags);
    }
}
