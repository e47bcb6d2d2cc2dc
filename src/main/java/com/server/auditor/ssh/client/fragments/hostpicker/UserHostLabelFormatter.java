/*
 * Labels a host by its non-empty alias; otherwise as user@host when the SSH user is not null, for
 * example root@h for user root and host h; otherwise as the bare host.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import com.server.auditor.ssh.client.models.Host;

public class UserHostLabelFormatter implements LabelFormatter<Host> {
    @Override
    public String formatLabel(Host host) {
        return !host.getAlias().isEmpty() ? host.getAlias() :
                host.getSafeSshProperties().getUser() != null ?
                        host.getSafeSshProperties().getUser() + "@" + host.getHost() :
                        host.getHost();
    }
}
