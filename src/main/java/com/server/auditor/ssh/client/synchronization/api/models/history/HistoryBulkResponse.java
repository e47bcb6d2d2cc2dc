package com.server.auditor.ssh.client.synchronization.api.models.history;

/**
 * Answer of the history bulk upload; only its status code is used.
 */
public class HistoryBulkResponse {
}
