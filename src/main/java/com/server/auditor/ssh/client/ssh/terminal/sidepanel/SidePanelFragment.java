/*
 * Hosts one side-panel page at a time in its content frame and asks the SidePanelContract manager
 * to create pages by tab and to attach and resize the container. setPanelManager must be called
 * before the view is created, or attachPage is skipped, and before showPanel, which otherwise logs
 * a warning and returns false. Key events and show and hide calls are passed to the current page.
 * The activity's tab layout is shown while this fragment is started and hidden when it stops.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.f.FragmentPage;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelContract;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;

public class SidePanelFragment extends Fragment implements FragmentPage {
    private SidePanelContract.SidePanelTab currentType;
    private SidePanelPage panel;
    private SidePanelContract panelManager;
    private ActionBar actionBar;

    public void showCurrentPanel() {
        // On the first call currentType is null, so showPanel falls back to the manager's current
        // tab.
        showPanel(currentType);
    }

    public void setPanelManager(@NonNull SidePanelContract panelManager) {
        this.panelManager = panelManager;
    }

    @Override
    public boolean handleKeyEvent(int keyCode) {
        // Returns false when no page exists yet.
        return panel != null && panel.handleKeyEvent(keyCode);
    }

    public boolean showPanel(SidePanelContract.SidePanelTab type) {
        if(panelManager == null) {
            timber.log.Timber.w("mSidePanelManager == null");
            return false;
        }

        if(type == null) {
            type = panelManager.getCurrentTab();
        }

        // The SFTP page is always recreated; other pages are reused when already shown
        if(type == currentType && type != SidePanelContract.SidePanelTab.Sftp && panel != null) {
            // Returning false means nothing changed: showing Snippets twice keeps the existing
            // page, while showing Sftp twice builds a new one.
            return false;
        }

        // The page is cast to Fragment below, so every page the manager creates must be a
        // Fragment.
        panel = panelManager.createPage(type);

        currentType = type;

        getChildFragmentManager().beginTransaction()
                .replace(R.id.content_frame, (Fragment) panel)
                .commit();

        // Reapplies the tablet width after the content has been replaced.
        panelManager.release();

        // Rebuilds the options menu for the new page.
        getActivity().invalidateOptionsMenu();

        if(actionBar != null) {
            actionBar.setTitle(getString(panel.getTitleRes()));
            if(getActivity().getResources().getBoolean(R.bool.isTablet)) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        return true;
    }

    @Override
    public void onPanelHide() {
        if(panel != null) {
            panel.onPanelHide();
        }
    }

    @Override
    public void onPanelShow() {
        if(panel != null) {
            panel.onPanelShow();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.terminal_side_panel_layout, container, false);

        if(panelManager != null) {
            // The manager receives the parent container, not the inflated view, and stores it as
            // the panel container that it resizes.
            panelManager.attachPage(container, view);
        }

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("");
            if(getResources().getBoolean(R.bool.isTablet)) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        getActivity().invalidateOptionsMenu();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the parent's state is saved, so currentType and panel are not kept across
        // recreation.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
        super.onStop();
    }
}
