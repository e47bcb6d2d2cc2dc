/*
 * Wraps a hostname text field, checks its input and can fill it from a local-network host search.
 * Each text change reports to the ChainStateListener whether the text is a valid host, along with
 * the text or an empty string. validate() runs a required-field check and then a format check
 * through FieldValidator to show errors. The search button opens BonjourFragment, and a chosen
 * host is passed to the UriParsedListener. Set the chain listener before any text change and the
 * fragment manager before a search tap.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.picker.ConnectionPickerFragment;
import com.server.auditor.ssh.client.fragments.tags.BonjourFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.HostFormatChecker;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

/**
 * Layout for hostname editor
 */
public class HostnameEditorLayout extends LinearLayout {
    private MaterialEditText hostEditText;
    private FieldValidator hostnameValidator;
    private FragmentManager fragmentManager;
    private View rootView;
    private ChainStateListener chainStateListener;
    /**
     * Null until set; onLocalHostSelected skips the callback while it is null.
     */
    private UriParsedListener uriParsedListener = null;
    private View searchLocalHostsButton;

    public HostnameEditorLayout(Context context) {
        super(context);
        initViews();
    }

    public HostnameEditorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HostnameEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as root attaches the children here and returns this layout, so
        // rootView is this view.
        rootView = inflater.inflate(R.layout.hostname_editor_item_layout, this);
        hostEditText = (MaterialEditText) rootView.findViewById(R.id.host_edit_text);

        searchLocalHostsButton = rootView.findViewById(R.id.search_local_hosts_image_button);
        searchLocalHostsButton.setOnClickListener(new ShowLocalHostsClickListener(this));

        // Only hides the button; its click listener stays attached.
        if (!AppSettings.getInstance().isLocalHostsSearchEnabled()) {
            searchLocalHostsButton.setVisibility(GONE);
        }

        hostnameValidator = new FieldValidator(hostEditText);
        hostEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence string, int start, int before, int count) {
                // No null check, so text changes before setOnChainStateChangedListener fail.
                // Invalid text, such as an empty field, reports (false, "").
                chainStateListener.onChainStateChanged(isHostnameValid(), isHostnameValid() ? String.valueOf(string) : "");
            }
        });
    }

    private boolean isHostnameValid() {
        String value = hostEditText.getText().toString();
        // The raw untrimmed text is checked, unlike getHostname, which trims.
        return !TextUtils.isEmpty(value) && HostFormatChecker.isValidHost(value);
    }

    public void addTextWatcher(TextWatcher watcher) {
        hostEditText.addTextChangedListener(watcher);
    }

    public boolean validate() {
        // The && stops at the first failing check, so the format check runs only after the
        // required-field check passes and only one error shows.
        return hostnameValidator.validate(
                R.string.required_field,
                NotEmptyHostnameValidator.INSTANCE)
                && hostnameValidator.validate(
                R.string.error_incorrect_format,
                HostFormatChecker::isValidHost);
    }

    public String getHostname() {
        if (hostEditText != null) {
            // Returns trimmed text, and an empty string if the field has no text.
            return hostEditText.getText() != null ? hostEditText.getText().toString().trim() : "";
        } else {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setHostname(String hostname) {
        if (hostEditText != null) {
            hostEditText.setText(hostname);
        } else {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }
    }

    /**
     * The view argument is unused; fragmentManager must be set first.
     */
    void showLocalHostsDialog(View view) {
        BonjourFragment bonjourFragment = new BonjourFragment();
        bonjourFragment.setChoiceListener(new LocalHostChoiceListener(this));
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, bonjourFragment)
                .addToBackStack((String) null)
                .commit();

    }

    /**
     * Forwards the picker's connection; without a UriParsedListener the choice is dropped.
     */
    void onLocalHostSelected(ConnectionPickerFragment sender) {
        Connection connection = sender.getConnection();

        if (uriParsedListener != null) {
            uriParsedListener.onUriParsed(connection);
        }
    }

    public void setOnChainStateChangedListener(ChainStateListener listener) {
        chainStateListener = listener;
    }

    public void setOnUriParsed(UriParsedListener listener) {
        uriParsedListener = listener;
    }

    /**
     * Receives the connection chosen in the local host search.
     */
    public interface UriParsedListener {
        void onUriParsed(Connection connection);
    }

    /**
     * Receives the hostname on every text change, with an empty string when the text is not a
     * valid host.
     */
    public interface ChainStateListener {
        void onChainStateChanged(boolean isValid, String hostname);
    }
}
