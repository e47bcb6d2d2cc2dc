package com.server.auditor.ssh.client.adapters.common.comparators;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.DateUtils2;

import java.util.Comparator;

/**
 * Orders groups by their last update, newest first. A group not yet synced has no server date and
 * counts as newest; ties go by local id, newest first.
 */
public class GroupDateComparator implements Comparator<GroupDBModel> {

    @Override
    public int compare(GroupDBModel first, GroupDBModel second) {
        int byDate = Long.compare(updateTime(second), updateTime(first));
        if (byDate != 0) {
            return byDate;
        }
        return Long.compare(second.getIdInDatabase(), first.getIdInDatabase());
    }

    private static long updateTime(GroupDBModel group) {
        long millis = DateUtils2.toMillis(group.getUpdatedAtTime());
        return millis == 0 ? Long.MAX_VALUE : millis;
    }
}
