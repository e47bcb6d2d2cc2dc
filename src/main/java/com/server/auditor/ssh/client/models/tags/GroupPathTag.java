package com.server.auditor.ssh.client.models.tags;

/**
 * View tag of one segment of a group path: the group it opens, null for the root.
 */
public class GroupPathTag {

    public Long groupId;
}
