package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

/**
 * Reads the cellphone and general error lists from a failed phone registration response. Each
 * getter returns the first message, or an empty string when that list is missing or empty.
 */
public class RegisterCellPhoneErrorModel {

    @SerializedName("cellphone")
    private String[] mCellPhoneError;

    @SerializedName("error")
    private String[] mError;

    public boolean isCellPhoneError() {
        return mCellPhoneError != null && mCellPhoneError.length > 0;
    }

    public String getCellPhoneError() {
        if (isCellPhoneError())
            return mCellPhoneError[0];
        return "";
    }

    public String getError() {
        if (mError != null && mError.length > 0)
            return mError[0];
        return "";
    }
}
