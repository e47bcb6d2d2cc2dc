/*
 * Lets the user build and edit the ordered list of intermediate hosts through which a connection
 * to the host named by hostKey is chained. newInstance packs the key, an optional existing chain
 * and an optional edited host into arguments, and onCreate copies the chain's hosts into hostList,
 * which feeds both the RecyclerView adapter and the host picker. A host chosen in the picker is
 * only stored as pendingHost and becomes the first hop when setupViews next runs. Clear-all
 * empties the list and refreshes the picker, and saveHost writes hostList into the chain, hands it
 * to the registered listener and pops the back stack.
 */
package com.server.auditor.ssh.client.fragments.chaining;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.HostsAdapter;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.connection.EditorFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.ChainingHostPicker;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class ChainingHostsEditFragment extends EditorFragment implements ItemTyped {

    private OnChainHostSavedListener listener;
    private List<Host> hostList = new ArrayList<>();
    private String hostKey;
    private ChainingHost chainingHost;
    private Host editedHost;
    private Button clearAllButton;
    private HostsAdapter hostsAdapter;
    private TextView connectionToView;
    private Host pendingHost;

    /**
     * Stores the three values under the keys that onCreate reads back; chainingHost and host may
     * be null, and then stay null after onCreate.
     */
    public static ChainingHostsEditFragment newInstance(@NonNull String hostKey, @Nullable ChainingHost chainingHost,
                                                        @Nullable Host host) {
        ChainingHostsEditFragment fragment = new ChainingHostsEditFragment();

        Bundle arguments = new Bundle();
        arguments.putString("bundle_host_key", hostKey);
        arguments.putParcelable("bundle_chaining_hosts_key", chainingHost);
        arguments.putParcelable("bundle_edited_host", host);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * With a listener set, the existing chain receives hostList as its hosts, or a new
     * ChainingHost(null, hostList) is built when none was passed, and the listener gets it.
     * Without a listener, only an existing chain is updated. In both cases the fragment then
     * leaves by popping the back stack.
     */
    @Override
    protected void saveHost() {
        if (listener != null) {
            if (chainingHost != null) {
                chainingHost.setHostList(hostList);
            } else {
                chainingHost = new ChainingHost(null, hostList);
            }
            listener.onChainHostSaved(chainingHost);
        }
        if (chainingHost != null) {
            chainingHost.setHostList(hostList);
        }
        getFragmentManager().popBackStack();
    }

    /**
     * Clears both the backing list and the adapter. It then refreshes the picker, so the picker
     * again offers only the edited host, and the connection label falls back to hostKey because
     * the chain is now empty.
     */
    private void onClearAllClicked(ChainingHostPicker hostPicker, ExpandableLinearLayout expandableLayout, View view) {
        hostList.clear();
        hostsAdapter.clear();
        updateHostPicker(hostPicker);
        expandableLayout.collapse();
        clearAllButton.setVisibility(View.INVISIBLE);
    }

    private void setupViews(View contentView) {

        final ChainingHostPicker hostPicker = new ChainingHostPicker(getActivity(), getFragmentManager(), R.id.content_frame,
                host -> setPendingHost(host));
        hostPicker.attachTo((ViewGroup) contentView.findViewById(R.id.host_picker_root));

        final ExpandableLinearLayout expandableLayout = (ExpandableLinearLayout) contentView.findViewById(R.id.expandable_layout);
        expandableLayout.setDuration(500);
        expandableLayout.initLayout();
        // Recording the current size as the close position lets collapse() on clear-all return the
        // layout to this initial state.
        expandableLayout.setClosePosition(expandableLayout.getCurrentPosition());

        // Consumes the previously picked host: it is inserted as the first hop (index 0) and then
        // cleared so it is added only once. This relies on onCreate having already created
        // hostsAdapter.
        if (pendingHost != null) {
            hostList.add(0, pendingHost);
            hostsAdapter.add(pendingHost);
            pendingHost = null;
        }

        connectionToView = (TextView) contentView.findViewById(R.id.connectionToTextView);
        // The label first names the target; updateHostPicker just below replaces it with the first
        // hop's readable hostname when the chain is not empty.
        connectionToView.setText(String.format(getString(R.string.chaining_connection_to), hostKey));

        updateHostPicker(hostPicker);

        RecyclerView hostsRecyclerView = (RecyclerView) contentView.findViewById(R.id.hostsRecyclerView);
        hostsRecyclerView.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());
        hostsRecyclerView.getItemAnimator().setAddDuration(500);
        hostsRecyclerView.getItemAnimator().setRemoveDuration(500);
        hostsRecyclerView.getItemAnimator().setMoveDuration(500);
        hostsRecyclerView.getItemAnimator().setChangeDuration(500);
        // The list itself never scrolls vertically, so its rows move with the surrounding page
        // that wrapContent builds.
        hostsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        hostsRecyclerView.setAdapter(hostsAdapter);

        TextView finalHost = (TextView) contentView.findViewById(R.id.finalHostTextView);
        finalHost.setText(hostKey);

        clearAllButton = (Button) contentView.findViewById(R.id.clearAllButton);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // the button is shown or hidden.
        if (hostList.size() > 0) {
            clearAllButton.setVisibility(View.VISIBLE);
        } else {
            clearAllButton.setVisibility(View.INVISIBLE);
        }
        clearAllButton.setOnClickListener(v -> onClearAllClicked(hostPicker, expandableLayout, v));
    }

    @Override
    public boolean isHostnameEmpty() {
        return false;
    }

    @Override
    public void attachTextWatcher() {
    }

    @Override
    public int getItemType() {
        return R.string.edit_chain;
    }

    public void setOnChainHostSavedListener(OnChainHostSavedListener onChainHostSavedListener) {
        listener = onChainHostSavedListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("bundle_host_key")) {
                hostKey = arguments.getString("bundle_host_key");
            }
            if (arguments.containsKey("bundle_chaining_hosts_key")) {
                chainingHost = arguments.getParcelable("bundle_chaining_hosts_key");
            }
            if (arguments.containsKey("bundle_edited_host")) {
                editedHost = arguments.getParcelable("bundle_edited_host");
            }
        }
        // hostList is a separate ArrayList from the chain's own list, so edits made here reach
        // chainingHost only through saveHost.
        if (chainingHost != null) {
            hostList.addAll(chainingHost.getHostList());
        }
        // Created here, before onCreateView, because setupViews adds to and binds this adapter.
        hostsAdapter = new HostsAdapter(getContext());
        hostsAdapter.setHosts(hostList);
    }

    /**
     * Offers the picker the edited host first, unless it is already in the chain, followed by the
     * chain in order. For example, chain [A, B] with edited host E gives [E, A, B], and the label
     * then shows A's readable hostname. The label is touched only once setupViews has assigned
     * connectionToView.
     */
    private void updateHostPicker(ChainingHostPicker hostPicker) {
        List<Host> hosts = new ArrayList<>();
        if (editedHost != null && !hostList.contains(editedHost)) {
            hosts.add(editedHost);
        }
        hosts.addAll(hostList);

        hostPicker.setHosts(hosts);

        if (connectionToView != null) {
            connectionToView.setText(String.format(getString(R.string.chaining_connection_to),
                    hostList.isEmpty() ? hostKey : hostList.get(0).getReadableHostname()));
        }
    }

    private void setPendingHost(@NonNull Host host) {
        pendingHost = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.chaining_hosts_edit_fragment, container, false);
        setupViews(root);

        return wrapContent(root);
    }

    public interface OnChainHostSavedListener {
        void onChainHostSaved(ChainingHost chainingHost);
    }
}
