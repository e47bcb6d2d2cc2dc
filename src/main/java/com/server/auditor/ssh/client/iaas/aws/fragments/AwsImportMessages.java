/*
 * Gives the base host chooser the string resource ids for its title: one for a single imported AWS
 * host and one for several.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.base.chooser.BaseHostChooserFragment;

public class AwsImportMessages extends BaseHostChooserFragment {

    @Override
    protected int getSingularTitleRes() {
        return R.string.aws_imported_one_host;
    }

    @Override
    protected int getPluralTitleRes() {
        return R.string.aws_imported_many_hosts;
    }
}
