/*
 * Runs one port knock sequence against each host given in the arguments and shows one text row per
 * host with its progress. newInstance packs the host ids, the sequence and the title into the
 * arguments. onViewCreated reads them back, loads each host and calls startKnocking, which adds
 * that host's row and passes a listener to TerminalConnectionManager.portKnocking. The listener's
 * callbacks rewrite the row through updateRow on the UI thread and collect the jobs that
 * onDestroyView cancels.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.knocking.TransportType;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.Job;

/**
 * Knocks the sequence of one port knocking item on each chosen host and lists the progress per
 * host. Leaving the screen cancels the knocks still running.
 */
public class PortKnockingRunFragment extends Fragment implements ItemTyped {

    private static final String ARG_HOST_IDS = "host_ids";
    private static final String ARG_EXPRESSION = "expression";
    private static final String ARG_TITLE = "title";

    /**
     * These are the row texts, indexed in the order the hosts were started. rowsAdapter shows this
     * list directly, so updating an entry and notifying is enough to redraw it.
     */
    private final List<String> rows = new ArrayList<>();
    /**
     * These are the jobs reported through onStart. They are cancelled and cleared when the view is
     * destroyed.
     */
    private final List<Job> jobs = new ArrayList<>();
    private ArrayAdapter<String> rowsAdapter;

    public static PortKnockingRunFragment newInstance(List<Long> hostIds, PortKnockingItem item) {
        Bundle args = new Bundle();
        // A Bundle stores long[] rather than List<Long>, so the ids are unboxed one at a time.
        long[] ids = new long[hostIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = hostIds.get(i);
        }
        args.putLongArray(ARG_HOST_IDS, ids);
        args.putString(ARG_EXPRESSION, item.getExpression());
        args.putString(ARG_TITLE, item.getTitle());
        PortKnockingRunFragment fragment = new PortKnockingRunFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemType() {
        return R.string.port_knocking_header;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        rowsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(rowsAdapter);
        return listView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title = getArguments().getString(ARG_TITLE);
        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }
        String expression = getArguments().getString(ARG_EXPRESSION);
        long[] hostIds = getArguments().getLongArray(ARG_HOST_IDS);
        // Without host ids or a sequence, the list stays empty and nothing is knocked.
        if (hostIds == null || TextUtils.isEmpty(expression)) {
            return;
        }
        // rows is a field and outlives a destroyed view. Clearing it keeps a recreated view from
        // showing old rows next to the new ones.
        rows.clear();
        for (long hostId : hostIds) {
            // A host id with no host in the database gets no row.
            Host host = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(hostId);
            if (host != null) {
                startKnocking(host, expression);
            }
        }
    }

    private void startKnocking(Host host, String expression) {
        // The index is read before the row is added, so it is the index of this host's row; for
        // the third host it is 2. The callbacks use it to update only that row.
        final int row = rows.size();
        final String label = TextUtils.isEmpty(host.getAlias()) ? host.getHost() : host.getAlias();
        rows.add(label + ": " + getString(R.string.connecting));
        rowsAdapter.notifyDataSetChanged();
        try {
            // Every callback goes through updateRow, which posts to the UI thread, so the
            // callbacks may come from any thread.
            TerminalConnectionManager.portKnocking(host, expression, new PortKnocker.KnockListener() {
                @Override
                public void onStart(Job job) {
                    jobs.add(job);
                }

                @Override
                public void onKnocked(TransportType knockType, int count, int total) {
                    // After the second of three knocks, a host with alias web shows "web: 2/3".
                    updateRow(row, label + ": " + count + "/" + total);
                }

                @Override
                public void onCompleted() {
                    updateRow(row, label + ": " + getString(R.string.connected));
                }

                @Override
                public void onError(Throwable e) {
                    updateRow(row, label + ": " + getString(R.string.connection_failed));
                }
            });
        } catch (NumberFormatException e) {
            // The sequence holds an entry that is not a port number.
            updateRow(row, label + ": " + getString(R.string.port_knocking_item_error_text));
        }
    }

    private void updateRow(int row, String text) {
        // Once the fragment is detached there is no activity to post to, so updates that arrive
        // later are dropped.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            rows.set(row, text);
            rowsAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onDestroyView() {
        for (Job job : jobs) {
            // A null cause lets the coroutines library use its default cancellation exception.
            job.cancel((java.util.concurrent.CancellationException) null);
        }
        jobs.clear();
        super.onDestroyView();
    }
}
