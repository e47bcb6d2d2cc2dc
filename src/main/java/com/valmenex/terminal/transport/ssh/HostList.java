/*
 * Holds its own copy of a host list, taken from the constructor argument.
 */
package com.valmenex.terminal.transport.ssh;

import java.util.ArrayList;
import java.util.List;

public class HostList {

	private List<HostAppModel> hosts = new ArrayList<>();
	
	public HostList(List<HostAppModel> hosts) {
		this.hosts.addAll(hosts);
	}

}
