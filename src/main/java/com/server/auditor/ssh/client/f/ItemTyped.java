/*
 * Lets an item report its type as an integer code.
 */
package com.server.auditor.ssh.client.f;

public interface ItemTyped {

    int getItemType();
}
