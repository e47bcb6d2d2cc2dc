/*
 * Labels a host by its alias, falling back to getHost() when the alias is null or empty.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

public class HostAliasFormatter implements LabelFormatter<Host> {
    @Override
    public String formatLabel(Host host) {
        String alias = host.getAlias();
        return TextUtils.isEmpty(alias) ? host.getHost() : alias;
    }
}
