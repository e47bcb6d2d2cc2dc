/*
 * A picker variant of the FabMenuButtons list in which the user can only choose an identity: the
 * FAB menu setup and the key actions do nothing, the action-mode callbacks return null or false,
 * and long clicks are ignored. Its floating control is a single add button owned by the activity,
 * which opens IdentityEditorFragment in content_frame on the back stack. The list gets padding
 * from dimension resources, and the empty state shows a selection-specific title.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;

public class IdentitySelectFragment extends FabMenuButtons {
    /**
     * Assigned only in setupAddButton, so showFloatingMenu and hideFloatingMenu need
     * setupFloatingMenu to have run first.
     */
    private FloatingActionButton addButton;

    protected void setupFabMenu() {

    }

    @Override
    public int getItemType() {
        return R.string.select_identity;
    }

    @Override
    protected int getEmptyHintRes() {
        return R.string.empty_hint_ssh_identities;
    }

    /**
     * No identity action mode exists here; createKeyCallback below likewise returns null.
     */
    protected ActionMode.Callback createIdentityCallback() {
        return null;
    }

    protected ActionMode.Callback createKeyCallback() {
        return null;
    }

    protected void onNewIdentityClicked() {

    }

    protected void onNewKeyClicked() {

    }

    protected void onGenerateKeyClicked() {

    }

    protected void onImportKeyClicked() {

    }

    protected void onPasteKeyClicked() {

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    protected void setupFloatingMenu() {
        // setupFabMenu is empty, so the add button is the only floating control that gets set up.
        setupFabMenu();
        setupAddButton();
    }

    protected void setupAddButton() {
        // Looked up in the activity layout, not in this fragment's view, so the hosting activity
        // must provide the button.
        addButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openIdentityEditor(v);
            }
        });
        // The button is shown as soon as it is set up, with argument false.
        addButton.show(false);
    }

    private void openIdentityEditor(View v) {
        // replace swaps this picker out of content_frame, and addToBackStack with a null name lets
        // Back return to it.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new IdentityEditorFragment())
                .addToBackStack((String) null)
                .commit();
    }

    @Override
    public void onItemClick(int pos, OnCheckListener listener) {
        // Delegates unchanged to the base class click handling.
        super.onItemClick(pos, listener);
    }

    @Override
    public boolean onItemLongClick(int pos, OnCheckListener listener) {
        // Returns false for every long press.
        return false;
    }

    @Override
    protected void showFloatingMenu() {
        // showFloatingMenu hides the add button and hideFloatingMenu shows it, both calls passing
        // true.
        addButton.hide(true);
    }

    @Override
    protected void hideFloatingMenu() {
        addButton.show(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view=super.onCreateView(inflater, container, savedInstanceState);
        // getDimension gives pixels as a float; each value is truncated to int, and left and right
        // share one value.
        int horizontalPadding =
                (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int bottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        // recyclerView is inherited and already created by the super call above.
        recyclerView.setPadding(
                horizontalPadding,
                topPadding,
                horizontalPadding,
                bottomPadding
        );
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView emptyTitle = (TextView) view.findViewById(R.id.empty_title);
        // The empty-state title view may be missing from the layout, so it is checked for null
        // before its text is replaced.
        if (emptyTitle != null) {
            emptyTitle.setText(R.string.identity_select_empty_title);
        }
    }
}
