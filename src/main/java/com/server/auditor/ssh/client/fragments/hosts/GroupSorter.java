/*
 * Chooses host and group comparators from the sort type saved in preferences under
 * hosts_sort_type, defaulting to by-name, and sorts lists in place with them. The lookup tables
 * are static and filled once when the class loads. The preference is read again on every call, so
 * a changed setting applies to the next sort.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.adapters.common.comparators.GroupDateComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.GroupNameComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostDateComparator;
import com.server.auditor.ssh.client.adapters.common.comparators.HostNameComparator;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.sort.SortType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupSorter {

    private final static Map<SortType, Comparator<Host>> hostComparators = new HashMap<>();
    private final static Map<SortType, Comparator<GroupDBModel>> groupComparators = new HashMap<>();

    public final static SortType DEFAULT_SORT_TYPE = SortType.ByName;

    static {
        // Only ByName and ByDate get comparators, and both getters return the map entry for the
        // stored type.
        hostComparators.put(SortType.ByName, new HostNameComparator());
        hostComparators.put(SortType.ByDate, new HostDateComparator());

        groupComparators.put(SortType.ByName, new GroupNameComparator());
        groupComparators.put(SortType.ByDate, new GroupDateComparator());
    }

    @NonNull
    public static Comparator<Host> getHostComparator() {
        return hostComparators.get(getSortType());
    }

    @NonNull
    public static Comparator<GroupDBModel> getGroupComparator() {
        return groupComparators.get(getSortType());
    }

    @NonNull
    public static SortType getSortType() {
        String value = AppComponent.getInstance().getPreferences().getString("hosts_sort_type", DEFAULT_SORT_TYPE.name());
        // valueOf throws IllegalArgumentException if the stored string is not an exact constant
        // name.
        return SortType.valueOf(value);
    }

    public static void sortHosts(List<Host> hosts) {
        // Sorts the caller's list in place, so the list must be modifiable.
        Collections.sort(hosts, GroupSorter.getHostComparator());
    }

    public static void sortGroups(List<GroupDBModel> groups) {
        Collections.sort(groups, GroupSorter.getGroupComparator());
    }
}
