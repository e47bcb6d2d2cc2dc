package com.server.auditor.ssh.client.synchronization.api.models.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders downloaded groups so that every group comes after its parent, so a merge can resolve
 * each parent before its children.
 */
public class ReorderGroupUtil<T extends GroupFullData> {

    public ReorderGroupUtil() {
    }

    /**
     * Reorders the list in place. Groups whose parent is not in the list keep their place among
     * the roots; groups caught in a parent cycle go last, in their original order.
     */
    public void reorderGroupList(List<T> groups) {
        if (groups == null || groups.size() < 2) {
            return;
        }
        Map<Long, T> byId = new HashMap<>();
        for (T group : groups) {
            if (group.id != null) {
                byId.put(group.id, group);
            }
        }
        List<T> ordered = new ArrayList<>(groups.size());
        Set<T> placed = new HashSet<>();
        boolean progress = true;
        while (progress && ordered.size() < groups.size()) {
            progress = false;
            for (T group : groups) {
                if (placed.contains(group)) {
                    continue;
                }
                T parent = group.parentGroup == null ? null : byId.get(group.parentGroup);
                if (parent == null || parent == group || placed.contains(parent)) {
                    ordered.add(group);
                    placed.add(group);
                    progress = true;
                }
            }
        }
        for (T group : groups) {
            if (!placed.contains(group)) {
                ordered.add(group);
            }
        }
        groups.clear();
        groups.addAll(ordered);
    }
}
