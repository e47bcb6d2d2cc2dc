/*
 * Base for a host-settings editor over properties of type T, built on an already inflated view.
 * The constructor loads the default shared preferences, then calls the subclass's bindViews before
 * createPortValidator, so bindViews must assign portField. populateEditors needs properties set
 * first and pushes it into the font, charset and identity editors. validate checks the username
 * and port only while the editor is enabled.
 */
package com.server.auditor.ssh.client.fragments.connection2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.utils.HostFormatChecker;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public  abstract  class HostEditorBase<T extends ConnectionRemoteProperties> {
    protected final SharedPreferences preferences;
    protected LinearLayout container;
    protected Context context;
    protected MaterialEditText portField;
    protected FontEditorLayout fontEditor;
    protected CharsetEditorLayout charsetEditor;
    protected IdentityEditorLayout identityEditor;
    /**
     * Starts false, so validate returns true until setEnabled(true) is called.
     */
    protected boolean enabled;
    /**
     * Not set here; populateEditors dereferences it, so it must be assigned before that call.
     */
    protected T properties;
    private FieldValidator portValidator;
    protected FragmentManager fragmentManager;
    protected GroupDBModel editedHost;

    public HostEditorBase(Context context, FragmentManager fragmentManager, GroupDBModel group, View view) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.editedHost = group;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // bindViews is overridable and runs inside this constructor, before any subclass
        // constructor body or field initializer, so an override can rely only on state set up by
        // this class.
        bindViews(view);
        createPortValidator();
    }

    protected void createPortValidator() {
        portValidator = new FieldValidator(portField);
    }

    protected abstract void bindViews(View hostFragmentBaseView);
    protected void setPort(String port) {
        portField.setText(port);
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean validatePort() {
        // The && short-circuits, so with an invalid username the port validator is not run at all.
        return identityEditor.isUsernameFormatValid() &&
                portValidator.validate(R.string.error_incorrect_port, (Object source) -> isValidPort((String) source));
    }

    /** A switched-off editor is not saved, so only a switched-on one's fields are checked. */
    public boolean validate() {
        return !enabled || validatePort();
    }

    protected void populateEditors() {
        Integer fontSize = properties.getFontSize();
        // A stored size of 0 is treated as unset: 0 becomes null before the editors see it, while
        // a size such as 14, or an absent size, passes through unchanged.
        if (fontSize != null && fontSize == 0) {
            fontSize = null;
        }

        properties.setFontSize(fontSize);

        fontEditor.setConfig(properties);
        charsetEditor.setConfig(properties);
        this.fontEditor.setFontSizeAndColor(properties.getColorScheme());
        this.charsetEditor.setCharset(properties.getCharset(), false);
        identityEditor.setIdentity(properties.getIdentity(), false, false);
    }

    private static boolean isValidPort(String port) {
        return HostFormatChecker.isValidPort(port);
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected String getPort() {
        return portField.getText().toString();
    }
}
