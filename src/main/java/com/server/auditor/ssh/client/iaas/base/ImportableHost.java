/*
 * Holds one cloud server's import data. The constructor turns a null title into an empty string
 * and null tags into an empty list, so those getters never return null, while host and group name
 * may stay null. The given tag list is kept as is, not copied.
 */
package com.server.auditor.ssh.client.iaas.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud server described by its name, address, labels and group.
 */
public class ImportableHost implements CloudHost {

    private final String title;
    private final String host;
    private final List<String> tags;
    private final String groupName;

    public ImportableHost(String title, String host, List<String> tags, String groupName) {
        this.title = title == null ? "" : title;
        this.host = host;
        this.tags = tags == null ? new ArrayList<String>() : tags;
        this.groupName = groupName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }
}
