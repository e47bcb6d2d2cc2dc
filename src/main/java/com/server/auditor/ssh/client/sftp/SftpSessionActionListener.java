/*
 * Empty marker type held by AbstractSftpManager; it declares no callbacks.
 */
package com.server.auditor.ssh.client.sftp;

public interface SftpSessionActionListener {

}
