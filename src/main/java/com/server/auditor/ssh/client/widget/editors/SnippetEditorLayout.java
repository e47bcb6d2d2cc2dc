/*
 * Lets the user attach, replace or detach the startup snippet on the connection properties being
 * edited, and shows a snippet inherited from a group as a hint. initViews wires the editing clicks
 * only when both the base and extended feature flags are on; otherwise it shows a premium title
 * and only the attach button responds. Attaching opens SnippetSelectFragment in the content frame;
 * a choice is stored through setStartupSnippet and the picker is popped. Detaching clears the
 * config's snippet and, with a group set, reloads the group's snippet as a hint. setConfig and
 * setFragmentManager must be called before any click.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.tags.SingleChoiceFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetSelectFragment;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.animation.CardFlipAnimation;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

public class SnippetEditorLayout extends ConstraintLayout {
    private TextView snippetTextView;
    private TextView snippetFieldLabel;
    private TextView premiumTitle;

    private ConstraintLayout root;

    private ConstraintLayout sshSnippetLayout;
    private RelativeLayout flipAnimationLayout;
    private ImageButton detachButton;
    private ImageButton attachButton;

    private FragmentManager fragmentManager;

    private final Context context;

    /**
     * Properties under edit; non-forced setStartupSnippet calls write into it, and
     * setMergeStartupSnippet reads it, so it must be set first.
     */
    private ConnectionProperties  config;

    /**
     * Group whose stored SSH properties supply the inherited snippet after a detach; when null,
     * nothing is reloaded.
     */
    private GroupDBModel group;

    public SnippetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SnippetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SnippetEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * A single instance serves the row, the attach button and the detach button, and dispatches on
     * the clicked view's id.
     */
    private class SnippetButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.ssh_attach_snippet_button:
                case R.id.ssh_snippet_layout:
                    showSnippetSelection();
                    break;
                case R.id.ssh_detach_snippet_button:
                    // The non-forced null call clears the config's snippet and flips the buttons
                    // back with animation; the group's snippet is then loaded only as a hint.
                    setStartupSnippet(null, false, true);
                    if (group != null)
                        loadSnippetFromHost();
                    break;
            }
        }
    }

    /**
     * With animation, the card flip runs between the attach and detach buttons, reversed when
     * there is no snippet. Without animation, only a present snippet swaps the buttons; a null
     * snippet leaves them as they are.
     */
    private void updateSnippetViews (SnippetItem snippetItem, boolean animate) {
        if (animate) {
            CardFlipAnimation flipAnimation = new CardFlipAnimation(attachButton, detachButton);

            if (snippetItem == null) {
                flipAnimation.reverse();
            }

            flipAnimationLayout.startAnimation(flipAnimation);
        } else if (snippetItem != null){
            attachButton.setVisibility(View.GONE);
            detachButton.setVisibility(View.VISIBLE);
        }
    }

    static void openOnboarding(View v) {
        // Casts the view's context to Activity, so it must be called from a view inside an
        // Activity; passes a fixed request code.
        OnboardingActivity.start((Activity) v.getContext(), 100);
    }

    private void initViews() {
        root = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.snippet_editor_item_layout, this);

        sshSnippetLayout = (ConstraintLayout) root.findViewById(R.id.ssh_snippet_layout);
        snippetFieldLabel = (TextView) root.findViewById(R.id.snippet_field_label);
        snippetTextView = (TextView) root.findViewById(R.id.ssh_snippet_text_view);
        premiumTitle = (TextView) root.findViewById(R.id.premium_title);

        flipAnimationLayout = (RelativeLayout) root.findViewById(R.id.ssh_flip_animation_snippet_layout);
        attachButton = (ImageButton) root.findViewById(R.id.ssh_attach_snippet_button);
        detachButton = (ImageButton) root.findViewById(R.id.ssh_detach_snippet_button);

        AppSettings appSettings = AppSettings.getInstance();

        // Both flags must be on for the row to be editable.
        if (appSettings.isBaseFeatureEnabled() && appSettings.isExtendedFeatureEnabled()) {

            premiumTitle.setVisibility(GONE);

            snippetFieldLabel.setHintTextColor(ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_text_color));
            attachButton.setBackgroundResource(R.drawable.circle_btn_selector);

            SnippetButtonClickListener listener = new SnippetButtonClickListener();

            sshSnippetLayout.setOnClickListener(listener);
            attachButton.setOnClickListener(listener);
            detachButton.setOnClickListener(listener);

        } else {
            premiumTitle.setVisibility(VISIBLE);
            snippetFieldLabel.setHintTextColor(ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_inactive_text_color));

            attachButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            // In the locked state only the attach button gets a listener; the row and the detach
            // button stay inert.
            attachButton.setOnClickListener(SnippetClickListener.INSTANCE);
        }
    }

    private void loadSnippetFromHost() {
        // Looks up the SSH properties stored for the group's database id and routes their startup
        // snippet through the merge path, so it only fills the hint.
        setMergeStartupSnippet(HostUtils.getSshProperties(Long.valueOf(group.getIdInDatabase())).getStartupSnippet());
    }

    public void setFragmentManager(FragmentManager fm, GroupDBModel group) {
        this.fragmentManager = fm;
        this.group = group;
    }

    protected void showSnippetSelection() {
        SnippetSelectFragment fragment = new SnippetSelectFragment();
        // SingleChoiceFragment hands back an untyped choice; onChoice casts it to SnippetItem,
        // stores it with animation and pops the picker that the transaction below added to the
        // back stack.
        fragment.setChoiceListener(new SingleChoiceFragment.ChoiceListener () {
            public void onSnippetChosen(SnippetItem snippet) {
                setStartupSnippet(snippet, false, true);
                fragmentManager.popBackStack();
            }

            @Override
            public void onChoice(Object snippet) {
                onSnippetChosen((SnippetItem) snippet);
            }
        });

        // The back-stack entry is what the popBackStack in the choice callback removes to return
        // to the editor.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null)
                .commit();
    }

    /**
     * Any ConnectionProperties subtype is accepted and kept as the base type.
     */
    public <T extends ConnectionProperties> void setConfig(T config) {
        this.config = config;
    }

    public void setMergeStartupSnippet(SnippetItem snippet) {

        // Returns without change when the config already holds its own startup snippet, so an
        // inherited one never replaces it; otherwise the snippet is applied as forced and without
        // animation, which fills only the hint.
        if (config.getStartupSnippet() != null ||
                config != null && config.getStartupSnippet() != null) {
            return;
        }
        setStartupSnippet(snippet, true, false);
    }

    public void setStartupSnippet(SnippetItem snippet, boolean forced, boolean animate) {
        // Forced with a snippet shows its title as the hint only, leaving the text and the config
        // unchanged.
        if (forced && snippet != null) {
            snippetTextView.setHint(snippet.getTitle());
        } else {
            snippetTextView.setHint("");
            // Forced calls, including a forced null, do not write the config; they only clear the
            // hint, set the text and update the buttons.
            if (!forced) {
                config.setStartupSnippet(snippet);
            }

            if (snippet != null) {
                snippetTextView.setText(snippet.getTitle());
                // Keeps the SnippetItem on the view next to its displayed title.
                snippetTextView.setTag(snippet);
            } else {
                snippetTextView.setText("");
            }

            updateSnippetViews(snippet, animate);
        }
    }
}
