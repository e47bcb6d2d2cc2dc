/*
 * Turns a typed address such as "ssh user@host:2022" or "telnet host 23" into a URI, builds an
 * ActiveConnection from it and starts a terminal session. Every text change refilters the
 * suggestions child fragment, reparses the address into parsedUri and enables or disables the
 * connect button. The Enter key, the connect button and a click on a suggestion that carries a
 * connection all lead to connect, which clears the field, starts the session and reports the
 * session id to the listener. The fragment registers on the event bus in onCreate and unregisters
 * in onDestroy, and it forwards session-created events to the listener on the UI thread. It posts
 * a visibility event when its view is created and again when the view is destroyed.
 */
package com.server.auditor.ssh.client.fragments.quickconnect;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.layout.BaseConnectionFragment;
import com.server.auditor.ssh.client.fragments.layout.LayoutUtils;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.SuggestionsFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItem;
import com.server.auditor.ssh.client.connection.events.SessionConnectionInfo;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.ssh.SessionCreatedListener;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.HostFormatChecker;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;

import java.net.URI;

import org.greenrobot.eventbus.Subscribe;

public class QuickConnectFragment extends BaseConnectionFragment implements SidePanelPage {

    /**
     * Scheme words that withScheme accepts as the first word of the address, followed by
     * whitespace.
     */
    private static final String[] knownSchemes = new String[] {
        "ssh",
        "mosh",
        "telnet"
    };

    /**
     * The field is protected, so subclasses can reach the address field.
     */
    protected EditText addressField;

    /**
     * One child instance is kept for the fragment's lifetime, and setupSuggestions puts it into
     * the container each time the view is created.
     */
    private final SuggestionsFragment suggestions = new SuggestionsFragment();
    private QuickConnectListener listener;
    /**
     * Holds the latest successful parse of the field, or null when the text does not parse. The
     * Enter handler and the connect button act only on this value and never reparse.
     */
    private URI parsedUri;
    /**
     * Flips to true on the first afterTextChanged call and then stays true for the fragment's
     * lifetime, so setInitialFlag(true) is sent only once.
     */
    private boolean userTyped = false;

    public void setOnConnectListener(QuickConnectListener listener) {
        this.listener = listener;
    }

    @NonNull
    private EditText setupAddressField(LinearLayout fragmentLayout, final View connectButton) {
        addressField =  (EditText) fragmentLayout.findViewById(R.id.quick_connect_edit_text);
        addressField.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context. INPUT_METHOD_SERVICE);

        // These completions offer the three scheme words to the input method for the address
        // field.
        CompletionInfo[] completion = new CompletionInfo[] {
                new CompletionInfo(1, 0, "ssh"),
                new CompletionInfo(2, 0, "telnet"),
                new CompletionInfo(3, 0, "mosh")
        };

