/*
 * Compound view that edits an SSH config's mosh setting: a checkbox turns mosh on, and a command
 * field is shown only while it is checked. setConfig loads a SshProperties object into the widgets
 * and keeps a reference to it. saveToConfig writes the widget state back into that same object, so
 * setConfig must be called first. onMoshCheckedChanged keeps the command field's visibility and
 * enabled state in step with the checkbox and tells an optional OnMoshEnabledListener.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class MoshEditorLayout extends LinearLayout {
    private Context context;
    private TextView learnMoreLink;
    private CheckBox useMoshCheckBox;
    private MaterialEditText moshCommandEditText;
    private TextInputLayout moshAnimatedLayout;
    private OnMoshEnabledListener onMoshEnabledListener;
    private SshProperties config;

    public MoshEditorLayout(Context context) {
        super(context);
        init(context);
    }

    public MoshEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MoshEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LinearLayout itemLayout = (LinearLayout)LayoutInflater.from(this.context).inflate(R.layout.mosh_editor_item_layout, this);
        learnMoreLink = itemLayout.findViewById(R.id.mosh_learn_more_link);
        useMoshCheckBox = itemLayout.findViewById(R.id.checkbox_use_mosh);
        moshCommandEditText = itemLayout.findViewById(R.id.mosh_command_edit_text);
        moshAnimatedLayout = itemLayout.findViewById(R.id.mosh_editor_animated_layout);
        setListeners();
    }

    /**
     * Starts an ACTION_VIEW intent so the system opens the project's website. The View parameter
     * matches a click handler's shape and is unused.
     */
    void openMoshWebsite(View view) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://mosh.org/"));
        context.startActivity(intent);
    }

    /**
     * The field is disabled and hidden together when unchecked. The listener is optional, so a
     * null one is skipped.
     */
    void onMoshCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        moshCommandEditText.setEnabled(isChecked);
        if (isChecked) showMoshCommand(); else hideMoshCommand();
        if (onMoshEnabledListener != null) {
            onMoshEnabledListener.onMoshEnabled(isChecked);
        }
    }

    private void setListeners() {
        useMoshCheckBox.setOnCheckedChangeListener(new MoshCheckedChangeListener(this));
        learnMoreLink.setOnClickListener(new OpenMoshWebsiteClickListener(this));
    }

    private void showMoshCommand() {
        moshAnimatedLayout.setVisibility(VISIBLE);
    }

    private void hideMoshCommand() {
        moshAnimatedLayout.setVisibility(GONE);
    }

    /**
     * When unchecked, the command is saved as null rather than as the field's leftover text. For
     * example, unchecked with "mosh-server" typed stores useMosh false and a null command.
     */
    public void saveToConfig() {
        config.setUseMosh(useMoshCheckBox.isChecked());
        config.setMoshServerCommand(useMoshCheckBox.isChecked() ?
                moshCommandEditText.getEditableText().toString() : null);
    }

    public boolean isMoshEnabled() {
        return useMoshCheckBox.isChecked();
    }

    /**
     * setChecked notifies the checkbox's change listener when the state changes. The command text
     * is loaded only when mosh is on; otherwise the field keeps whatever text it already had.
     */
    public void setConfig(SshProperties config) {
        this.config = config;
        useMoshCheckBox.setChecked(this.config.isUseMosh());
        if (this.config.isUseMosh()) {
            showMoshCommand();
            moshCommandEditText.setText(this.config.getMoshServerCommand());
        } else {
            hideMoshCommand();
        }
    }

    public void setOnMoshEnabledListener(OnMoshEnabledListener onMoshEnabledListener) {
        this.onMoshEnabledListener = onMoshEnabledListener;
    }

    public interface OnMoshEnabledListener {
        void onMoshEnabled(boolean isChecked);
    }
}
