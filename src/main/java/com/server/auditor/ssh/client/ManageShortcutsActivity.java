/*
 * Shows ShortcutsFragment in the shared drawer layout, with the drawer locked shut and an up arrow
 * in the toolbar.
 */
package com.server.auditor.ssh.client;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsFragment;

public class ManageShortcutsActivity  extends SshBaseFragmentActivity {
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // findViewById returns null if drawer_main has no view with this id; the lock is then
        // skipped instead of crashing.
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The up arrow is handled in the base class's onOptionsItemSelected, which finishes with
        // RESULT_CANCELED.
        setupToolbar();

        ShortcutsFragment mainFragment = new ShortcutsFragment();
        // The fragment is not put on the back stack, so on Back the base onBackPressed finishes
        // the activity instead of popping it.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, mainFragment)
                .commit();
    }
}
