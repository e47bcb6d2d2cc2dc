/*
 * Shows the chosen host as an icon and label inside a parent view, and on tap opens a chooser in a
 * fragment container. In SFTP mode that is a tabbed picker; otherwise it is a reused host list. A
 * choice from the list pops the list, tells the caller's listener, stores the host and redraws the
 * icon and label through the label formatter. attachTo must run before any method that touches the
 * views, because hostImage and hostText stay null until it inflates the layout.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

public final class HostPicker {
    private final HostListFragment hostListFragment = new HostListFragment();
    private final Context context;
    private FragmentManager fragmentManager;
    private BaseHostListFragment.FragmentKind pickerMode;
    private final HostListFragment.OnHostChosenListener listener;
    private ImageView hostImage;
    private TextView hostText;
    private Host host;
    /**
     * Defaults to user@host labels. setLabelFormatter can swap in another, and the change shows on
     * the next refresh.
     */
    private LabelFormatter<Host> labelFormatter = new UserHostLabelFormatter();

    public HostPicker(Context context, FragmentManager fragmentManager, int containerId,
                      BaseHostListFragment.FragmentKind pickerMode,
                      HostListFragment.OnHostChosenListener listener) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.pickerMode = pickerMode;
        this.listener = listener;
        this.containerId = containerId;

        hostListFragment.setFragmentKind(pickerMode);
        hostListFragment.setCurrentGroup(null);
        hostListFragment.setListener(this::onHostSelected);
    }

    private void onPickerClicked(View view) {
        // SFTP mode builds a fresh tabs fragment on each tap, while other modes reuse
        // hostListFragment.
        if (pickerMode == BaseHostListFragment.FragmentKind.SFTP) {
            showSftpFragment();
        } else {
            showHostListFragment();
        }
    }

    private void onHostSelected(Host h) {
        // The list is popped before the listener runs, and the stored host and label update only
        // after the listener returns.
        hideHostList();
        listener.onHostChosen(h);
        host = h;
        refreshHostView();
    }

    private boolean isHostListShown() {
        return fragmentManager.findFragmentById(containerId) instanceof HostListFragment;
    }

    private void showSftpFragment() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerId, new HostPickerTabsFragment())
          .addToBackStack((String) null);
        ft.commit();
    }

    private void showHostListFragment() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerId, hostListFragment)
          .addToBackStack((String) null);
        ft.commit();
    }

    private void refreshHostView() {
        if(host != null) {
            // A nonzero id takes the saved-host path, with an OS icon and a formatted label. Id 0
            // only sets an icon chosen by connection type and leaves the label as it was.
            if(host.getId() != 0) {
                hostImage.setVisibility(View.VISIBLE);
                Drawable drawable = OsIconDrawableFactory.fromOsModelType(host.getOsModelType()).getDrawable(context);
                hostImage.setImageDrawable(drawable);
                hostText.setText(labelFormatter.formatLabel(host));

            } else {
                if (host.getType() == ConnectionType.none) {
                    hostImage.setImageResource(R.drawable.ic_host_active);
                }else{
                    hostImage.setImageResource(R.drawable.ic_new_circled_android_active);
                }
            }
        }
    }

    /**
     * Pops only when a HostListFragment occupies the container, and returns whether it did. With
     * the tabs fragment or nothing shown, it returns false and leaves the back stack alone.
     */
    public boolean hideHostList() {
        if(isHostListShown()) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    public void attachTo(ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.host_picker, parent);
        hostImage = (ImageView) v.findViewById(R.id.hostImageView);
        hostText = (TextView) v.findViewById(R.id.hostTextView);
        parent.setOnClickListener(this::onPickerClicked);
        // The SFTP picker draws its label in black.
        if(pickerMode == BaseHostListFragment.FragmentKind.SFTP) {
            hostText.setTextColor(Color.BLACK);
        }
    }

    public void setLabelFormatter(@NonNull LabelFormatter<Host> labelFormatter) {
        this.labelFormatter = labelFormatter;
    }

    public void setHostIcon(Drawable icon) {
        hostImage.setVisibility(View.VISIBLE);
        hostImage.setImageDrawable(icon);
    }

    public void setSelectedHost(Host host) {
        // Goes through the list fragment's listener, so it runs the same path as a tap: it pops
        // the list if it is shown, notifies the caller and redraws.
        hostListFragment.notifyHostChosen(host);
    }

    public void setHostText(String host) {
        hostText.setText(host);
    }

    private int containerId;

}
