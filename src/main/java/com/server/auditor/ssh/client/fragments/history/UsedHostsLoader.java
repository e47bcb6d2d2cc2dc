/*
 * Background loader that turns the history entries not marked deleted into UsedHost items and
 * returns them newest first.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.content.Context;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsedHostsLoader extends android.support.v4.content.AsyncTaskLoader {

    public UsedHostsLoader(Context context) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        return loadUsedHosts();
    }

    public List<UsedHost> loadUsedHosts() {
        final List<UsedHost> usedHosts = HistoryUtils.toUsedHosts(AppComponent.getInstance().getHistoryDBAdapter().getItemListWhichNotDeleted());
        // newest creation date first
        Collections.sort(usedHosts, new Comparator<UsedHost>() {
            @Override
            public int compare(UsedHost lhs, UsedHost rhs) {
                // Compares the creation values as text with rhs first, which reverses the natural
                // order; the list is sorted in place.
                return String.valueOf(rhs.getCreatedAt()).compareTo(lhs.getCreatedAt());
            }
        });
        return usedHosts;
    }
}
