/*
 * Lists the three kinds of port forwarding rule: Local, Remote and Dynamic.
 */
package com.valmenex.terminal.transport.base.rules;

public enum PortForwardingRuleType {
    Local, Remote, Dynamic
}
