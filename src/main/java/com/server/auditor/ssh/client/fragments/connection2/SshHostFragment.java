/*
 * Edits the SSH settings of a host or group by binding the SSH editor views, filling them from an
 * SshProperties object and writing them back into that object on request. The expected order is
 * bindViews, then setProperties or populateEditors (which creates empty properties when none are
 * set), then optionally mergeFromModel to show inherited values, and finally getProperties, which
 * saves the fields. The properties field is shared with the identity listener, which writes
 * identity changes straight into it. The Proxy and Mosh editors hide each other, both when editors
 * are populated and through the listeners set in bindViews.
 */
package com.server.auditor.ssh.client.fragments.connection2;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.chaining.ChainingHostsEditFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;
import com.server.auditor.ssh.client.widget.editors.AgentForwardingEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ChainingHostsEditorLayout;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;
import com.server.auditor.ssh.client.widget.editors.MoshEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ProxyEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;

public class SshHostFragment extends HostEditorBase<SshProperties> {

    protected EnvironmentVariablesEditorLayout environmentVariablesLayout;
    /** The optional port row, which HostEditorWithoutPort hides. */
    protected View optionalLayout;

    /**
     * Some setters null-check this editor so they can run before bindViews;
     * setOnChainHostSavedListener and setEditedHost do not, so they need bindViews to have run
     * first.
     */
    private ChainingHostsEditorLayout chainingHostsLayout;
    private SnippetEditorLayout snippetLayout;
    private ProxyEditorLayout proxyLayout;
    private AgentForwardingEditorLayout agentForwardingLayout;
    private MoshEditorLayout moshLayout;

    public SshHostFragment(Context context, FragmentManager fragmentManager, GroupDBModel editedHost, View toolbarPadding) {
        super(context, fragmentManager, editedHost, toolbarPadding);
    }

    /**
     * Looks up the SSH properties stored under the model's database id, or uses empty
     * SshProperties when the model is null or has none, and offers them as inherited defaults.
     * Local values win: the port hint is set only when the port field is empty (a stored 2222
     * becomes the hint, otherwise 22), and charset and font are merged only when unset locally. It
     * reads properties directly, so setProperties or populateEditors must run first.
     */
    public void mergeFromModel(GroupDBModel model) {
        SshProperties propertiesToMerge;
        if (model != null && HostUtils.getSshProperties(model.getIdInDatabase()) != null) {
            propertiesToMerge = HostUtils.getSshProperties(model.getIdInDatabase());
        } else {
            propertiesToMerge = new SshProperties();
        }

        if (TextUtils.isEmpty(getPort())) {
            setPortHint(propertiesToMerge.getPort() != null ? propertiesToMerge.getPort() : 22);
        }

        // Identity, startup snippet and proxy are always passed on as merge values; the editors
        // themselves decide how to show them.
        identityEditor.setMergeIdentity(propertiesToMerge.getIdentity());
        if (TextUtils.isEmpty(properties.getCharset())) {
            charsetEditor.setCharset(propertiesToMerge.getCharset(), true);
        }
        if (properties.getFontSize() == null || TextUtils.isEmpty(properties.getColorScheme())){
            fontEditor.setFontSizeAndColor(propertiesToMerge.getColorScheme());
        }
        snippetLayout.setMergeStartupSnippet(propertiesToMerge.getStartupSnippet());
        proxyLayout.setMergeProxy(propertiesToMerge.getProxy());
    }

    public void setChainingHost(ChainingHost chainingHost) {
        if (chainingHostsLayout != null) {
            chainingHostsLayout.setChainingHost(chainingHost);
        }
    }

    public void setOnChainHostSavedListener(ChainingHostsEditFragment.OnChainHostSavedListener listener) {
        chainingHostsLayout.setOnChainHostSavedListener(listener);
    }

    public void setEditedHost(Host host) {
        chainingHostsLayout.setEditedHost(host);
    }

    public void setProperties(SshProperties properties) {
        this.properties = properties;
    }

    public void setChainingHostsVisibility(int visibility) {
        if (chainingHostsLayout != null) {
            chainingHostsLayout.setVisibility(visibility);
        }
    }

