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
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.models.PortKnockingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only view of a knock sequence: one row per step, e.g. "TCP 7000", "UDP 8000", "Pause 500".
 */
public class PortKnockingViewFragment extends Fragment implements ItemTyped {

    private PortKnockingItem portItem;

    public void setPortItem(PortKnockingItem portItem) {
        this.portItem = portItem;
    }

    @Override
    public int getItemType() {
        return R.string.port_knocking_header;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        List<String> steps = new ArrayList<>();
        if (portItem != null) {
            if (!TextUtils.isEmpty(portItem.getTitle())) {
                getActivity().setTitle(portItem.getTitle());
            }
            steps.addAll(describeSteps(portItem.getExpression()));
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, steps));
        return listView;
    }

    /**
     * The expression is "port[:protocol]" entries separated by commas; a bare port is TCP and
     * protocol P is a pause in milliseconds.
     */
    private static List<String> describeSteps(String expression) {
        List<String> steps = new ArrayList<>();
        if (TextUtils.isEmpty(expression)) {
            return steps;
        }
        for (String entry : expression.split(",")) {
            String[] parts = entry.split(":");
            String value = parts[0].trim();
            if (value.isEmpty()) {
                continue;
            }
            String protocol = parts.length > 1 ? parts[1].trim().toUpperCase() : "TCP";
            steps.add(("P".equals(protocol) ? "Pause" : protocol) + " " + value);
        }
        return steps;
    }
}
