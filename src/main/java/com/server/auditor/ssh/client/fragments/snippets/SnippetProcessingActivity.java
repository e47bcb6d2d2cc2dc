/*
 * Hosts the snippet run screen: on first creation it builds a run fragment from the intent extras
 * and adds it under FRAGMENT_TAG, and afterwards it passes back presses to that fragment. A host
 * id list, when present, decides the mode and brings the add-extension flag with it. Otherwise the
 * session id list is used. The drawer layout is reused only for its toolbar and content frame,
 * with the drawer kept shut.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.fragments.terminals.SnippetRunFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;

/**
 * Runs one snippet, either on new sessions to the hosts in "snippet_processing_host_ids_list" or
 * in the open sessions of "snippet_processing_session_ids_list", and shows the progress.
 */
public class SnippetProcessingActivity extends SshBaseFragmentActivity {

    private static final String EXTRA_SNIPPET_ITEM = "snippet_processing_snippet_item";
    private static final String EXTRA_ADD_EXTENSION = "snippet_processing_add_extension";
    private static final String EXTRA_HOST_IDS = "snippet_processing_host_ids_list";
    private static final String EXTRA_SESSION_IDS = "snippet_processing_session_ids_list";
    /**
     * The same tag adds the fragment in onCreate and finds it again in onBackPressed, so both must
     * use this constant.
     */
    private static final String FRAGMENT_TAG = "snippet_processing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer view is optional in the layout; when it exists it is locked closed so the
        // side menu cannot be swiped open here.
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After a recreation the fragment manager restores the fragment under its tag, so adding
        // another one here would stack a second run screen.
        if (savedInstanceState == null) {
            SnippetItem item = getIntent().getParcelableExtra(EXTRA_SNIPPET_ITEM);
            ArrayList<Integer> hostIds = getIntent().getIntegerArrayListExtra(EXTRA_HOST_IDS);
            SnippetRunFragment fragment;
            // Host ids win: if both lists are in the intent, the session ids are never read.
            if (hostIds != null) {
                boolean addExtension = getIntent().getBooleanExtra(EXTRA_ADD_EXTENSION, false);
                fragment = SnippetRunFragment.newInstance(item, addExtension, hostIds);
            } else {
                ArrayList<Integer> sessionIds = getIntent().getIntegerArrayListExtra(EXTRA_SESSION_IDS);
                // A missing session list becomes an empty one, so the fragment is never given
                // null.
                fragment = SnippetRunFragment.newInstance(item, sessionIds != null ? sessionIds : new ArrayList<Integer>());
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * While the run is in progress, back asks whether to cancel it; afterwards it closes.
     */
    @Override
    public void onBackPressed() {
        SnippetRunFragment fragment = (SnippetRunFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // With no fragment under the tag, for example before the transaction has run, back falls
        // through to the default behaviour.
        if (fragment != null) {
            fragment.onBackAction();
        } else {
            super.onBackPressed();
        }
    }
}
