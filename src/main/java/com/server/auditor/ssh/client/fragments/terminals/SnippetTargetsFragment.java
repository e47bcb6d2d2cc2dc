/*
 * Lets the user pick open terminal sessions as targets for a snippet. Tapping a row starts an
 * action mode and toggles that row's selection, and onPrepareActionMode refreshes the count title
 * and the run button text. The run button either sends the snippet straight into one selected
 * session and opens it, or hands the ids of several selected sessions to the SnippetRunListener.
 * The presenter is told when selection starts and, 200 ms after the action mode ends, when it
 * ends. setRunButton, setPresenter, setActionListener and setSnippetItem must be called before the
 * user interacts.
 */
package com.server.auditor.ssh.client.fragments.terminals;

import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.fragments.snippets.SelectionListener;
import com.server.auditor.ssh.client.fragments.snippets.SnippetRunFragment.SnippetRunListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;

public class SnippetTargetsFragment extends TerminalsFragment {
    private Button runButton;
    private ViewSwitcher buttonSwitcher;
    /**
     * Notified when selection starts and when it ends.
     */
    private SelectionListener presenter;
    /**
     * Receives the session ids when more than one target is chosen.
     */
    private SnippetRunListener executor;
    private SnippetItem snippetItem;

    /**
     * Run button handler. More than one selection goes to the batch path; otherwise the first
     * selected position is run directly, so at least one row must be selected.
     */
    private void initQuickConnect(View view) {
        if (adapter.getSelectedItemCount() > 1) {
            getEmptyLayoutRes();
        } else {
            runOnConnection(adapter.getSelectedItems().get(0));
        }
    }

