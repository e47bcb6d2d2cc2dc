/*
 * Registration and account payload holding a username, two password fields, store subscription
 * data, an AmplitudeSession and a push token. It can be built from arguments, from a Bundle using
 * the BUNDLE_* keys, or from a Parcel. Gson sends the annotated fields, and saveToPreferences can
 * write the username to SharedPreferences. The push token has no JSON name and travels only
 * through a Bundle or a Parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AppSettings;

public class User implements Parcelable {

    /**
     * Keys read by the Bundle constructor with getString, so the value under each must be a
     * String.
     */
    public static final String BUNDLE_USERNAME = "sa_api_username";
    public static final String BUNDLE_PASSWORD1 = "sa_api_password1";
    public static final String BUNDLE_PASSWORD2 = "sa_api_password2";
    public static final String BUNDLE_PLATFORM = "sa_api_platform";
    public static final String BUNDLE_TOKEN_SUBS = "sa_api_token_subs";
    public static final String BUNDLE_SUBSCRIPTION_ID = "sa_api_subscripion_id";
    public static final String BUNDLE_AMAZON_USER_ID = "sa_amazon_user_id";
    public static final String BUNDLE_PACKAGE_NAME = "sa_package_name";
    public static final String BUNDLE_PUSH_TOKEN = "sa_api_header_push_token";

    @Expose
    @SerializedName(value = "username")
    private String mUsername;
    @Expose
    @SerializedName(value = "password1")
    private String mPassword1;
    @Expose
    @SerializedName(value = "password2")
    private String mPassword2;
    @Expose
    @SerializedName(value = "platform")
    private String mPlatform;
    @Expose
    @SerializedName(value = "user_id_in_shop")
    private String mTokenSubscription;
    @Expose
    @SerializedName(value = "subscription_id")
    private String mSubscriptionId;
    /**
     * Starts as "" and keeps that value in the no-argument, username and three-argument
     * constructors, and in the Bundle constructor when the key is absent; the nine-argument
     * constructor overwrites it, possibly with null.
     */
    @SerializedName(value = "amazon_user_id")
    private String mAmazonUserId = "";
    @SerializedName(value = "package_name")
    private String mPackageName;
    @Expose
    @SerializedName(value = "amplitude_session")
    private AmplitudeSession mAmplitudeSession;

    private String mPushToken;

    public User(String username, String password1, String password2, AmplitudeSession amplitudeSession,
                String platform, String tokenSubscription, String subscriptionId, String amazonUserId,
                String packageName) {
        this.mUsername = username;
        this.mPassword1 = password1;
        this.mPassword2 = password2;
        mPlatform = platform;
        mTokenSubscription = tokenSubscription;
        mAmazonUserId = amazonUserId;
        mSubscriptionId = subscriptionId;
        mPackageName = packageName;
        this.mAmplitudeSession = amplitudeSession;
    }

    /**
     * Sets platform, subscription token and subscription id to "" rather than null; the package
     * name and amplitude session stay null, and the Amazon id keeps its "" default.
     */
    public User(String username, String password1, String password2) {
        this.mUsername = username;
        this.mPassword1 = password1;
        this.mPassword2 = password2;
        mPlatform = "";
        mTokenSubscription = "";
        mSubscriptionId = "";
    }

    /**
     * Leaves every field at its default: null, except the Amazon user id, which is "".
     */
    public User() {
    }

    public User(String username) {
        this.mUsername = username;
    }

    /**
     * Each field is set only when its key is present, so a missing key leaves that field at its
     * default; for example, a Bundle holding only BUNDLE_USERNAME yields a User whose Amazon user
     * id is "" and whose other fields are null. A key that is present with a null value does set
     * the field to null.
     */
    public User(Bundle bundle) {
        if (bundle.containsKey(BUNDLE_USERNAME)) {
            mUsername = bundle.getString(BUNDLE_USERNAME);
        }

        if (bundle.containsKey(BUNDLE_PASSWORD1)) {
            mPassword1 = bundle.getString(BUNDLE_PASSWORD1);
        }

        if (bundle.containsKey(BUNDLE_PASSWORD2)) {
            mPassword2 = bundle.getString(BUNDLE_PASSWORD2);
        }

        if (bundle.containsKey(BUNDLE_PLATFORM)) {
            mPlatform = bundle.getString(BUNDLE_PLATFORM);
        }

        if (bundle.containsKey(BUNDLE_TOKEN_SUBS)) {
            mTokenSubscription = bundle.getString(BUNDLE_TOKEN_SUBS);
        }

        if (bundle.containsKey(BUNDLE_SUBSCRIPTION_ID)) {
            mSubscriptionId = bundle.getString(BUNDLE_SUBSCRIPTION_ID);
        }

        if (bundle.containsKey(BUNDLE_AMAZON_USER_ID)) {
            mAmazonUserId = bundle.getString(BUNDLE_AMAZON_USER_ID);
        }

        if (bundle.containsKey(BUNDLE_PACKAGE_NAME)) {
            mPackageName = bundle.getString(BUNDLE_PACKAGE_NAME);
        }

        if (bundle.containsKey(BUNDLE_PUSH_TOKEN)) {
            mPushToken = bundle.getString(BUNDLE_PUSH_TOKEN);
        }
    }

    public User(Parcel in) {
        mUsername = in.readString();
        mPassword1 = in.readString();
        mPassword2 = in.readString();
        // The session is read fourth because writeToParcel writes it fourth. The strings after it
        // follow the order platform, token, subscription id, package name, Amazon id, push token,
        // and both methods must change together.
        mAmplitudeSession = in.readParcelable(AmplitudeSession.class.getClassLoader());
        mPlatform = in.readString();
        mTokenSubscription = in.readString();
        mSubscriptionId = in.readString();
        mPackageName = in.readString();
        mAmazonUserId = in.readString();
        mPushToken = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /** Writes the account name where AppSettings reads it; the caller applies the edit. */
    public SharedPreferences.Editor saveToPreferences(SharedPreferences.Editor editor) {
        // putString returns the same editor, so further edits can be chained before the caller
        // applies them.
        return editor.putString(AppSettings.KEY_USERNAME, mUsername);
    }

    public String getPassword1() {
        return mPassword1;
    }

    public String getPassword2() {
        return mPassword2;
    }

    public String getPlatform() {
        return mPlatform;
    }

    /**
     * Returns the shop-side token that is sent as "user_id_in_shop".
     */
    public String getToken() {
        return mTokenSubscription;
    }

    public String getSubsId() {
        return mSubscriptionId;
    }

    public String getAmazonUserId() {
        return mAmazonUserId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPushToken() {
        return mPushToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mPassword1);
        dest.writeString(mPassword2);
        // A null session is written as a null marker and reads back as null.
        dest.writeParcelable(mAmplitudeSession, flags);
        dest.writeString(mPlatform);
        dest.writeString(mTokenSubscription);
        dest.writeString(mSubscriptionId);
        dest.writeString(mPackageName);
        dest.writeString(mAmazonUserId);
        dest.writeString(mPushToken);
    }
}
