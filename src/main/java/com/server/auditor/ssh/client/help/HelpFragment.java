/*
 * Shows the help text with a button that opens the help address from resources in whatever app
 * handles ACTION_VIEW, using the page that HelpPage builds.
 */
package com.server.auditor.ssh.client.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.f.ItemTyped;

/** Help page: a short text and a button that opens the help site in the browser. */
public class HelpFragment extends Fragment implements ItemTyped {

    @Override
    public int getItemType() {
        return R.string.help_title;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
        return HelpPage.create(inflater.getContext(), R.string.help_text, R.string.help_open_button, intent);
    }
}
