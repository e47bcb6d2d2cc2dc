/*
 * Edits the Telnet settings of a host or group: port, identity, font and charset. bindViews binds
 * the views, populateEditors fills the port (creating empty TelnetProperties when none are set),
 * mergeFromModel shows inherited values as defaults, and getProperties writes the fields back. The
 * properties field is shared with the identity listener, which updates it directly.
 */
package com.server.auditor.ssh.client.fragments.connection2;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.hosts.TelnetPropertiesLoader;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public class TelnetHostFragment extends HostEditorBase<TelnetProperties> {

    public TelnetHostFragment(Context context, FragmentManager fragmentManager, GroupDBModel editedHost, View toolbarPadding) {
        super(context, fragmentManager, editedHost, toolbarPadding);
    }

    /**
     * Looks up the Telnet properties stored under the model's database id, or uses empty
     * TelnetProperties when the model is null or has none. The port hint is set only when the port
     * field is empty, using the stored port or 23. Charset and font are merged only when unset
     * locally, and properties must already be non-null.
     */
    public void mergeFromModel(GroupDBModel model) {
        TelnetProperties propertiesToMerge;
        if (model != null && TelnetPropertiesLoader.getTelnetProperties(model.getIdInDatabase()) != null) {
            propertiesToMerge = TelnetPropertiesLoader.getTelnetProperties(model.getIdInDatabase());
        } else {
            propertiesToMerge = new TelnetProperties();
        }

        if (TextUtils.isEmpty(getPort())) {
            setPortHint(propertiesToMerge.getPort() != null ? propertiesToMerge.getPort() : 23);
        }

        identityEditor.setMergeIdentity(propertiesToMerge.getIdentity());
        if (TextUtils.isEmpty(properties.getCharset())) {
            charsetEditor.setCharset(propertiesToMerge.getCharset(), true);
        }
        if (properties.getFontSize() == null || TextUtils.isEmpty(properties.getColorScheme())){
            fontEditor.setFontSizeAndColor(propertiesToMerge.getColorScheme());
        }
    }

    public void setProperties(TelnetProperties properties) {
        this.properties = properties;
    }

    @Override
    public void populateEditors() {
        if (properties == null) {
            properties = new TelnetProperties();
        }
        // A null or zero port leaves the field as it is; 2323 becomes the text "2323".
        if (properties.getPort() != null && properties.getPort() != 0) {
            setPort(String.format("%s", properties.getPort()));
        }

        super.populateEditors();
    }

    /**
     * Saves the fields first, so the result is null when the editor is not enabled.
     */
    public TelnetProperties getProperties() {
        saveProperties();

        return properties;
    }

    /**
     * Valid input means only that the editor is enabled.
     */
    private boolean hasValidInput() {
        return isEnabled();
    }

    @Override
    protected void bindViews(View view) {
        container = (LinearLayout) view.findViewById(R.id.expandable_telnet);
        portField = (MaterialEditText) view.findViewById(R.id.telnet_port_edit_text);

        identityEditor = (IdentityEditorLayout) view.findViewById(R.id.telnet_identity_editor_layout);
        identityEditor.setup(fragmentManager, editedHost);
        identityEditor.setFieldIds(true, R.id.telnet_username_edit_text, R.id.telnet_password_edit_text);
        // Writes the chosen identity straight into properties, which must be non-null by then.
        identityEditor.setIdentityChangedListener(new IdentityEditorLayout.OnIdentityChangedListener() {
            @Override
            public void onIdentityChanged(Identity identity) {
                properties.setIdentity(identity);
            }
        });

        fontEditor = (FontEditorLayout) view.findViewById(R.id.telnet_font_editor_layout);
        fontEditor.setFragmentManagerAndGroup(fragmentManager, editedHost);

        charsetEditor = (CharsetEditorLayout) view.findViewById(R.id.telnet_charset_editor_layout);
        charsetEditor.setGroupAndFragmentManager(fragmentManager, editedHost);
        // The charset underline is always hidden for Telnet, whatever the user's plan.
        charsetEditor.setUnderlineVisibible(false);
    }

    /**
     * No properties and valid input creates an object; no properties and invalid input saves
     * nothing; existing properties with invalid input become null; otherwise the port is updated.
     */
    private void saveProperties() {
        if (properties == null) {
            if (hasValidInput()) {
                properties = new TelnetProperties();
            } else {
                return;
            }
        } else if (!hasValidInput()) {
            properties = null;
            return;
        }

        // An empty port stores null; other text goes through Integer.parseInt, which throws
        // NumberFormatException if it is not an integer.
        properties.setPort(!TextUtils.isEmpty(getPort()) ? Integer.parseInt(getPortOrDefault()) : null);
        identityEditor.updateIdentityFromFields();
    }

    private void setPortHint(int port) {
        if (portField != null) {
            portField.setHint(Integer.toString(port));
        }
    }

    /**
     * Empty field text falls back to the Telnet default port string resource.
     */
    private String getPortOrDefault() {
        String enteredText = portField.getText().toString();
        return TextUtils.isEmpty(enteredText) ? context.getString(R.string.telnet_port_default_value) : enteredText;
    }
}
