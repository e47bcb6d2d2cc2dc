package com.server.auditor.ssh.client.fragments.connection;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Form state of the host and local-shell editors. An id of -1 marks a host not stored yet.
 */
public class HostEditModel {

    public long id = -1;
    public String alias;
    public String hostname;
    public Boolean backspaceType;
    /** The group the edited host is stored in. */
    public GroupDBModel group;
    /** The group chosen in the parent-group editor. */
    public GroupDBModel parentGroup;
    public List<TagDBModel> tags = new ArrayList<>();
    public String localPath;
    public LocalProperties localProperties;
    public SshProperties sshProperties;
    public TelnetProperties telnetProperties;
    public ChainingHost chainHost;
}
