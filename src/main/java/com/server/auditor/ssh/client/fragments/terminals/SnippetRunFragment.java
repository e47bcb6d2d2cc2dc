/*
 * Runs a snippet on several targets and shows its progress in a terminals list with a bottom
 * action panel. It works in one of two modes, chosen in onViewCreated. With a "running_hosts"
 * argument, it opens a new snippet session for each host, and each session id reported back is
 * recorded by addConnection. Otherwise it types the script into the sessions listed under
 * "active_connections". When "add_extension" is set, onResume schedules a 500 ms poll:
 * disconnectAllSessions moves sessions with a known result into finishedConnectionIds, then
 * checkCompleted shows the done button, retitles the action bar and plays sounds. The cancel
 * button asks for confirmation, and its OK handler disconnects unfinished sessions and marks the
 * run cancelled.
 */
package com.server.auditor.ssh.client.fragments.terminals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.connection.sessions.SnippetExecutionResult;
import com.server.auditor.ssh.client.ssh.SessionCreatedListener;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SnippetRunFragment extends TerminalsFragment {
    /**
     * Ids of sessions opened for this run, appended by addConnection as each one is reported.
     * Completion compares its size with finishedConnectionIds.
     */
    private List<Integer> startedConnectionIds = new ArrayList<>();
    /**
     * Started ids whose outcome has been collected. disconnectAllSessions only examines ids not
     * yet in this list, so one sweep does not add the same id twice.
     */
    private List<Integer> finishedConnectionIds = new ArrayList<>();
    /**
     * Returned by getActiveConnections, so the inherited list view shows only this run's
     * connections.
     */
    private List<ActiveConnection> activeConnections = new ArrayList<>();
    /**
     * Host ids from "running_hosts". Its size is the total in the summary line, for example "2 of
     * 3 completed", even for hosts that never opened a session.
     */
    private ArrayList<Integer> runningHostIds;

    private Handler handler = new Handler();
    /**
     * Pending poll task; null means no poll is scheduled. It is cleared whenever checkCompleted
     * reports completion.
     */
    private Runnable pollRunnable;

    private View doneButton;
    private ViewSwitcher buttonsSwitcher;
    /**
     * Set once the user confirms cancel. It makes the completion title read "cancelled" and
     * suppresses the success sound.
     */
    private boolean cancelled;

    private TextView summaryStatus;

    private SnippetItem snippetItem;
    /**
     * Wall-clock millis taken when sessions start; isLongRunning measures from here.
     */
    private long startTime;
    /**
     * Last ringtone started, kept so the next sound can stop it first.
     */
    private Ringtone ringtone;
    private boolean initialized = false;

    /**
     * Factory for the mode that types the snippet into already open sessions. It sets neither
     * "running_hosts" nor "add_extension", so no polling or summary line follows.
     */
    public static SnippetRunFragment newInstance(SnippetItem snippetItem, ArrayList<Integer> activeConnectionIds) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("active_connections", activeConnectionIds);
        bundle.putParcelable("snippet_item", snippetItem);

        SnippetRunFragment fragment = new SnippetRunFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Factory for the mode that opens new sessions on the given hosts. addExtension turns on
     * exit-status reporting, polling and the summary line.
     */
    public static SnippetRunFragment newInstance(SnippetItem snippetItem, boolean addExtension, ArrayList<Integer> runningHostIds) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("running_hosts", runningHostIds);
        bundle.putParcelable("snippet_item", snippetItem);
        bundle.putBoolean("add_extension", addExtension);

        SnippetRunFragment fragment = new SnippetRunFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Confirm handler for the cancel dialog. It force-disconnects each started session that is
     * unfinished and still has a terminal. cancelled is set before the sweep and completion check,
     * so the title and sounds they produce reflect a cancel.
     */
    private void onCancelClicked(DialogInterface dialogInterface, int id) {

        for (Integer connection : startedConnectionIds) {
            if (!finishedConnectionIds.contains(connection)
                    && SessionManager.getInstance().getTerminalSession(connection) != null) {

                SessionManager.getInstance().disconnectTerminalSession(connection, true);
            }
        }

        cancelled = true;

        disconnectAllSessions();

        // Passing error=true plays the error sound on cancel. The poll handle is dropped only if
        // every started session now counts as finished.
        if (checkCompleted(true)) {
            pollRunnable = null;
        }

        // Sets the cancelled title even when checkCompleted found sessions still pending. The
        // title falls back to the script text when the snippet has no title.
        if (snippetItem != null) {
            String dumby = snippetItem.getTitle();
            if (TextUtils.isEmpty(dumby)) {
                dumby = snippetItem.getScript();
            }

            ActionBar minicySwallows = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (minicySwallows != null) {
                minicySwallows.setTitle(String.format(Locale.getDefault(), "'%s' cancelled", dumby));
            }
        }
    }

    /**
     * Besides the title, it makes the up button visible and swaps its icon for a close icon. A
     * null action bar leaves everything unchanged.
     */
    private static void setRunningTitle(ActionBar actionBar, String snippetTitle) {
        if (actionBar != null) {
            actionBar.setTitle(String.format(Locale.getDefault(), "Running '%s'", snippetTitle));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.close_white);
        }
    }

    /**
     * Inflates the panel and attaches it to container, since the third argument is true. The
     * cancel button opens the confirmation dialog through setupViews, and the done button closes
     * the activity through initQuickConnect.
     */
    private void setupPanel(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.snippet_processing_action_panel, container, true);
        summaryStatus = (TextView) layout.findViewById(R.id.snippet_summary_status);
        buttonsSwitcher = (ViewSwitcher) layout.findViewById(R.id.buttons_switcher);

        layout.findViewById(R.id.cancel_snippet_execution).setOnClickListener(this::setupViews);
        doneButton = layout.findViewById(R.id.done_snippet_execution);
        doneButton.setOnClickListener(this::initQuickConnect);
    }

    /**
     * Closes the hosting activity; the view argument is unused, so onBackAction passes null.
     */
    private void initQuickConnect(View view) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * The exit-status suffix is set on a new SnippetItem built from snippetItem, not on the
     * snippetItem field itself.
     */
    private void startSnippetSession(Host host, SessionCreatedListener listener) {
        SnippetItem item = new SnippetItem(snippetItem);

        if (getArguments() != null && getArguments().getBoolean("add_extension", false)) {
            // Makes the shell print the script's exit status as an escape sequence
            item.setScript(item.getScript() + " ; echo -en \"\\033]SEC;$?\\a\"");
        }

        // Attaches the snippet as the host's startup snippet with the terminal hidden. Without an
        // activity nothing starts, so the listener never fires and the host is never counted as
        // started.
        host.getSafeSshProperties().setStartupSnippet(item);
        host.getSafeSshProperties().setNeedShowTerminal(false);
        Context context = getActivity();
        if (context != null) {
            TerminalConnectionManager.startSnippetTerminalSession(context.getApplicationContext(),
                    host, listener, true);
        }
    }

    private void playRingtone(String soundUrl) {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }

        Uri uri = Uri.parse("android.resource://"
                + getActivity().getPackageName() + soundUrl);

        ringtone = RingtoneManager.getRingtone(getActivity(), uri);
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Stamps the start time and plays the trigger sound before opening any session. Hosts missing
     * from the database are skipped. A host without SSH properties of its own gets its group's
     * config merged when the group has one.
     */
    private void runSnippetOnHosts(List<Integer> checkedHosts) {
        startTime = Calendar.getInstance().getTimeInMillis();

        playRingtone("/raw/trigger_snippet_run");

        for (final int hostId : checkedHosts) {
            Host host = com.server.auditor.ssh.client.app.AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(hostId);
            if (host != null) {
                if (host.getSshProperties() == null) {
                    long groupId = host.getGroup().getIdInDatabase();
                    if (groupId != 0L) {
                        GroupDBModel group = com.server.auditor.ssh.client.app.AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
                        if (group != null && group.getSshConfigId() != null) {
                            HostUtils.mergeGroupSshConfig(host);
                        }
                    }
                }

                // Hosts still lacking SSH properties get no session. They never enter
                // startedConnectionIds but still count in runningHostIds.
                if (host.getSshProperties() != null) {
                    startSnippetSession(host, connectionId -> addConnection(connectionId));
                }
            }
        }
    }

    /**
     * Returns true once every started session is finished, or whenever the fragment is not
     * visible. If nothing has started, 0 >= 0 also counts as done. For example, 3 started and 2
     * finished returns false and polling continues.
     */
    private boolean  checkCompleted(boolean error) {
        boolean result = false;

        if (error) {
            // The error sound plays on every call with error=true, even when the run is not yet
            // complete.
            playRingtone("/raw/error");
        }

        if (!isVisible() || finishedConnectionIds.size() >= startedConnectionIds.size()) {
            showDoneView();

            // Rereads the snippet from the arguments before building the completion title.
            if (getArguments().containsKey("snippet_item")) {
                snippetItem = getArguments().getParcelable("snippet_item");

                if (snippetItem != null) {
                    String dumby = snippetItem.getTitle();
                    if (TextUtils.isEmpty(dumby)) {
                        dumby = snippetItem.getScript();
                    }

                    ActionBar galvanizedSwallows = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (galvanizedSwallows != null) {
                        String formatString = cancelled ? "'%s' cancelled" : "'%s' completed";
                        galvanizedSwallows.setTitle(String.format(Locale.getDefault(), formatString, dumby));
                    }
                }

                // The success sound needs no error in this check, no cancel, and at least 15 s
                // since the start.
                if (!error && !cancelled && isLongRunning()) {
                    playRingtone("/raw/success");
                }
            }

            result = true;
        }
        return result;
    }

    /**
     * Rebuilds the summary line; only finished sessions whose result has a nonzero exit code count
     * as errors. For example, 3 hosts with 2 finished, one of them failed, gives "2 of 3
     * completed, 1 error". Two failures give "2 errors".
     */
    private void getEmptyLayoutRes() {
        int errorsCount = 0;

        for (int connection : startedConnectionIds) {
            SnippetExecutionResult executionResult = SessionManager.getInstance().getSnippetExecutionResult(connection);
            if (finishedConnectionIds.contains(connection)
                    && executionResult != null
                    && executionResult.getExitCode() != 0) {

                errorsCount++;
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append(finishedConnectionIds.size())
                .append(" of ")
                .append(runningHostIds.size())
                .append(" completed");

        if (errorsCount > 0) {
            builder.append(", ").append(errorsCount)
                    .append(" error");
            if (errorsCount > 1) builder.append("s");
        }

        summaryStatus.setText(builder.toString());
    }

    /**
     * Sweeps unfinished sessions. One whose terminal or emulator is gone is marked finished if a
     * result exists. One still alive is marked finished and disconnected once its exit code is no
     * longer -1. Returns false if any session was newly marked without a terminal or with a
     * nonzero exit, and true otherwise, including when nothing changed.
     */
    private boolean disconnectAllSessions() {
        boolean result = true;

        for (int connection : startedConnectionIds) {
            if (!finishedConnectionIds.contains(connection)) {
                SnippetExecutionResult executionResult = SessionManager.getInstance().getSnippetExecutionResult(connection);

                TerminalSession terminalSession = SessionManager.getInstance().getTerminalSession(connection);
                if (terminalSession == null || terminalSession.getEmulator() == null) {
                    if (executionResult != null) {
                        finishedConnectionIds.add(connection);
                        refreshConnections();
                        result = false;
                    }
                } else if (executionResult != null) {
                    int exitCode = executionResult.getExitCode();
                    if (exitCode != -1) {
                        finishedConnectionIds.add(connection);
                        SessionManager.getInstance().disconnectTerminalSession(connection, true);

                        refreshConnections();
                        if (exitCode != 0) {
                            result = false;
                        }
                    }
                }
            }

            // Runs once per started id, inside the loop; with no started ids the summary text is
            // not refreshed.
            getEmptyLayoutRes();
        }

        return result;
    }

    /**
     * Removing the callback before nulling the field keeps the handler from running a stale poll.
     */
    private void cancelPendingUpdate() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    /**
     * Replaces any pending poll with a fresh one 500 ms out.
     */
    private void schedulePoll() {
        cancelPendingUpdate();
        pollRunnable = () -> pollStatus();
        handler.postDelayed(pollRunnable, 500);
    }

    /**
     * True when at least 15000 ms have passed since startTime; for example, a start at t gives
     * true from t+15000 on.
     */
    private boolean isLongRunning() {
        return Calendar.getInstance().getTimeInMillis() - startTime >= 15000;
    }

    /**
     * Flips only while the done button is the next child, so repeated calls never switch back to
     * the cancel button.
     */
    private void showDoneView() {
        if (buttonsSwitcher != null && buttonsSwitcher.getNextView().equals(doneButton)) {
            buttonsSwitcher.showNext();
        }
    }

    /**
     * One poll tick: a sweep, then the completion check. If the run is incomplete, the same
     * runnable is reposted 500 ms later. Polling therefore continues until checkCompleted returns
     * true or onPause removes it.
     */
    private void pollStatus() {

        if (checkCompleted(!disconnectAllSessions())) {
            pollRunnable = null;
        } else {
            handler.postDelayed(pollRunnable, 500);
        }
    }

    @Override
    protected TerminalsAdapter createAdapter() {
        TerminalsAdapter adapter = super.createAdapter();

        return adapter;
    }

    /**
     * After the base class handles a disconnect from the list, runs the same sweep and completion
     * check as a poll tick.
     */
    @Override
    public void onDisconnectAt(int position) {
        super.onDisconnectAt(position);
        if (checkCompleted(!disconnectAllSessions())) {
            pollRunnable = null;
        }
    }

    @Override
    public void onItemClick(int position, OnCheckListener listener) {
        // Taps open the live terminal only for unfinished sessions that still have a terminal;
        // other taps are ignored.
        if (!finishedConnectionIds.contains((int) connections.get(position).connection.getId())) {
            int sessionId = (int) connections.get(position).connection.getId();
            if (SessionManager.getInstance().getTerminalSession(sessionId) != null) {
                TerminalConnectionManager.openActiveTerminalSession(getContext(), sessionId);
            }
        }
    }

    @Override
    protected List<ActiveConnection> getActiveConnections() {
        return activeConnections;
    }

    /**
     * Long clicks and selection are disabled in this list; both handlers report not handled.
     */
    @Override
    public boolean onItemLongClick(int position, OnCheckListener listener) {
        return false;
    }

    @Override
    public boolean onItemSelected(int position, OnCheckListener listener) {
        return false;
    }

    /**
     * Does nothing when the fragment is not visible. While the done button is still the next view,
     * back asks to cancel the run. Once it is showing, back closes the activity.
     */
    public void onBackAction() {
        if (!isVisible())
            return;

        if (buttonsSwitcher != null && buttonsSwitcher.getNextView().equals(doneButton)) {

            setupViews(null);

        } else {

            initQuickConnect(null);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Posts a visibility event with false before the base view is built.
        BusProvider.getInstance().post(new FragmentVisibilityEvent(false));

        View view = super.onCreateView(inflater, container, savedInstanceState);
        assert view != null;

        view.findViewById(R.id.quick_connect_cli_layout).setVisibility(View.GONE);

        int rightLeftPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int bottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);

        // The add_extension flag both highlights the adapter rows and decides whether the summary
        // line stays visible.
        boolean higlightAdd = getArguments() != null && getArguments().getBoolean("add_extension", false);
        recyclerView.setPadding(rightLeftPadding, topPadding, rightLeftPadding, bottomPadding);

        adapter.setHighlighted(higlightAdd);

        // Expects arguments set by a newInstance factory; the panel and summary exist only when a
        // snippet was supplied.
        if (getArguments().containsKey("snippet_item")) {
            snippetItem = getArguments().getParcelable("snippet_item");

            ViewGroup container2 = (ViewGroup) view.findViewById(R.id.terminals_container_bottom_panel);
            setupPanel(inflater, container2);

            if (!higlightAdd) {
                summaryStatus.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Any item the base class does not consume, including the close indicator, is routed to
     * onBackAction. The method always reports the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            onBackAction();
        }

        return true;
    }

    /**
     * Stops polling while paused; onResume schedules a new poll only in add_extension mode.
     */
    @Override
    public void onPause() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the close-all action, which the base menu may include.
        MenuItem item = menu.findItem(R.id.close_all_connections);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getArguments() != null && getArguments().getBoolean("add_extension", false)) {
            schedulePoll();
        }
    }

    /**
     * Shows the cancel confirmation. OK leads to onCancelClicked, and Cancel only dismisses the
     * dialog.
     */
    private void setupViews(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.snippets_processing_cancel_sessions_title);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.snippets_cancel_all_sessions_request, null);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, id) -> onCancelClicked(dialogInterface, id))
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true);

        builder.show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // snippetItem was read in onCreateView. Setting the title is deferred through
        // recyclerView.post, and the values are captured in finals for the lambda.
        if (snippetItem != null) {
            String dumby = snippetItem.getTitle();
            if (TextUtils.isEmpty(dumby)) {
                dumby = snippetItem.getScript();
            }

            ActionBar ichthyosis = ((AppCompatActivity) getActivity()).getSupportActionBar();
            String finalDumby = dumby;
            recyclerView.post(() -> setRunningTitle(ichthyosis, finalDumby));
        }

        if (getArguments() != null && getArguments().containsKey("running_hosts")) {
            runningHostIds = getArguments().getIntegerArrayList("running_hosts");

            // A null list becomes empty, so no session opens and the summary reads "0 of 0
            // completed".
            if (runningHostIds == null) {
                runningHostIds = new ArrayList<>();
            }
            runSnippetOnHosts(runningHostIds);

        } else {

            runningHostIds = new ArrayList<>();
            placeholder();

        }
    }

    /**
     * Called from the session-created callback, so started ids follow the order in which sessions
     * report.
     */
    private void addConnection(int connectionId) {
        startedConnectionIds.add(connectionId);
        activeConnections.add(SessionManager.getInstance().getActiveConnection(connectionId));
    }

    /**
     * Active-connections mode: types the script into each listed session SessionManager still
     * knows. A newline is added when the snippet is marked execute, so the shell runs it. Unknown
     * sessions are skipped and not listed, and no ids enter startedConnectionIds in this mode.
     */
    private void placeholder() {
        if (getArguments() != null && getArguments().containsKey("active_connections")) {
            String suffix = snippetItem.isExecute() ? "\n" : "";

            ArrayList<Integer> activeConnectionsList = getArguments().getIntegerArrayList("active_connections");
            if (activeConnectionsList != null) {

                for (int sessionId : activeConnectionsList) {
                    ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);

                    if (activeConnection != null) {
                        activeConnections.add(activeConnection);

                        TerminalSession terminalSession = SessionManager.getInstance().getTerminalSession(sessionId);

                        if (terminalSession != null) {
                            terminalSession.sendText(snippetItem.getScript() + suffix);
                        }
                    }
                }


            }

        }
    }
}
