/*
 * Drives starting, connecting and deleting port-forwarding rules for a screen that receives
 * results through MessageView. startPFRule rejects a rule whose local id already has a session,
 * then loads the rule and its host from the database and calls connectRule. connectRule runs an
 * asynchronous online check and passes host, rule and id to a connect callback. connectOrWarn
 * takes a network flag and either shows a no-network dialog or opens the session. Subclasses
 * decide how a selected rule is opened through startRuleModel.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.f.ConnectionActionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsDialogBuilder;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

import java.util.List;

import kotlin.Unit;

public abstract class PFRulesPresenter implements ConnectionActionListener {

    private final MessageView callback;
    private final PFRulesDBAdapter mDataBaseAdapter;
    private final PFApiAdapter mApiAdapter;
    /**
     * Used to build the no-network dialog, to start the Wi-Fi settings screen and to run the
     * online check.
     */
    private Context context;

    public PFRulesPresenter(Context context,
                            MessageView callback,
                            PFRulesDBAdapter dataBaseAdapter) {
        this.callback = callback;
        this.context = context;
        mDataBaseAdapter = dataBaseAdapter;
        mApiAdapter = AppComponent.getInstance().getPFApiAdapter();

    }

    /**
     * Subclass hook for opening a rule. It receives a null model when the database has no rule
     * with that id.
     */
    public abstract void startRuleModel(final long localId, final RuleDBModel ruleModel);

    @Override
    public void onItemSelected(final long localId) {
        // The rule is read through the AppComponent database adapter, not the adapter passed to
        // the constructor.
        startRuleModel(localId,
                AppComponent.getInstance().getPFRulesDBAdapter().getItemByLocalId(localId));
    }

    /**
     * Returns Unit (here null) so it can serve as a Kotlin-typed callback. The flag must be
     * non-null because it is unboxed.
     */
    Unit connectOrWarn(final Host host,
                            final IPFRule rule,
                            final long localId,
                            Boolean isNetworkAvailable) {

        if (!isNetworkAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            ConnectionsDialogBuilder dialogBuilder = new ConnectionsDialogBuilder(builder);
            // Both buttons share this listener; only the positive one opens the Wi-Fi settings
            DialogInterface.OnClickListener listener = (dialogInterface, i) -> {

                if (i == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        // Not every device has an activity for Wi-Fi settings, so a missing one is
                        // caught and only printed.
                        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } catch (ActivityNotFoundException e) {

                        e.printStackTrace();
                    }
                }
            };

            dialogBuilder.getNoNetworkDialog()
                    .setPositiveButton(android.R.string.yes, listener)
                    .setNegativeButton(android.R.string.no, listener)
                    .create()
                    .show();
        } else {
            // Group SSH settings are merged into the host before the session starts, and the
            // telnet config is cleared on the host object.
            HostUtils.mergeGroupSshConfig(host);
            host.setConfig(ConnectionType.telnet, null);
            SessionManager.getInstance().connectPFSession(host, rule, localId);
        }

        return null;
    }

    public void connectRule(final Host host,
                            final IPFRule rule,
                            final long localId) {

        Context context = this.context;
        AsyncOnlineCheckerKt.asyncOnlineChecker(context, new PFRulesPresenterConnectCallback(this, host, rule, localId));
    }

    public void startPFRule(final Connection connection,
                            final long localId) {

        // Each running session id is compared as an int with the long localId. A match shows a
        // message and stops, so the same rule is never started twice.
        List<Integer> activePF = SessionManager.getInstance().getPFSessionsIds();

        for (Integer i : activePF) {
            if (i.intValue() == localId) {
                callback.showMessage("This Rule already started");
                return;
            }
        }

        long hostId;

        // If no rule is found for the id, the method returns without a message or a connection.
        RuleDBModel rule = mDataBaseAdapter.getItemByLocalId(localId);

        if (rule != null) {
            hostId = rule.getHostId();

            connectRule(AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(hostId), rule, localId);
        }
    }

    @Override
    public void deleteItems(final long[] selected) {
        // Each selected rule's session is disconnected before its model is deleted through the API
        // adapter. The callback and the full sync run once after the loop, even for an empty
        // array.
        for (int i = 0, len = selected.length; i < len; i++) {

            long key = selected[i];
            SessionManager.getInstance().disconnectPFSession(key);
            RuleDBModel model = mDataBaseAdapter.getItemByLocalId(key);
            mApiAdapter.deleteItem(model);
        }

        callback.onRulesDeleted();
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * Implemented by the screen that shows messages and refreshes its list after rules are
     * deleted.
     */
    public interface MessageView {
        void showMessage(String message);

        void onRulesDeleted();
    }
}
