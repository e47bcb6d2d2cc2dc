/*
 * Shows a loading overlay fragment inside the SFTP file system frame while a connection is made,
 * with an optional cancel action. Callers set a CancelListener, then call show and later dismiss
 * with the same FragmentManager; the blocked flag records whether the overlay should be present.
 * While its view exists it listens on the event bus: a terminal session connecting removes it, and
 * a disconnect of the file system session with the matching connection id triggers the cancel
 * listener.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valmenex.terminal.session.core.types.SessionType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.connection.events.SessionConnectionInfo;
import com.server.auditor.ssh.client.connection.events.TerminalRef;
import com.server.auditor.ssh.client.fragments.containers.FloatingActionFragment;
import com.server.auditor.ssh.client.utils.BusProvider;

import org.greenrobot.eventbus.Subscribe;

import logging.core.Logger;

public class LoadingFragment extends FloatingActionFragment {
    /**
     * True from show until dismiss; onStart uses it to remove an instance that was not added
     * through show, such as one re-added after recreation, since the flag is not saved in state.
     */
    private boolean blocked;
    private boolean cancelable;
    private long connectionId;
    private Animation animation;
    private CancelListener cancelListener;

    /**
     * A tap on the overlay cancels only when the arguments marked it cancelable and a listener is
     * set; otherwise the tap does nothing.
     */
    private void onCancelClick(View v) {
        if (cancelable && cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public void show(FragmentManager fm) {
        if (!blocked && !isAdded()) {
            try {
                Logger.log("------    show blocked fragment fm: %s", fm.toString());
                // Set before the transaction so a second show call is ignored;
                // executePendingTransactions runs the add at once, so isAdded is already true on
                // return.
                blocked = true;
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.sftp_file_system_frame_layout, this);
                transaction.commitAllowingStateLoss();
                fm.executePendingTransactions();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void dismiss(FragmentManager fm) {
        // Cleared even when the fragment is not added, so an instance still pending removes itself
        // in onStart.
        blocked = false;
        if (isAdded()) {
            Logger.log("------ Dismiss blocked fragment fm: %s", fm.toString());
            animation.cancel();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.sftp_loading_layout, null);
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_in);
        TextView textViewCancel = view.findViewById(R.id.textViewCancel);
        String uri = null;
        if (getArguments() != null) {
            cancelable = getArguments().getBoolean("Cancelable");
            uri = getArguments().getString("Uri");
            connectionId = getArguments().getLong("ConnectionId");
            if (cancelable) {
                textViewCancel.setText(getString(R.string.sftp_connect_to_cancelable, uri));
            } else {
                textViewCancel.setText(getString(R.string.sftp_connect_to, uri));
            }
        }

        if (uri != null) {
            textViewCancel.setVisibility(View.VISIBLE);
        } else {
            // With no URI the cancel text keeps its layout visibility and the fade-in waits 500 ms
            // before it starts.
            final long delayMillis = 500L;
            animation.setStartOffset(delayMillis);
        }

        view.setAnimation(animation);

        view.setOnClickListener(this::onCancelClick);
        // Registered here and unregistered in onDestroyView, so bus events arrive only while the
        // view exists.
        BusProvider.getInstance().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        BusProvider.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onSessionConnected(SessionConnectionInfo instance) {
        if (instance.terminal == SessionType.Terminal) {
            dismiss(getFragmentManager());
        }
    }

    @Subscribe
    public void onSessionDisconnected(TerminalRef ref) {
        // Long.valueOf boxes the index so equals compares it by value with the autoboxed
        // connectionId.
        if (ref.terminal == SessionType.FileSystem && Long.valueOf(ref.index).equals(connectionId) && cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Override
    public void onStart() {
        if (!blocked) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        super.onStart();
    }

    public interface CancelListener {
        void onCancel();
    }
}
