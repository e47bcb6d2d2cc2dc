/*
 * Static helpers for history screens, holding no state. They turn a connection's creation time and
 * name into dialog arguments, wrap database rows as UsedHost objects, and compare rows field by
 * field. A confirm dialog removes a single history entry from the local or cached table, depending
 * on whether sync is enabled.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsDialogBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryUtils {

    /**
     * Stores the relative date under "relative_date" and the clock time under "history_time". The
     * item title is the alias, or the host when the alias is empty, formatted with the time and
     * relative date in that order.
     */
    public static Bundle createHistoryArgs(Context context, Connection connection) {
        Bundle args = new Bundle();
        Date date = DateUtils2.parseDate(connection.getCreatedAt());
        CharSequence relativeTime = DateUtils2.formatRelative(date.getTime());
        args.putString("relative_date", relativeTime.toString());
        CharSequence time = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
        args.putString("history_time", time.toString());

        String title = connection.getAlias();
        if (TextUtils.isEmpty(title)) {
            title = connection.getHost();
        }
        String message = String.format(context.getString(R.string.history_item_title_related), title, time, relativeTime);
        args.putCharSequence("history_item_title", message);
        return args;
    }

    /**
     * Keeps input order; an empty input gives an empty list.
     */
    public static List<UsedHost> toUsedHosts(List<LastConnectionDbModel> dbModels) {
        List<UsedHost> hosts = new ArrayList<>();
        for (LastConnectionDbModel dbModel : dbModels) {
            hosts.add(new UsedHost(dbModel));
        }

        return hosts;
    }

    /**
     * Both buttons share one listener, and only OK deletes anything. With sync enabled, the cached
     * server row is looked up by remote id, given status 2 and added to the local adapter, then
     * removed from the cache. Without sync, the local row is removed by local id.
     */
    public static void showRemoveDialog(Fragment fragment, UsedHost host) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        ConnectionsDialogBuilder dialogBuilder = new ConnectionsDialogBuilder(builder);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {

                    LastConnectionDBAdapter localAdapter = AppComponent.getInstance().getLastConnectionDBAdapter();
                    LastConnectionDBAdapter remoteAdapter = AppComponent.getInstance().getLastConnectionCacheDBAdapter();
                    LastConnectionDbModel localModel = localAdapter.getItemByLocalId(host.getId());

                    if (AppSettings.getInstance().isSyncEnabled()) {
                        LastConnectionDbModel remoteModel = remoteAdapter.getItemByRemoteId(host.getRemoteId());
                        remoteModel.setStatus(2);
                        AppComponent.getInstance().getLastConnectionDBAdapter().add(remoteModel);
                        remoteAdapter.removeItemByRemoteId(remoteModel.getIdOnServer());
                    } else {
                        localAdapter.removeItemByLocalId(localModel.getId());
                    }

                    // After a deletion, the back stack is popped, leaving the screen that showed
                    // the entry.
                    fragment.getFragmentManager().popBackStack();
                }

                dialog.cancel();
                dialog.dismiss();
            }
        };

        dialogBuilder.setTitle(host.getAlias())
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create().show();
    }

    /**
     * Title, user name and host go through TextUtils.equals, so two nulls match. Ports must be
     * equal, or both null: 22 and 22 match, while 22 and null do not.
     */
    public static boolean isSameConnection(LastConnectionDbModel model1, LastConnectionDbModel model2) {
        if (!TextUtils.equals(model1.getTitle(), model2.getTitle())) {
            return false;
        }

        if (!TextUtils.equals(model1.getUserName(), model2.getUserName())) {
            return false;
        }

        if (!TextUtils.equals(model1.getHost(), model2.getHost())) {
            return false;
        }

        if (model1.getPort() != null) {
            return model1.getPort().equals(model2.getPort());
        } else {
            return model2.getPort() == null;
        }
    }
}
