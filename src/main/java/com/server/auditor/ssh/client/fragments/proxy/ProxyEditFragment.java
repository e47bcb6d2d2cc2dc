/*
 * Edits an existing proxy or creates a new one through a form with a type spinner, host and port
 * fields and an identity editor. onCreate reads the optional proxy from the arguments, and
 * onCreateView then builds the spinner, finds the fields, prefills them and creates the
 * validators, in that order. Each host or port edit invalidates the options menu so that
 * isSaveDisabled can run the silent checks. saveItem runs the same checks with error messages,
 * pops the back stack and hands a newly built Proxy to the listener. Identity changes go to the
 * edited proxy when there is one, and to the identity field otherwise.
 */
package com.server.auditor.ssh.client.fragments.proxy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.connection.BaseEditFragment;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.utils.HostFormatChecker;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

import java.util.Arrays;

public class ProxyEditFragment extends BaseEditFragment implements ItemTyped {

    /**
     * Argument key for the parcelable proxy. When the key is absent or its value is null, the
     * fragment works in create mode.
     */
    private static final String KEY_PROXY = "proxy_key";

    /**
     * The proxy being edited, or null when creating one. fillFields, getItemType and the identity
     * listener all branch on this null check.
     */
    private Proxy proxy;
    /**
     * The identity picked while creating a proxy. It is only written and read when proxy is null.
     */
    private Identity identity;
    /**
     * saveItem calls this listener without a null check, so it has to be set before a save can
     * happen.
     */
    private ProxyCreateListener listener;
    private MaterialEditText hostEdit;
    private MaterialEditText portEdit;
    private IdentityEditorLayout identityEditor;
    private Spinner typeSpinner;

    private FieldValidator hostValidator;
    private FieldValidator portValidator;

    public interface ProxyCreateListener {
        void onCreateProxy(Proxy proxy);
    }

