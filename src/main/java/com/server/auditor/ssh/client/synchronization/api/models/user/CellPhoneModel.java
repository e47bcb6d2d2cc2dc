package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The phone number two-factor codes are sent to.
 */
public class CellPhoneModel {

    @Expose
    @SerializedName("cellphone")
    private String mCellPhone;

    public CellPhoneModel(String cellPhone) {
        mCellPhone = cellPhone;
    }
}
