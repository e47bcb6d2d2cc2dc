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

/** The "help and feedback" drawer section: a short text and a button that writes a mail to support. */
public class FeedbackFragment extends Fragment implements ItemTyped {

    @Override
    public int getItemType() {
        return R.string.feedback_title;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        return HelpPage.create(inflater.getContext(), R.string.feedback_text, R.string.feedback_send_button, intent);
    }
}
