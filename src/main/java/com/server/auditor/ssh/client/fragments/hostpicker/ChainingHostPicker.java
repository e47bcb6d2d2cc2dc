/*
 * Lets a user pick a host from a list that is swapped into a fragment container when the parent
 * view is tapped, and popped off again once a host is chosen. The constructor sets up one reused
 * list fragment and routes its choices through selectHost to the caller's listener. attachTo must
 * run to install the tap handler, and setHosts fills the list. Whether the list is showing is read
 * from the fragment manager each time rather than kept in a field.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.models.Host;

import java.util.List;

public final class ChainingHostPicker {
    /**
     * The same instance is replaced into the container on every show.
     */
    private HostListFragment hostList = new HostListFragment();
    private FragmentManager fragmentManager;
    private HostListFragment.OnHostChosenListener listener;
    private int containerId;
    private Context context;

    public ChainingHostPicker(Context context, FragmentManager fragmentManager, int containerId,
                              HostListFragment.OnHostChosenListener listener) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.listener = listener;

        hostList.setFragmentKind(BaseHostListFragment.FragmentKind.PortForwarding);
        hostList.setCurrentGroup(null);
        // Choices from the list go through selectHost, so the list is popped before the caller
        // hears of the host.
        hostList.setListener(this::selectHost);
    }

    private void toggleHostList(View view) {
        if (isHostListShown()) {
            hideHostList();
        } else {
            showHostList();
        }
    }

    private void selectHost(Host h) {
        hideHostList();
        listener.onHostChosen(h);
    }

    private boolean isHostListShown() {
        return fragmentManager.findFragmentById(containerId) instanceof HostListFragment;
    }

    private void showHostList() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerId, hostList)
          .addToBackStack((String) null);
        ft.commit();
    }

    private boolean hideHostList() {
        if(isHostListShown()) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    public void attachTo(ViewGroup parent) {
        LayoutInflater.from(context).inflate(R.layout.chaining_host_picker, parent);
        parent.setOnClickListener(this::toggleHostList);
    }

    public void setHosts(List<Host> hostList) {
        this.hostList.setHosts(hostList);
    }
}
