/*
 * Host editor that binds the same views as SshHostFragment, then hides the optional section.
 */
package com.server.auditor.ssh.client.fragments.connection2;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public class HostEditorWithoutPort extends SshHostFragment {
    public HostEditorWithoutPort(Context context, FragmentManager fragmentManager, GroupDBModel group, View view) {
        super(context, fragmentManager, group, view);
    }

    @Override
    protected void bindViews(View hostFragmentBaseView) {
        // The parent's bindViews runs first, so the views it binds are in place before the
        // optional layout is hidden.
        super.bindViews(hostFragmentBaseView);
        optionalLayout.setVisibility(View.GONE);
    }
}
