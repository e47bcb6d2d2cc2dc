/*
 * Shows a confirmation after a team invitation: a message naming the selected team from the
 * activity-scoped TeamCreationViewModel, plus two controls that end the hosting activity. The
 * close icon finishes with result code 0 and the return button with -1, so the caller can tell the
 * two apart. onCreateView must run first to get the view model. Views are reached through an id
 * cache that is cleared in onDestroyView.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.button.MaterialButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class TeamInvitationSentFragment extends Fragment {
    /**
     * Null if onCreateView ran without an activity, in which case onViewCreated throws.
     */
    private TeamCreationViewModel viewModel;

    private HashMap _$_findViewCache;

    /**
     * Caches each view found under getView() by id, and returns null while there is no view.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View)this._$_findViewCache.get(Integer.valueOf(id));
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this._$_findViewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    public void _$_clearFindViewByIdCache() {
        if (this._$_findViewCache != null) {
            this._$_findViewCache.clear();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        FragmentActivity it = this.getActivity();
        if (it != null) {
            // Activity scope means this is the same instance that any other fragment of the
            // activity gets.
            ViewModel model = ViewModelProviders.of(it).get(TeamCreationViewModel.class);
            Intrinsics.checkExpressionValueIsNotNull((Object)model, "ViewModelProviders.of(it\u2026ionViewModel::class.java)");
            this.viewModel = (TeamCreationViewModel)model;
        }

        return inflater.inflate(R.layout.team_invitation_sent_fragment_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this._$_clearFindViewByIdCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        SpannableStringBuilder message = new SpannableStringBuilder((CharSequence)this.getString(R.string.we_ve_sent_instructions_to));
        message.append((CharSequence)"\n");
        // The team name starts after the newline. For example, a 30-char prompt makes greenStart
        // 31, and a team named "ops" gives greenEnd 34, so only the name is colored.
        int greenStart = message.length();
        TeamCreationViewModel teamCreationViewModel = this.viewModel;
        if (teamCreationViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        }
        message.append((CharSequence)teamCreationViewModel.getSelectedTeam());
        int greenEnd = message.length();
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so the color covers exactly the team name's range.
        message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(view.getContext(), R.color.white)), greenStart, greenEnd, 33);
        ((AppCompatTextView)_$_findCachedViewById(R.id.we_ve_sent_instructions))
                .setText((CharSequence)message, TextView.BufferType.SPANNABLE);
        ((ImageView)_$_findCachedViewById(R.id.close_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Result code 0 is Activity.RESULT_CANCELED. getActivity is null-checked before
                // each call because the fragment may no longer be attached.
                FragmentActivity it = TeamInvitationSentFragment.this.getActivity();
                if (it != null) {
                    it.setResult(0);
                }

                it = TeamInvitationSentFragment.this.getActivity();
                if (it != null) {
                    it.finish();
                }

            }
        }));
        ((MaterialButton)_$_findCachedViewById(R.id.return_to_termius_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // -1 is Activity.RESULT_OK, which is what tells this button's outcome apart from
                // the close icon's.
                FragmentActivity it = TeamInvitationSentFragment.this.getActivity();
                if (it != null) {
                    it.setResult(-1);
                }

                it = TeamInvitationSentFragment.this.getActivity();
                if (it != null) {
                    it.finish();
                }

            }
        }));
    }
}
