/*
 * Shows one variant of the trial feedback form, chosen by the layout id passed to newInstance, and
 * posts the answer to the server. onCreate turns that layout id into a TrialFeedback reason stored
 * in a FeedbackContainerViewModel. The model also holds the text and the notify-me choice across
 * configuration changes. onCreateView takes its root from the superclass and wires the views to
 * the model. Submitting through the button or the send menu item validates the text, enqueues the
 * post and finishes the activity. The bottom link leaves the flow, sometimes opening the premium
 * features list first.
 */
package com.server.auditor.ssh.client.onboarding;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialFeedback;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackContainerFragment extends OnboardingFragment {

    private MaterialEditText feedbackText;
    private FeedbackContainerViewModel viewModel;

    /**
     * The layout id goes under the LAYOUT key, which onCreate reads back.
     */
    public static FeedbackContainerFragment newInstance(int layoutID) {
        FeedbackContainerFragment fragment = new FeedbackContainerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("LAYOUT", layoutID);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Clears any earlier error, then sends the model's current reason, notify flag and text. The
     * call is asynchronous and both callbacks are empty, so the activity finishes right after
     * enqueueing and the outcome is never shown.
     */
    private void submitFeedback() {
        if (feedbackText != null) {
            feedbackText.setError(null);
        }

        String text = viewModel.getFeedbackText();
        boolean notifyMe = viewModel.isNotifyMe();
        TrialFeedback.Reasons reason = viewModel.getReason();

        RetrofitHelper.getRestInterfacev3().postTrialFeedback(new TrialFeedback(reason, notifyMe, text))
                .enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {

            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {

            }
        });
        getActivity().finish();
    }

    private void setupViews(View v) {
        View submitButton = v.findViewById(R.id.submit_feedback);
        View bottomLinkTextView = v.findViewById(R.id.bottom_link);
        Switch notifyMeSwitcher = (Switch) v.findViewById(R.id.notify_me_switch);
        // The switch starts from the model, so a recreated view keeps the earlier choice.
        notifyMeSwitcher.setChecked(viewModel.isNotifyMe());

        feedbackText = (MaterialEditText) v.findViewById(R.id.onboarding_feedback_text);
        // Only some feedback layouts contain a text field
        if (feedbackText != null) {
            // The text is restored before the watcher is attached; every later edit is copied into
            // the model.
            feedbackText.setText(viewModel.getFeedbackText());
            feedbackText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    viewModel.setFeedbackText(s.toString());
                }
            });
        }
        // Each listener is given this fragment.
        notifyMeSwitcher.setOnCheckedChangeListener(new FeedbackNotifyCheckedListener(this));
        submitButton.setOnClickListener(new FeedbackSubmitClickListener(this));
        bottomLinkTextView.setOnClickListener(new FeedbackBottomLinkClickListener(this));
    }

    void onNotifyCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        viewModel.setNotifyMe(isChecked);
    }

    void onBottomLinkClick(View v) {
        TextView linkView = (TextView) v;
        // Any link whose text differs from the not_interested_take_me_home_check string opens the
        // premium features list first. Every path then finishes the activity.
        if (!linkView.getText().toString().equals(getResources().getText(R.string.not_interested_take_me_home_check))) {
            TermiusPremiumFeaturesListActivity.launch(getContext(), true);
        }
        getActivity().finish();
    }

    void onSubmitClick(View v) {
        // Layouts without a text field submit without validation. With a text field, null or empty
        // text shows the required-field error and stops.
        if (feedbackText != null && TextUtils.isEmpty(viewModel.getFeedbackText())) {
            feedbackText.setError(getString(R.string.required_field));
            return;
        }
        submitFeedback();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProviders.of(this) scopes the model to this fragment, so its values survive
        // rotation and view recreation.
        viewModel = ViewModelProviders.of(this).get(FeedbackContainerViewModel.class);
        Bundle arguments = getArguments();
        // The fragment adds feedback_other_menu, which carries the send item.
        setHasOptionsMenu(true);
        if (arguments != null) {
            int layoutID = arguments.getInt("LAYOUT");
            // Example: onboarding_feedback_value maps to not_enough. Unknown ids and missing
            // arguments leave the default reason, other.
            switch (layoutID) {
                case R.layout.onboarding_feedback_expansive:
                    viewModel.setReason(TrialFeedback.Reasons.expensive);
                    break;
                case R.layout.onboarding_feedback_not_subsctibtion:
                    viewModel.setReason(TrialFeedback.Reasons.payment_model);
                    break;
                case R.layout.onboarding_feedback_other:
                    viewModel.setReason(TrialFeedback.Reasons.other);
                    break;
                case R.layout.onboarding_feedback_subscribe_later:
                    viewModel.setReason(TrialFeedback.Reasons.subscribe_later);
                    break;
                case R.layout.onboarding_feedback_value:
                    viewModel.setReason(TrialFeedback.Reasons.not_enough);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feedback_other_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setupViews runs only when the superclass returns a view.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root != null) {
            setupViews(root);
        }
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send) {
            // This is the same check as in onSubmitClick. Returning false leaves the selection
            // unhandled.
            if (feedbackText != null && TextUtils.isEmpty(viewModel.getFeedbackText())) {
                feedbackText.setError(getString(R.string.required_field));
                return false;
            }
            submitFeedback();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.send);
        // feedbackText is non-null only when the layout has a text field, so send shows only for
        // those layouts.
        item.setVisible(feedbackText != null);
    }

    public static class FeedbackContainerViewModel extends ViewModel {

        /**
         * Defaults are: reason other, notify-me on, and text null until the user types.
         * TextUtils.isEmpty treats null as empty.
         */
        private TrialFeedback.Reasons reason = TrialFeedback.Reasons.other;
        private String feedbackText;
        private boolean notifyMe = true;

        public void setReason(TrialFeedback.Reasons reason) {
            this.reason = reason;
        }

        public void setFeedbackText(String feedbackText) {
            this.feedbackText = feedbackText;
        }

        public void setNotifyMe(boolean notifyMe) {
            this.notifyMe = notifyMe;
        }

        public TrialFeedback.Reasons getReason() {
            return reason;
        }

        public String getFeedbackText() {
            return feedbackText;
        }

        public boolean isNotifyMe() {
            return notifyMe;
        }
    }
}
