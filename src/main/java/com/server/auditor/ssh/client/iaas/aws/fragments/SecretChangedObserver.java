/*
 * LiveData observer that casts each secret-key value it receives to String and passes it, with its
 * fragment, to the import fragment's static secret-changed handler.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Observer;

public final class SecretChangedObserver implements Observer {

    private final AwsImportFragment fragment;

    public SecretChangedObserver(AwsImportFragment awsImportFragment) {
        this.fragment = awsImportFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        AwsImportFragment.lambdaSecretChanged(this.fragment, (String) obj);
    }
}
