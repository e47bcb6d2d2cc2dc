/*
 * Shows one knock sequence as readable steps and, below them, a child fragment for picking the
 * hosts to knock on. The item arrives through setPortItem rather than through arguments.
 * onCreateView builds the whole layout in code: the step list, a frame holding
 * PortKnockingTargetsFragment, and a run button that the child's selection listener shows and
 * hides. describeSteps turns the sequence text into the step rows.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.models.PortKnockingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A knock sequence, one row per step, e.g. "TCP 7000", "UDP 8000", "Pause 500", and the hosts to
 * knock it on.
 */
public class PortKnockingViewFragment extends Fragment implements ItemTyped {

    /**
     * This is set before the view is created. If it is null, the screen shows neither steps nor a
     * host picker.
     */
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
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ListView listView = new ListView(getContext());
        List<String> steps = new ArrayList<>();
        if (portItem != null) {
            if (!TextUtils.isEmpty(portItem.getTitle())) {
                getActivity().setTitle(portItem.getTitle());
            }
            steps.addAll(describeSteps(portItem.getExpression()));
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, steps));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Below the steps, the hosts to knock on; the run button shows while hosts are selected.
        FrameLayout targetsFrame = new FrameLayout(getContext());
        // The frame needs an id so the child transaction can place the fragment into it. The
        // existing id R.id.view_pager is used for that.
        targetsFrame.setId(R.id.view_pager);
        // A height of 0 with weight 1 makes the frame fill the space left between the step list
        // and the run button.
        root.addView(targetsFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button runButton = new Button(getContext());
        // The button stays hidden until the child fragment reports that a selection started.
        runButton.setVisibility(View.GONE);
        root.addView(runButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // After a restore, the child fragment manager brings back the earlier child itself, so
        // adding one again would put a second picker in the frame.
        if (portItem != null && savedInstanceState == null) {
            PortKnockingTargetsFragment targets = new PortKnockingTargetsFragment();
            targets.setPortItem(portItem);
            targets.setActionButton(runButton);
            targets.setSelectionListener(new SelectionListener() {
                @Override
                public void onSelectionStarted() {
                    runButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSelectionEnded() {
                    runButton.setVisibility(View.GONE);
                }
            });
            getChildFragmentManager().beginTransaction().add(R.id.view_pager, targets).commit();
        }
        return root;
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
        // For "7000, 8000:udp, 500:p", the entry " 8000:udp" splits into " 8000" and "udp", which
        // becomes "UDP 8000". The entry " 500:p" becomes "Pause 500", and the bare "7000" becomes
        // "TCP 7000".
        for (String entry : expression.split(",")) {
            String[] parts = entry.split(":");
            String value = parts[0].trim();
            // An entry with a blank port, as in "7000,,8000", adds no step.
            if (value.isEmpty()) {
                continue;
            }
            String protocol = parts.length > 1 ? parts[1].trim().toUpperCase() : "TCP";
            steps.add(("P".equals(protocol) ? "Pause" : protocol) + " " + value);
        }
        return steps;
    }
}
