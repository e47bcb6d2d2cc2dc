package com.valmenex.termius.libtermius.sftp;

public interface IGeneralCallback {

    void onSuccess();

    /**
     * code is an SFTP status code.
     */
    void onError(int code);
}
