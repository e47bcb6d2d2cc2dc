/*
 * Gives group lists a case-blind alphabetical order; for example "alpha" sorts before "Beta", and
 * "web" equals "WEB".
 */
package com.server.auditor.ssh.client.adapters.common.comparators;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

/**
 * Orders groups by title, ignoring case.
 */
public class GroupNameComparator implements Comparator<GroupDBModel> {

    @Override
    public int compare(GroupDBModel first, GroupDBModel second) {
        // A missing title counts as empty, so untitled groups sort first and compare equal to each
        // other.
        String firstTitle = first.getTitle() != null ? first.getTitle() : "";
        String secondTitle = second.getTitle() != null ? second.getTitle() : "";
        return firstTitle.compareToIgnoreCase(secondTitle);
    }
}