    /**
     * Sizes the session's terminal to the screen, then types the script, adding a trailing newline
     * when the snippet is marked execute. The font size comes from the connection, or else from
     * the "fontSize" preference (default "8"), scaled by scaledDensity. The cell size falls back
     * to that font size whenever char width or height is 0.
     */
    private void sendSnippetToTerminal(Connection connectable) {
        TerminalSession terminalSession = SessionManager.getInstance().getTerminalSession((int) connectable.getId());
        int x = getResources().getDisplayMetrics().widthPixels;
        int y = getResources().getDisplayMetrics().heightPixels;
        float density = getResources().getDisplayMetrics().scaledDensity;
        TerminalSettings terminalSettings = new TerminalSettings();
        String fontSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("fontSize", "8");
        if (connectable.getFontSize() == null) {
            // For example, the preference "8" at scaledDensity 2.0 gives a 16 px font.
            terminalSettings.setFontSize((int) (Integer.valueOf(fontSize) * density));
        } else {
            terminalSettings.setFontSize((int) (connectable.getFontSize() * density));
        }
        float fallbackWidth = terminalSettings.getFontSize();
        float fallbackHeight = terminalSettings.getFontSize();
        if (terminalSettings.getCharWidth() != 0) {
            fallbackWidth = terminalSettings.getCharWidth();
        }
        if (terminalSettings.getCharHeight() != 0) {
            fallbackHeight = terminalSettings.getCharHeight();
        }
        // Portrait puts the longer screen side in rows and the shorter in columns; landscape swaps
        // them. For example, 1080x1920 in portrait with a 16 px cell gives 120 rows
        // and round(67.5) = 68 columns.
        int orientation = getResources().getConfiguration().orientation;
        int rows = Math.max(x, y);
        int columns = Math.min(x, y);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rows = Math.min(x, y);
            columns = Math.max(x, y);
        }
        int verticalRows = Math.round(rows / fallbackHeight);
        int horizontalColumns = Math.round(columns / fallbackWidth);
        // Passes cell counts first, then the pixel extents they were computed from.
        terminalSession.resize(horizontalColumns, verticalRows, columns, rows);
        if (snippetItem.isExecute()) {
            terminalSession.sendText(snippetItem.getScript() + "\n");
        } else {
            terminalSession.sendText(snippetItem.getScript());
        }
    }

    /**
     * Single target. Forces execute so the script ends with a newline, opens the session for this
     * position, ends the action mode and pops this fragment. setExecute changes the shared
     * snippetItem.
     */
    private void runOnConnection(int position) {
        ActiveConnection connectable = connections.get(position).connection;
        snippetItem.setExecute(true);
        sendSnippetToTerminal(connectable);
        TerminalConnectionManager.openActiveTerminalSession(getActivity(), position);
        actionModeHelper.finishActionMode();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Multiple targets. Sets execute, collects connection ids of selected rows while skipping rows
     * without a connection, passes them to executor, and ends the action mode.
     */
    private void getEmptyLayoutRes() {
        snippetItem.setExecute(true);
        ArrayList<Integer> list = new ArrayList<>();

        for (int position : adapter.getSelectedItems()) {
            ActiveConnection connectable = connections.get(position).connection;
            if (connectable != null) {
                list.add((int) connectable.getId());
            }
        }

        executor.onHostsSelected(list);
        actionModeHelper.finishActionMode();
    }

    /**
     * Only tells the presenter that selection ended; onDestroyActionMode calls it after a delay.
     */
    private void disconnectAllSessions() {
        presenter.onSelectionEnded();
    }

    /**
     * The first tap starts the action mode, then the row toggles with a 300 ms animation and the
     * row listener is told. At zero selections the mode finishes; otherwise it is invalidated so
     * onPrepareActionMode refreshes the title and button.
     */
    @Override
    public void onItemClick(int position, OnCheckListener listener) {
        if (!actionModeHelper.isActive()) {
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        }

        adapter.setDuration(300);
        adapter.toggleSelection(position);
        listener.onCheck(adapter.isSelected(position), adapter.getDuration());

        if (adapter.getSelectedItemCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    /**
     * The button's parent must be a ViewSwitcher, or the cast throws ClassCastException. Clicks
     * are routed to initQuickConnect.
     */
    public void setRunButton(Button button) {
        runButton = button;
        buttonSwitcher = (ViewSwitcher) runButton.getParent();
        runButton.setOnClickListener(this::initQuickConnect);
    }

    public void setPresenter(SelectionListener presenter) {
        this.presenter = presenter;
    }

    public void setActionListener(SnippetRunListener executor) {
        this.executor = executor;
    }

    public void setSnippetItem(SnippetItem item) {
        this.snippetItem = item;
    }

    @Override
    public int getItemType() {
        return R.string.active_connections_fragment;
    }

    @Override
    public int getContextMenuRes() {
        return 0;
    }

    /**
     * Ends the action mode, which in turn notifies the presenter through onDestroyActionMode.
     */
    public void placeholder() {
        actionModeHelper.finishActionMode();
    }

    /**
     * Any action item ends the mode and pops this fragment.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        mode.finish();
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Swaps the tab layout background for a transition drawable faded over 200 ms, which needs the
     * resource to be a TransitionDrawable. It then brings the run button forward and notifies the
     * presenter.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).startTransition(200);

        if (buttonSwitcher != null && buttonSwitcher.getNextView() == runButton) {
            buttonSwitcher.showNext();
        }

        presenter.onSelectionStarted();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the close-all action inherited from the base menu.
        menu.findItem(R.id.close_all_connections).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        com.server.auditor.ssh.client.utils.BusProvider.getInstance().post(new FragmentVisibilityEvent(false));

        View view = super.onCreateView(inflater, container, savedInstanceState);
        assert view != null;

        view.findViewById(R.id.quick_connect_cli_layout).setVisibility(View.GONE);

        int rightLeftPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int bottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        recyclerView.setPadding(rightLeftPadding, topPadding, rightLeftPadding, bottomPadding);
        // Selection is shown through the row listener rather than the adapter's checkable mode.
        adapter.setCheckable(false);

        return view;
    }


    /**
     * Reverses the tab fade over 100 ms and notifies the presenter 200 ms later through the view's
     * queue.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);

        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).reverseTransition(100);

        getView().postDelayed(() -> disconnectAllSessions(), 200);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Posts visibility true, pairing with the false posted in onCreateView.
        com.server.auditor.ssh.client.utils.BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
    }

    /**
     * The title shows the selection count. The button uses the singular format for exactly one
     * target and the plural format otherwise, filled with the snippet title and the count; for
     * example, 2 selected uses the plural text with 2.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int count = adapter.getSelectedItems().size();

        mode.setTitle(Integer.toString(count) + getString(R.string.selected));

        if (count == 1) {
            runButton.setText(String.format(getString(R.string.run_snippet_on_target), snippetItem.getTitle(), count));
        } else {
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets), snippetItem.getTitle(), count));
        }

        return snippetItem != null;
    }
}
