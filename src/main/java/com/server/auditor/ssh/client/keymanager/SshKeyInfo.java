/*
 * Gives a small read-only view of a stored key for display. It copies the database id (cast to
 * int), the label and the key type, and substitutes "Unknown" when the type is null or empty.
 */
package com.server.auditor.ssh.client.keymanager;

import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyInfo {
    private int id;
    private String label;
    private String keyType;

    public SshKeyInfo(SshKeyDBModel sshKeyDBModel) {
        id = (int) sshKeyDBModel.getIdInDatabase();
        label = sshKeyDBModel.getLabel();
        keyType = sshKeyDBModel.getKeyType();
        if (TextUtils.isEmpty(keyType)) {
            keyType = "Unknown";
        }
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getKeyType() {
        return keyType;
    }
}
