/*
 * Shows a single-choice dialog of every region the AWS SDK enumerates, with the current one
 * checked, and writes the chosen name into the region LiveData. Picking an item closes the dialog
 * at once, while cancel leaves the value unchanged.
 */
package com.server.auditor.ssh.client.iaas.aws;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModelProviders;

import com.amazonaws.regions.Regions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsCredentialsViewModel;

/**
 * Dialog listing the AWS regions; the chosen region is written to the activity's
 * AwsCredentialsViewModel, whose observers update the forms.
 */
public class AwsRegionPicker {

    private final FragmentActivity activity;

    public AwsRegionPicker(FragmentActivity activity) {
        this.activity = activity;
    }

    public void show() {
        // The view model is scoped to the activity, so every fragment that asks for it shares this
        // same region LiveData.
        final MutableLiveData<String> region = ViewModelProviders.of(activity)
                .get(AwsCredentialsViewModel.class).getRegion();
        Regions[] regions = Regions.values();
        final String[] names = new String[regions.length];
        // Stays -1, so no item is checked, when the stored region is null or matches no region
        // name.
        int checked = -1;
        for (int i = 0; i < regions.length; i++) {
            names[i] = regions[i].getName();
            if (names[i].equals(region.getValue())) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_region)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    region.setValue(names[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
