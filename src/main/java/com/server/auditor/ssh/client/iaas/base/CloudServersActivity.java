/*
 * Hosts the cloud import screens in a single content frame and picks the first screen from the
 * launching intent's action. It keeps the toolbar title in step with whichever fragment is in that
 * frame. applyTitle runs each time a fragment is shown, on every back-stack change, and after the
 * activity is recreated. Every fragment placed in the frame must implement ItemTyped, because the
 * casts in showFragment and in the back-stack listener throw ClassCastException for any other
 * fragment.
 */
package com.server.auditor.ssh.client.iaas.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsImportFragment;
import com.server.auditor.ssh.client.iaas.digitalocean.fragments.ImportOptionsFragment;
import com.server.auditor.ssh.client.f.ItemTyped;

public class CloudServersActivity extends SshBaseFragmentActivity {
    static final String ACTION_DO = "action_do";
    static final String ACTION_AWS = "action_aws";

    /**
     * Treats getItemType() as a string resource id for the title. A null item, a missing action
     * bar or a value of 0 leaves the current title as it is.
     */
    private void applyTitle(ItemTyped item) {
        if (item == null) {
            return;
        }

        final int titleRes = item.getItemType();
        if (getSupportActionBar() != null && titleRes != 0)
            getSupportActionBar().setTitle(titleRes);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void setupBackStackListener() {
        // Fires after pushes and after pops, so after a back press the title follows the fragment
        // that is visible again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                applyTitle((ItemTyped) fragment);
            }
        });
    }

    protected void showFragment(Fragment fragment, boolean addToBackStack) {
        // The title is read from the fragment passed in rather than from the frame, because
        // commit() runs the transaction later and findFragmentById would still return the old
        // fragment.
        applyTitle((ItemTyped) fragment);
        FragmentTransaction trn =  getSupportFragmentManager().beginTransaction();
        trn.replace(R.id.content_frame, fragment);
        // The initial screens pass false, so pressing back from them finishes the activity instead
        // of leaving an empty frame.
        if (addToBackStack) trn.addToBackStack(null);
        trn.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_servers_activity);

        setupToolbar();
        setupBackStackListener();

        // On recreation the FragmentManager restores the fragment by itself, so only the title is
        // set again; showing a new fragment here would put a second copy over it.
        if (savedInstanceState != null) {
            applyTitle((ItemTyped) getSupportFragmentManager().findFragmentById(R.id.content_frame));
            return;
        }

        // The intent must carry an action, because switching on a null String throws
        // NullPointerException. Any action other than the two constants leaves the frame empty.
        switch (getIntent().getAction()) {
            case ACTION_DO:
                showFragment(new ImportOptionsFragment(), false);
                break;
            case ACTION_AWS:
                String awsAcccessKey = preferences.getString("key_access_s3", "");
                String awsSecretKey = preferences.getString("key_secret_s3", "");

                // The flag is true only when both stored values are non-empty, for example access
                // "A" with secret "" gives false.
                boolean isKeysPresented = !(TextUtils.isEmpty(awsAcccessKey) || TextUtils.isEmpty(awsSecretKey));
                showFragment(AwsImportFragment.newInstance(isKeysPresented), false);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back: it pops the fragment back stack if it has
        // entries, otherwise it closes the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