    public void setMoshVisibility(int moshVisibility) {
        if (moshLayout != null) {
            moshLayout.setVisibility(moshVisibility);
        }
    }

    /**
     * Returns nothing: it forwards the given string to the chaining-hosts editor's setHost, and it
     * is skipped when that editor is not bound.
     */
    public void isValidPort(String portNumber) {
        if (chainingHostsLayout != null) {
            chainingHostsLayout.setHost(portNumber);
        }
    }

    public void setChainingHostsEnabled(boolean enabled) {
        // The enabled state changes only for a logged-in pro user; otherwise the call leaves the
        // editor as it was.
        if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().isProUser() && chainingHostsLayout != null) {
            chainingHostsLayout.setEnabled(enabled);
        }
    }

    @Override
    public void populateEditors() {
        if (properties == null) {
            properties = new SshProperties();
        }
        // A null or zero port leaves the port field as it is; a port of 2222 is written as the
        // text "2222".
        if (properties.getPort() != null && properties.getPort() != 0) {
            setPort(String.format("%s", properties.getPort()));
        }

        // Each editor gets the same properties object as its config, so edits made in those
        // editors land directly in properties.
        snippetLayout.setConfig(properties);
        snippetLayout.setStartupSnippet(properties.getStartupSnippet(), false, false);

        proxyLayout.setConfig(properties);
        proxyLayout.setProxy(properties.getProxy(), false, false);

        moshLayout.setConfig(properties);

        agentForwardingLayout.setConfig(properties);

        // Proxy and Mosh exclude each other: an enabled one hides the other
        proxyLayout.setVisibilityProxyLayout(moshLayout.isMoshEnabled() ? View.GONE : View.VISIBLE);
        moshLayout.setVisibility(proxyLayout.hasProxy() ? View.GONE : View.VISIBLE);

        environmentVariablesLayout.setConfig(properties);
        environmentVariablesLayout.setVariables(properties.getEnvironmentVariables());
        super.populateEditors();
    }

    /**
     * Saves the fields first, so the returned object is null whenever the editor is not enabled.
     */
    public SshProperties getProperties() {
        saveProperties();

        return properties;
    }

    /**
     * Valid input means only that the editor is enabled; no field content is checked here.
     */
    public boolean hasValidInput() {
        return isEnabled();
    }

    @Override
    protected void bindViews(View view) {
        container = (LinearLayout) view.findViewById(R.id.expandable_ssh);
        portField = (MaterialEditText) view.findViewById(R.id.ssh_port_edit_text);
        // optionalLayout is the port field itself, not a separate container.
        optionalLayout = portField;

        identityEditor = (IdentityEditorLayout) view.findViewById(R.id.ssh_identity_editor_layout);
        identityEditor.setup(fragmentManager, editedHost);
        identityEditor.setFieldIds(true, R.id.ssh_username_edit_text, R.id.ssh_password_edit_text);
        // Identity changes are written straight into properties, so properties must be non-null by
        // the time the user picks an identity.
        identityEditor.setIdentityChangedListener(this::applyIdentity);

        chainingHostsLayout = (ChainingHostsEditorLayout) view.findViewById(R.id.ssh_chaining_hosts_editor_layout);
        chainingHostsLayout.setFragmentManager(fragmentManager);

        snippetLayout = (SnippetEditorLayout) view.findViewById(R.id.ssh_snippet_editor_layout);
        snippetLayout.setFragmentManager(fragmentManager, editedHost);

        proxyLayout = (ProxyEditorLayout) view.findViewById(R.id.ssh_proxy_editor_layout);
        proxyLayout.setFragmentManager(fragmentManager, editedHost);
        // Turning a proxy on hides the Mosh editor and turning it off shows it again; the Mosh
        // listener below does the reverse.
        proxyLayout.setOnProxyEnabledListener(this::setMoshLayoutHidden);

        environmentVariablesLayout = (EnvironmentVariablesEditorLayout) view.findViewById(R.id.ssh_environment_variables);
        environmentVariablesLayout.setFragmentManager(fragmentManager);

        fontEditor = (FontEditorLayout) view.findViewById(R.id.ssh_font_editor_layout);
        fontEditor.setFragmentManagerAndGroup(fragmentManager, editedHost);

        charsetEditor = (CharsetEditorLayout) view.findViewById(R.id.ssh_charset_editor_layout);
        charsetEditor.setGroupAndFragmentManager(fragmentManager, editedHost);
        // The charset underline is shown only for pro users.
        charsetEditor.setUnderlineVisibible(AppSettings.getInstance().isProUser());

        agentForwardingLayout = (AgentForwardingEditorLayout) view.findViewById(R.id.agent_forwarding_editor_layout);

        moshLayout = (MoshEditorLayout) view.findViewById(R.id.mosh_editor_layout);
        moshLayout.setOnMoshEnabledListener(this::setProxyLayoutHidden);

        // Without pro, tapping a pro-only editor opens the onboarding screen
        if (! AppSettings.getInstance().isProUser()) {
            snippetLayout.setOnClickListener(SshHostFragment::launchOnboardingRequest100);
            agentForwardingLayout.setOnClickListener(SshHostFragment::launchOnboardingRequest101);
            chainingHostsLayout.setOnClickListener(SshHostFragment::launchOnboardingRequest102);
            proxyLayout.setOnClickListener(SshHostFragment::launchOnboardingRequest103);
            environmentVariablesLayout.setOnClickListener(SshHostFragment::launchOnboardingRequest107);
        }
    }

    /**
     * Called by the Mosh editor when Mosh is toggled: enabled hides the proxy editor, disabled
     * shows it.
     */
    private void setProxyLayoutHidden(boolean enabled) {
        proxyLayout.setVisibilityProxyLayout(enabled ? View.GONE : View.VISIBLE);
    }

    private void setMoshLayoutHidden(boolean enabled) {
        moshLayout.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void applyIdentity(Identity identity) {
        properties.setIdentity(identity);
    }

    /**
     * Each launcher passes a distinct request code; the cast throws ClassCastException if the
     * view's context is not an Activity.
     */
    private static void launchOnboardingRequest100(View view) {
        OnboardingActivity.start((Activity) view.getContext(), 100);
    }

    private static void launchOnboardingRequest101(View view) {
        OnboardingActivity.start((Activity) view.getContext(), 101);
    }

    private static void launchOnboardingRequest102(View view) {
        OnboardingActivity.start((Activity) view.getContext(), 102);
    }

    private static void launchOnboardingRequest103(View view) {
        OnboardingActivity.start((Activity) view.getContext(), 103);
    }

    private static void launchOnboardingRequest107(View view) {
        OnboardingActivity.start((Activity) view.getContext(), 107);
    }

    /**
     * Four cases: no properties and valid input creates a new object; no properties and invalid
     * input returns with nothing saved; existing properties with invalid input are cleared to
     * null; otherwise the fields are written into the existing object.
     */
    private void saveProperties() {
        if (properties == null) {
            if (hasValidInput()) {
                properties = new SshProperties();
            } else {
                return;
            }
        } else if (!hasValidInput()) {
            properties = null;
            return;
        }

        // An empty port stores null; otherwise the text is parsed, and Integer.parseInt throws
        // NumberFormatException for non-numeric text.
        properties.setPort(!TextUtils.isEmpty(getPort()) ? Integer.parseInt(getPortOrDefault()) : null);
        properties.setIdentity(identityEditor.getIdentity());
        // Agent forwarding and Mosh write into the config they were given in populateEditors, not
        // through a return value.
        agentForwardingLayout.saveUseAgentForwarding();
        moshLayout.saveToConfig();

        identityEditor.updateIdentityFromFields();
    }

    /**
     * Does nothing until bindViews has set portField.
     */
    private void setPortHint(int port) {
        if (portField != null) {
            portField.setHint(Integer.toString(port));
        }
    }

    /**
     * Falls back to the default port from string resources when the field text is empty.
     */
    private String getPortOrDefault() {
        String enteredText = portField.getText().toString();
        return TextUtils.isEmpty(enteredText) ? context.getString(R.string.ssh_port_default_value) : enteredText;
    }
}
