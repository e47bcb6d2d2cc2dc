/*
 * Builds the feedback page with HelpPage, whose button opens a mail draft to the support address
 * with a preset subject. It then adds a second button that asks the drawer activity to show help.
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
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

/**
 * The "help and feedback" drawer section: a short text, a button that writes a mail to support
 * and one that opens the help page.
 */
public class FeedbackFragment extends Fragment implements ItemTyped {

    @Override
    public int getItemType() {
        return R.string.feedback_title;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // ACTION_SENDTO with a mailto: URI offers only apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        // The cast holds because HelpPage.create returns a LinearLayout, so the help button lands
        // below the mail button.
        ViewGroup page = (ViewGroup) HelpPage.create(inflater.getContext(), R.string.feedback_text,
                R.string.feedback_send_button, intent);
        Button help = new Button(inflater.getContext());
        help.setText(R.string.help_title);
        // The activity is cast only when the button is clicked, so at that point the fragment must
        // be attached to SshNavigationDrawerActivity.
        help.setOnClickListener(v -> ((SshNavigationDrawerActivity) getActivity()).openHelp());
        page.addView(help);
        return page;
    }
}
