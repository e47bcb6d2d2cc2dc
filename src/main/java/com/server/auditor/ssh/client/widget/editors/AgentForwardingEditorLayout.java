/*
 * Shows an agent-forwarding checkbox bound to an SshProperties object, enabled only when the app
 * settings report both a premium account and premium availability. initViews inflates the layout
 * and applies that premium state once, at construction. setConfig must run before
 * saveUseAgentForwarding, which writes the checkbox state back into the stored properties. Without
 * premium, the checkbox is disabled, a premium label is shown, and setConfig does not copy the
 * stored value into the checkbox.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class AgentForwardingEditorLayout extends ConstraintLayout {
    private Context context;
    private SshProperties sshProperties;
    private CheckBox agentForwardingCheckBox;
    private TextView agentForwardingTitle;
    private TextView premiumTitle;

    public AgentForwardingEditorLayout(Context context) {
        super(context);
        initViews(context);
    }

    public AgentForwardingEditorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AgentForwardingEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflating with this as root and attachToRoot true returns this view itself, so the cast
     * holds and findViewById searches the inflated children. The premium check runs only here, so
     * a later change in account state shows only in a newly created view.
     */
    private void initViews(Context context) {
        this.context = context;

        ConstraintLayout items = (ConstraintLayout) LayoutInflater.from(this.context).inflate(R.layout.agent_forwarding_editor_item_layout, this);
        agentForwardingTitle = items.findViewById(R.id.title_agent_forwarding);
        premiumTitle = items.findViewById(R.id.premium_title);
        agentForwardingCheckBox = items.findViewById(R.id.checkbox_use_agent_forwarding);

        if (AppSettings.getInstance().isPremiumAccount() && AppSettings.getInstance().isPremiumAvailable()) {
            premiumTitle.setVisibility(GONE);
            agentForwardingTitle.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));
            agentForwardingCheckBox.setEnabled(true);
        } else {
            premiumTitle.setVisibility(VISIBLE);
            agentForwardingTitle.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            agentForwardingCheckBox.setEnabled(false);
        }
    }

    /**
     * Throws NullPointerException if setConfig has not been called first, because sshProperties is
     * only assigned there.
     */
    public void saveUseAgentForwarding() {
        sshProperties.setUseAgentForwarding(agentForwardingCheckBox.isChecked());
    }

    public void setConfig(SshProperties sshProperties) {
        this.sshProperties = sshProperties;

        // Only premium users see the stored value; otherwise the disabled checkbox keeps whatever
        // state it had.
        if (AppSettings.getInstance().isPremiumAccount() && AppSettings.getInstance().isPremiumAvailable()) {
            agentForwardingCheckBox.setChecked(this.sshProperties.isUseAgentForwarding());
        }
    }
}
