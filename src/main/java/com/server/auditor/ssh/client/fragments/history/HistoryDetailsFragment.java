/*
 * Shows the details of one connection history entry and lets the user reconnect, delete it, or
 * save it as a host. The UsedHost and a ResultReceiver travel in the fragment arguments, and every
 * later step reads them back from there. onCreateView builds a DetailsModel and feeds it with
 * properties into data binding, while the options menu wires a reconnect action view that spins
 * and disables the other actions until a session reports back. Bus events received between onStart
 * and onStop refresh the model for the tracked connection id, and a matching session connect pops
 * this fragment off the back stack.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.bindings.ConnectionDetailsBinding;
import com.server.auditor.ssh.client.connection.events.SessionConnectionInfo;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.layout.HostBaseFragment;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;

public class HistoryDetailsFragment extends HostBaseFragment implements ItemTyped {

    /**
     * Null when no host was passed; every use is guarded.
     */
    private DetailsModel detailsModel;
    /**
     * Starts as the host's id and is replaced by the live session id once a reconnect begins.
     */
    private long connectionId;
    private Animation reconnectAnimation;
    private ImageView reconnectImageView;
    private MenuItem addToHostItem;
    private MenuItem deleteItem;

    /**
     * Both values are stored as parcelables under the keys that getUsedHost and finishWithResult
     * read back.
     */
    protected static Fragment putArguments(Fragment fragment, final UsedHost item,
                                           ResultReceiver receiver) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("connection_bundle", item);
        arguments.putParcelable("result_receiver_bundle", receiver);
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstance(final UsedHost item, ResultReceiver receiver) {
        Fragment fragment = putArguments(new HistoryDetailsFragment(), item, receiver);
        return fragment;
    }

    /**
     * Returns null for any connection type not handled in the switch.
     */
    private String getConnectionTypeName(UsedHost host) {
        String title = null;
        switch (host.getType()) {
            case telnet:
            case local:
                title = host.getType().toString();
                break;
            case ssh:
                // An ssh host using mosh is titled with the mosh string instead of the type name.
                title = host.getSafeSshProperties().isUseMosh() ? getString(R.string.mosh)
                        : host.getType().toString();
                break;
        }
        return title;
    }

    /**
     * Invoked from the session start callback; from then on the fragment follows the new session's
     * id, not the history entry's id.
     */
    private void updateActiveConnection(int connectionId) {
        if (detailsModel != null) {
            Connection connection = SessionManager.getInstance().getActiveConnection(connectionId);
            detailsModel.update(connection);
            setConnectionId(connectionId);
        }
    }


    private void setupMenu(Menu menu) {
        MenuItem reconnectItem = menu.findItem(R.id.reconnect);
        addToHostItem = menu.findItem(R.id.add_to_host);
        deleteItem = menu.findItem(R.id.delete);

        // A custom action view replaces the plain icon so it can run the rotate animation, and it
        // reuses the menu icon.
        reconnectItem.setActionView(R.layout.reconnect_image_view);
        View view = reconnectItem.getActionView();
        reconnectImageView = (ImageView) view;

        if (reconnectImageView != null) {
            reconnectImageView.setImageDrawable(reconnectItem.getIcon());
            reconnectImageView.setOnClickListener(createReconnectClickListener());
        }
    }

    /**
     * Clearing the listener and disabling add and delete stops repeat taps while the session
     * starts; stopReconnectAnimation or onStop restore them.
     */
    private void onReconnectClick(View view) {
        view.startAnimation(reconnectAnimation);
        reconnectImageView.setOnClickListener(null);
        addToHostItem.setEnabled(false);
        deleteItem.setEnabled(false);
        startSession();
    }

    @NonNull
    private View.OnClickListener createReconnectClickListener() {
        return view -> onReconnectClick(view);
    }

    /**
     * Only does anything once setupMenu has created the action view, which is also when the two
     * menu items get assigned.
     */
    private void stopReconnectAnimation() {
        if (reconnectImageView != null) {
            reconnectImageView.clearAnimation();
            reconnectImageView.setOnClickListener(createReconnectClickListener());
            addToHostItem.setEnabled(true);
            deleteItem.setEnabled(true);
        }
    }

    protected void startSession() {
        final UsedHost host = getUsedHost();
        if (host != null) {
            // The callback receives the new session id so the model and tracked id can switch to
            // it.
            TerminalConnectionManager.startTerminalSession(getActivity(), host,
                    connectionId -> updateActiveConnection(connectionId));
        }
    }

    public void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * Sends result code 0 with no data; always returns true so the menu event counts as handled
     * even when no host exists.
     */
    protected boolean finishWithResult() {
        if (getUsedHost() != null) {
            ResultReceiver receiver = getArguments().getParcelable("result_receiver_bundle");
            if (receiver != null) {
                receiver.send(0, null);
            }
        } else {
            Toast.makeText(getActivity(), "Unable to create host", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public int getItemType() {
        // String resource id used as this fragment's item type.
        return R.string.connect_to;
    }

    /**
     * Returns true regardless, so the delete menu event is consumed even without a host.
     */
    protected boolean onDeleteClicked() {
        UsedHost host = getUsedHost();
        if (host != null) {
            HistoryUtils.showRemoveDialog(this, host);
        }
        return true;
    }

    protected UsedHost getUsedHost() {
        return getArguments().getParcelable("connection_bundle");
    }

    public long getConnectionId() {
        return connectionId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repeats indefinitely, so it spins until cleared by stopReconnectAnimation or onStop.
        reconnectAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_reconnect);
        reconnectAnimation.setRepeatCount(Animation.INFINITE);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.connection_editor_menu, menu);
        setupMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        ConnectionDetailsBinding binding = DataBindingUtil.inflate(inflater,
                R.layout.history_details_fragment, parent, false);

        UsedHost host = getUsedHost();
        detailsModel = host != null ? new DetailsModel(host) : null;
        LocalProperties properties = null;
        ConnectionRemoteProperties remoteProperties = null;
        if (host != null) {
            // Only one of remoteProperties and properties is filled, matching the connection type;
            // both stay null otherwise.
            if (host.getType().equals(ConnectionType.ssh)) {
                remoteProperties = host.getSshProperties();
            } else if (host.getType().equals(ConnectionType.telnet)) {
                remoteProperties = host.getTelnetProperties();
            } else if (host.getType().equals(ConnectionType.local)) {
                properties = host.getLocalProperties();
            }
            setConnectionId(host.getId());
            // Variables are shown as key=value lines, e.g. pairs (A,1) and (B,2) give the subtitle
            // A=1 then B=2 on the next line.
            if (!TextUtils.isEmpty(host.getSafeSshProperties().getEnvironmentVariables())) {
                StringBuilder builder = new StringBuilder();
                List<Pair<String, String>> variables = EnvironmentVariablesEditorLayout
                        .parseVariables(host.getSafeSshProperties().getEnvironmentVariables());
                for (Pair<String, String> pair : variables) {
                    // The newline goes before each pair after the first, so there is no trailing
                    // or leading break.
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(pair.first).append("=").append(pair.second);
                }
                if (!TextUtils.isEmpty(builder)) {
                    binding.setSubtitle(builder.toString());
                }
            }
        } else {
            setConnectionId(0);
        }
        binding.setConnection(host);
        binding.setRemoteProperties(remoteProperties);
        binding.setProperties(properties);
        // Visible only for a non-local host with a non-empty host name.
        binding.setVisible(host != null && host.getType() != ConnectionType.local
                && !TextUtils.isEmpty(host.getHost()));
        binding.setItem(detailsModel);
        binding.setTitle(host != null ? getConnectionTypeName(host) : null);
        // Posts visibility false here and true in onDestroyView so subscribers know when this
        // details view is on screen.
        BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
        return wrapContent(binding.getRoot());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
    }

    @Subscribe
    public void onHistoryUpdated(HistoryUpdatedEvent event) {
        // Looks up the session by the tracked id; nothing happens if no active connection matches.
        Connection connection = SessionManager.getInstance()
                .getActiveConnection((int) getConnectionId());
        if (connection != null) {
            // Any status other than connecting ends the reconnect spinner.
            if (connection.getConnectionStatus() != ConnectionStatus.connecting) {
                stopReconnectAnimation();
            }
            if (detailsModel != null) {
                detailsModel.update(connection);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_to_host:
                return finishWithResult();
            case R.id.delete:
                return onDeleteClicked();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe
    public void onSessionConnected(SessionConnectionInfo connectionInfo) {
        // Ignores sessions other than the tracked one and an unset id of 0 or less.
        if (getConnectionId() > 0 && getConnectionId() == connectionInfo.sessionId) {
            Connection connection = SessionManager.getInstance()
                    .getActiveConnection((int) getConnectionId());
            if (connection != null) {
                if (connection.getConnectionStatus() != ConnectionStatus.connecting) {
                    stopReconnectAnimation();
                }
                if (detailsModel != null) {
                    detailsModel.update(connection);
                }
            }
            // The fragment leaves the back stack once its session has connected.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only while started means bus events stop reaching the fragment after onStop.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getInstance().unregister(this);
        // Resets the reconnect action to idle, since results that arrive after unregistering would
        // never stop the spinner.
        if (reconnectImageView != null) {
            reconnectImageView.setOnClickListener(createReconnectClickListener());
            reconnectImageView.clearAnimation();
            addToHostItem.setEnabled(true);
            deleteItem.setEnabled(true);
        }
        super.onStop();
    }

    /**
     * Observable holder for the bound header texts; each setter notifies its binding property so
     * the layout redraws that field.
     */
    public class DetailsModel extends BaseObservable {
        private CharSequence title;
        private String errorMessage;
        private String status;
        private String relativeDate;
        private String time;

        public DetailsModel(Connection connection) {
            // Title, relative date and time come from the bundle HistoryUtils builds, each
            // defaulting to an empty string when missing.
            Bundle resultBundle = HistoryUtils.createHistoryArgs(getActivity(), connection);
            title = resultBundle.getCharSequence("history_item_title", "");
            status = connection.getConnectionStatus().toString();
            relativeDate = resultBundle.getString("relative_date", "");
            time = resultBundle.getString("history_time", "");
            errorMessage = connection.getErrorMessage();
        }

        @Bindable
        public CharSequence getTitle() {
            return title;
        }

        /**
         * Refreshes all five fields through their setters, so each bound view is notified.
         */
        public void update(Connection connection) {
            Bundle resultBundle = HistoryUtils.createHistoryArgs(getActivity(), connection);
            setTitle(resultBundle.getCharSequence("history_item_title", ""));
            setStatus(connection.getConnectionStatus().toString());
            setRelativeDate(resultBundle.getString("relative_date", ""));
            setTime(resultBundle.getString("history_time", ""));
            setErrorMessage(connection.getErrorMessage());
        }

        // The numbers below are the generated data binding property ids.
        public void setTitle(CharSequence title) {
            this.title = title;
            notifyPropertyChanged(9);
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            notifyPropertyChanged(3);
        }

        @Bindable
        public String getErrorMessage() {
            return errorMessage;
        }

        public void setStatus(String status) {
            this.status = status;
            notifyPropertyChanged(13);
        }

        @Bindable
        public String getStatus() {
            return status;
        }

        public void setRelativeDate(String relativeDate) {
            this.relativeDate = relativeDate;
            notifyPropertyChanged(8);
        }

        @Bindable
        public String getRelativeDate() {
            return relativeDate;
        }

        public void setTime(String time) {
            this.time = time;
            notifyPropertyChanged(12);
        }

        @Bindable
        public String getTime() {
            return time;
        }
    }
}
