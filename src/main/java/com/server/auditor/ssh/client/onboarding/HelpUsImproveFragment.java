/*
 * Shows a choice screen whose five buttons all route to this fragment's onClick, which picks the
 * next step from the clicked button's id. Each of the four reason buttons builds a
 * FeedbackContainerFragment around its own form layout and hands it to the host FeedbackActivity.
 * Any other id, including the skip button, finishes the host activity instead.
 */
package com.server.auditor.ssh.client.onboarding;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;

public class HelpUsImproveFragment extends Fragment implements View.OnClickListener {



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_us_improve, container, false);
        bindButtons(view);
        return view;
    }

    /**
     * Each lookup expects its id to exist in fragment_help_us_improve; a missing id yields null
     * and the matching setOnClickListener call below throws.
     */
    private void bindButtons(View view){
        final View notEnoughFeaturesButton = view.findViewById(R.id.help_not_enough_button);
        final View tooExpansiveButton = view.findViewById(R.id.help_to_expansive_button);
        final View notNowButton = view.findViewById(R.id.help_subscribe_later_button);
        final View otherButton = view.findViewById(R.id.help_other_button);
        final View noThanksButton = view.findViewById(R.id.skip_button);

        notEnoughFeaturesButton.setOnClickListener(this);
        tooExpansiveButton.setOnClickListener(this);
        notNowButton.setOnClickListener(this);
        otherButton.setOnClickListener(this);
        noThanksButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        FeedbackContainerFragment fragment;
        switch (v.getId()){
            case R.id.help_not_enough_button:
                fragment = FeedbackContainerFragment.newInstance(R.layout.onboarding_feedback_value);
                break;
            case R.id.help_to_expansive_button:
                fragment = FeedbackContainerFragment.newInstance(R.layout.onboarding_feedback_expansive);
                break;
            case R.id.help_subscribe_later_button:
                fragment = FeedbackContainerFragment.newInstance(R.layout.onboarding_feedback_subscribe_later);
                break;
            case R.id.help_other_button:
                fragment = FeedbackContainerFragment.newInstance(R.layout.onboarding_feedback_other);
                break;
            // Reached by the skip button or any unlisted id; returning here skips the cast below,
            // so this path works with any host activity.
            default:
                getActivity().finish();
                return;
        }
        // The cast assumes the host is a FeedbackActivity; any other host throws
        // ClassCastException here.
        FeedbackActivity activity = (FeedbackActivity) getActivity();
        activity.showFragment(fragment, true);
    }
}