    /**
     * A null proxy is still stored under the key, and onCreate then reads it back as null, which
     * gives create mode.
     */
    public static ProxyEditFragment newInstance(Proxy proxy) {
        Bundle args = new Bundle();

        args.putParcelable(KEY_PROXY, proxy);

        ProxyEditFragment fragment = new ProxyEditFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * fillFields and buildProxy both treat position 0 as http, 1 as socks and 2 as socks4, so the
     * proxy_type string array has to list the types in that order.
     */
    private void setupTypeSpinner(View view) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.headerspiner,
                Arrays.asList(getResources().getStringArray(R.array.proxy_type)));
        adapter.setDropDownViewResource(R.layout.simple_list_item);
        typeSpinner = (Spinner) view.findViewById(R.id.choose_proxy_type);
        typeSpinner.setAdapter(adapter);
    }

    private void fillFields() {
        if (proxy != null) {
            // No branch exists for http, so the spinner keeps its default position 0, which
            // buildProxy maps back to http.
            if (proxy.getType() == ProxyType.socks) {
                typeSpinner.setSelection(1);
            } else if (proxy.getType() == ProxyType.socks4) {
                typeSpinner.setSelection(2);
            }
            hostEdit.setText(proxy.getHost());
            portEdit.setText(String.valueOf(proxy.getPort()));
            // When the edited proxy has no identity, the editor keeps whatever state setup left it
            // in.
            if (proxy.getIdentity() != null) {
                identityEditor.setIdentity(proxy.getIdentity(), false, false);
            }
        } else {
            // The identity field outlives the view, so when the view is recreated in create mode
            // this restores the identity picked earlier. On the first pass it is null.
            identityEditor.setIdentity(identity, false, false);
        }

    }

    /**
     * Must run after hostEdit and portEdit are found, and before isSaveDisabled or saveItem can be
     * called.
     */
    private void createValidators() {
        hostValidator = new FieldValidator(hostEdit);
        portValidator = new FieldValidator(portEdit);
    }

    /**
     * The && chain stops at the first failure, so only one message is shown. For example, an empty
     * host reports the required-field error and never reaches the format or port checks.
     */
    private boolean validateWithMessages() {
        return  hostValidator.validate(R.string.required_field, new Validator<String>() {
                    @Override
                    public boolean validate(String object) {
                        return !TextUtils.isEmpty(object);
                    }
                }) &&
                hostValidator.validate(R.string.error_incorrect_format, new Validator<String>() {
                    @Override
                    public boolean validate(String object) {
                        return HostFormatChecker.isValidHost(object);
                    }
                }) &&
                portValidator.validate(R.string.error_incorrect_port, new Validator<String>() {
                    @Override
                    public boolean validate(String object) {
                        return HostFormatChecker.isValidPort(object);
                    }
                });
    }

    /**
     * Runs the same three checks in the same order, but through isValid instead of validate.
     * isSaveDisabled uses it.
     */
    private boolean validateFields() {
        return hostValidator.isValid(new Validator<String>() {
                                          @Override
                                          public boolean validate(String object) {
                                              return !TextUtils.isEmpty(object);
                                          }
                                      }) &&
                hostValidator.isValid(new Validator<String>() {
                    @Override
                    public boolean validate(String object) {
                        return HostFormatChecker.isValidHost(object);
                    }
                }) &&
                portValidator.isValid(new Validator<String>() {
                    @Override
                    public boolean validate(String object) {
                        return HostFormatChecker.isValidPort(object);
                    }
                });
    }

    private Proxy buildProxy() {
        // socks is the fallback, so it covers position 1 and any position other than 0 and 2.
        ProxyType type = ProxyType.socks;

        if (typeSpinner.getSelectedItemPosition() == 0) {
            type = ProxyType.http;
        } else if (typeSpinner.getSelectedItemPosition() == 2) {
            type = ProxyType.socks4;
        }

        String host = hostEdit.getText().toString();

        // A blank port field becomes 80. For example, host "proxy.local" with an empty port builds
        // a proxy on port 80. Any other text goes straight to Integer.parseInt.
        int port = !TextUtils.isEmpty(portEdit.getText().toString()) ? Integer.parseInt(portEdit.getText().toString()) : 80;
        // The identity is read from the editor at build time, not from the identity field or from
        // proxy.
        Identity identity = identityEditor.getIdentity();

        return new Proxy(type, host, port, identity);
    }

    public void setOnCreateProxyListener(ProxyCreateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSaveDisabled() {
        return !validateFields();
    }

    @Override
    public void setupSaveStateWatcher() {
        // Invalidating the options menu on every host or port edit lets the save action's enabled
        // state be recomputed from isSaveDisabled.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                getActivity().invalidateOptionsMenu();
            }
        };

        hostEdit.addTextChangedListener(textWatcher);
        portEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public int getItemType() {
        // Chooses the screen title resource by mode: edit when a proxy was passed in, new
        // otherwise.
        return proxy != null ? R.string.proxy_edit : R.string.proxy_new;
    }

    @Override
    protected void saveItem() {
        // When validation fails the fragment stays open with the error shown on the field.
        if (!validateWithMessages()) return;

        // popBackStack is asynchronous, so the views that buildProxy reads on the next line are
        // still in place.
        getFragmentManager().popBackStack();
        listener.onCreateProxy(buildProxy());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, or no proxy key, proxy stays null and the screen creates a new proxy.
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_PROXY)) {
                proxy = getArguments().getParcelable(KEY_PROXY);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.proxy_edit_fragment, container, false);

        setupTypeSpinner(contentView);
        hostEdit = (MaterialEditText) contentView.findViewById(R.id.editForHostOfProxy);
        portEdit = (MaterialEditText) contentView.findViewById(R.id.editForPortOfProxy);
        identityEditor = (IdentityEditorLayout) contentView.findViewById(R.id.identity_editor_layout);

        identityEditor.setup(getFragmentManager(), null);
        // Routes identity changes the same way fillFields chose its source: into the edited proxy,
        // or into the identity field in create mode.
        identityEditor.setIdentityChangedListener(new IdentityEditorLayout.OnIdentityChangedListener() {
            @Override
            public void onIdentityChanged(Identity identity) {
                if (proxy != null) {
                    // Mutates the proxy object taken from the arguments in place, although
                    // buildProxy still takes its identity from the editor.
                    proxy.setIdentity(identity);
                } else {
                    ProxyEditFragment.this.identity = identity;
                }
            }
        });

        // fillFields needs typeSpinner, which setupTypeSpinner assigns, and needs the edit fields
        // found above. createValidators needs those edit fields too.
        fillFields();
        createValidators();

        return wrapContent(contentView);
    }
}