        inputMethodManager.displayCompletions(addressField, completion);

        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With no parsed address, the action is consumed by returning true. After a
                // connect, the handler returns false so the default editor handling still runs.
                if (((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == 6) && parsedUri != null) {
                    connect(toConnection(parsedUri));
                    return false;
                }

                return true;
            }
        });

        addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!userTyped) {
                    userTyped = true;
                    // first change of the text by the user
                    suggestions.setInitialFlag(true);
                }

                suggestions.filterSuggestions(s.toString());

                // The same parse result gates the button here and is later reused by the Enter
                // handler and the click handler.
                parsedUri = parseAddress(s.toString());
                // connectButton may be null, and in that case only parsedUri is updated.
                if (connectButton != null) {
                    connectButton.setEnabled(parsedUri != null);
                }
            }
        });

        return addressField;
    }

    @NonNull
    private ActiveConnection toConnection(@NonNull URI uri) {
        int port = resolvePort(uri);
        ActiveConnection connection = new ActiveConnection(uri.getHost());
        Identity identity = null;
        if (uri.getUserInfo() != null) {
            identity = new Identity(uri.getUserInfo(), null, null, false);
        }

        ConnectionRemoteProperties properties = null;
        if (uri.getScheme().equals("ssh")) {
            properties = new SshProperties();
        } else if (uri.getScheme().equals("mosh")) {
            properties = new SshProperties();
            ((SshProperties) properties).setUseMosh(true);
        } else if (uri.getScheme().equals("telnet")) {
            properties = new TelnetProperties();
        }
        if (properties != null) {
            properties.setPort(port);
            properties.setIdentity(identity);

            // ConnectionType.fromScheme converts the scheme name into the connection type that is
            // stored with these properties.
            connection.setConfig(
                    ConnectionType.fromScheme(uri.getScheme()),
                    properties);

        } else {
            // unknown scheme: offer both ssh and telnet on the typed port, else their default ports
            properties = new SshProperties();
            ((SshProperties) properties).setUseMosh(false);
            // resolvePort is not used here because it would give 23 to ssh as well. For example,
            // "host:2200" yields ssh and telnet both on 2200, while plain "host" yields ssh on 22
            // and telnet on 23.
            properties.setPort(uri.getPort() > 0 ? uri.getPort() : 22);
            properties.setIdentity(identity);
            connection.setConfig(ConnectionType.ssh, properties);

            properties = new TelnetProperties();
            properties.setPort(uri.getPort() > 0 ? uri.getPort() : 23);
            properties.setIdentity(identity);
            connection.setConfig(ConnectionType.telnet, properties);
        }

        return connection;
    }

    @NonNull
    private String withScheme(@NonNull String address, @NonNull String defaultScheme) {
        for (String scheme : knownSchemes) {
            if (address.startsWith(appendSpace(scheme))) {
                return address.replaceFirst("\\s+", "://");
            }
        }
        return String.format("%s://%s", defaultScheme, address);
    }

    @Nullable
    private URI parseAddress(String address) {
        // "none" marks an address without a scheme. toConnection's fallback branch handles that
        // case.
        String fullAddress = withScheme(address, "none");
        URI uri = parseUri(fullAddress);

        if (uri == null
                || TextUtils.isEmpty(uri.getHost())
                || uri.toString().contains(" ")
                || !HostFormatChecker.isValidUri(uri)) {
            // fall back to telnet command-line syntax
            if (fullAddress.startsWith("telnet")) {
                // The raw address goes to parseCommandLine, not fullAddress, because the
                // command-line parser splits on the original spaces.
                uri = parseCommandLine(address);
            }
        }

        // This host check also applies to the URI returned by parseCommandLine.
        if (uri == null || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }

        return uri;
    }

    private void connect(final Connection connection) {
        hideKeyboard();
        // Clearing the field fires the text watchers. The empty text parses to a null parsedUri,
        // which disables the connect button.
        addressField.setText(null);

        // The session id comes back through the callback. The listener is checked for null because
        // it may never have been set.
        TerminalConnectionManager.startTerminalSession(getActivity(), connection, new SessionCreatedListener() {
            @Override
            public void onSessionCreated(int sessionId) {
                if (listener != null) {
                    listener.onSessionStarted(sessionId, connection);
                }
            }
        });
    }

    private int resolvePort(URI uri) {
        int port = 23;
        if (uri.getScheme().equals("ssh") || uri.getScheme().equals("mosh")) {
            port = 22;
        }
        return (uri.getPort() > 0) ? uri.getPort() : port;
    }

    private URI parseUri(String fullAddress) {
        try {
            fullAddress = fullAddress.replaceFirst(" -p ?", ":");
            // Trims after the rewrite so that trailing spaces do not make URI.create fail.
            fullAddress = fullAddress.trim();

            // URI.create throws on malformed input. The catch turns any such failure into null.
            return URI.create(fullAddress);
        } catch (Exception ignore) {
            return null;
        }
    }

    private void setupConnectButton(View mainView) {
        LinearLayout addressLayout = (LinearLayout) mainView.findViewById(R.id.quickConnectLinearLayout);

        final Button connectButton = (Button)mainView.findViewById(R.id.buttonConnect);


        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (parsedUri == null) {
                    return;
                }
                connect(toConnection(parsedUri));
            }
        });

        // The button is passed in so that afterTextChanged can enable it only while the text
        // parses.
        EditText addressField = setupAddressField(addressLayout, connectButton);
        addressField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The color follows only whether the field is non-empty, regardless of whether the
                // text parses.
                if (s.length() > 0) {
                    connectButton.setTextColor(getActivity().getResources().getColor(R.color.accent));
                } else {
                    connectButton.setTextColor(getActivity().getResources().getColor(R.color.black_alpha_38));;
                }

            }
        });
    }

    /**
     * Accepts "telnet host", "telnet host port", "telnet -l user host" and "telnet -l user host
     * port", with 23 as the default port. The first word is not checked here. A non-numeric port
     * throws inside the try and yields null, and so does a four-word command without "-l".
     */
    private URI parseCommandLine(String rawCommand) {
        try {
            String[] command = rawCommand.split("\\s+");
            Integer port;

            if (command.length == 2) {
                port = 23;
                return HostFormatChecker.buildUri(command[1], null, port);
            } else if (command.length == 3) {
                port = Integer.parseInt(command[2]);
                return HostFormatChecker.buildUri(command[1], null, port);
            } else if (command.length == 4 && command[1].trim().equals("-l")) {
                port = 23;
                return HostFormatChecker.buildUri(command[3], command[2], port);
            } else if (command.length == 5 && command[1].trim().equals("-l")) {
                port = Integer.parseInt(command[4]);
                return HostFormatChecker.buildUri(command[3], command[2], port);
            } else {
                return null;
            }
        } catch (Exception ignore) {
            return null;
        }
    }

    @NonNull
    private String appendSpace(String input) {
        return input + " ";
    }

    private void setupSuggestions() {
        // isSuggestionsEnabled is false in this class, so the suggestions start out not loading
        // unless a subclass overrides it.
        suggestions.setLoading(isSuggestionsEnabled());
        suggestions.setSuggestionListener(new SuggestionsFragment.SuggestionListener() {
            @Override
            public void onSuggestionClick(@NonNull SuggestionItem item) {
                // A suggestion without a connection only fills in its text. One with a connection
                // connects immediately. A long click always just fills the text.
                if (item.getConnection() == null) {
                    fillAddress(item.getText());
                } else {
                    connect(item.getConnection());
                }
            }

            @Override
            public void onSuggestionLongClick(@NonNull SuggestionItem item) {
                fillAddress(item.getText());
            }

            private void fillAddress(@NonNull CharSequence text) {
                // setText triggers the text watchers, so the filled text is reparsed into
                // parsedUri straight away.
                addressField.setText(text);
                // Places the cursor at the end of the filled text so typing continues after it.
                addressField.setSelection(addressField.getText().length());
                addressField.requestFocus();
            }
        });

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.suggestion_container, suggestions);
        transaction.commit();
    }

    private void hideKeyboard() {
        // Skips the hide when there is no view or the fragment is not visible, because the window
        // token comes from getView().
        if (getView() == null) {
            return;
        }
        if (!isVisible()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles the keyboard state, and SHOW_FORCED is what makes it open here.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    protected View wrapContent(View content) {
        View contentView = View.inflate(getActivity(), R.layout.base_fragment_with_bg, null);
        ViewGroup contentFrame = (ViewGroup) contentView.findViewById(R.id.content_frame);
        contentFrame.addView(content);

        // The "without_bg" argument stretches the content to full width. Without it, the tablet
        // layout and the fade-in animation are applied instead.
        if (getArguments() != null && getArguments().getBoolean("without_bg")) {
            ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentFrame.setLayoutParams(params);
        } else {
            LayoutUtils.setupTabletLayout(contentView, contentFrame, R.dimen.layout_util_no_top_margin);
            LayoutUtils.playFadeInAnimation(contentView);
        }

        return contentView;
    }

    public interface QuickConnectListener {
        /**
         * Called from connect once the session has been created.
         */
        void onSessionStarted(int sessionId, Connection connection);
        /**
         * Called when a SessionConnectionInfo event arrives on the bus.
         */
        void onConnectionRequested(Connection connection);
    }

    /**
     * Subclass hook. This class leaves suggestions off.
     */
    protected boolean isSuggestionsEnabled() {
        return false;
    }

    /**
     * Subclass hook. By default onResume shows the keyboard.
     */
    protected boolean shouldShowKeyboard() {
        return true;
    }

    @Override
    public int getItemType() {
        return R.string.quick_connect_title;
    }

    @Override
    public boolean handleMenuItem(int itemId) {
        return false;
    }

    @Override
    public void onSave() {
        suggestions.onSave();
    }

    @Override
    public void onRefresh() {
        suggestions.onRefresh();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registration enables onSessionCreated. onDestroy balances it, so events keep
        // arriving even while the view is destroyed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.quick_connect, container, false);

        setupSuggestions();
        setupConnectButton(contentView);
        // Posts false, meaning not hidden, when the view is created. onDestroyView posts true.
        postVisibility(false);

        return wrapContent(contentView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        postVisibility(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldShowKeyboard()) {
            // Posted through the field rather than called directly, so showKeyboard runs on a
            // later pass of the main thread's queue.
            addressField.post(this::showKeyboard);
        }
    }

    protected void postVisibility(boolean isHidden) {
        BusProvider.getInstance().post(new FragmentVisibilityEvent(isHidden));
    }

    @Subscribe
    public void onSessionCreated(SessionConnectionInfo info) {
        // Hops to the UI thread before calling the listener, since the bus may deliver the event
        // on another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectionRequested(info.connection);
                }
            }
        });
    }

}
