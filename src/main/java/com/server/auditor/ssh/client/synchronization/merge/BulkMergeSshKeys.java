/*
 * Subclass of the generic bulk merge for ssh keys. It names the key adapter, takes the sshKeys ids
 * from a delete set, and builds a local key model from the downloaded label, passphrase, private
 * key and public key.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;
import com.server.auditor.ssh.client.utils.DateUtils2;

import java.util.Date;
import java.util.List;

/**
 * Merges downloaded ssh keys.
 */
public class BulkMergeSshKeys extends BulkMergeBase<SshKeyFullData, SshKeyDBModel> {

    public BulkMergeSshKeys() {
        super(SshKeyFullData.class);
    }

    @Override
    protected SshKeyDBAdapter getAdapter() {
        return AppComponent.getInstance().getSshKeyDBAdapter();
    }

    @Override
    protected List<Long> getDeletedIds(DeleteSet deleteSet) {
        return deleteSet.sshKeys;
    }

    @Override
    protected SshKeyDBModel createModel(SshKeyFullData data, SshKeyDBModel existing) {
        SshKeyDBModel model = new SshKeyDBModel(data.label, data.passphrase, data.privateKey,
                data.publicKey);
        // A key already stored locally keeps its stored date, so merging it again does not move
        // that date. A new key gets the current time in the stored UTC text form that
        // DateUtils2.fromDate produces.
        model.setDateTime(existing != null
                ? existing.getDateTime() : DateUtils2.fromDate(new Date()));
        return model;
    }
}
