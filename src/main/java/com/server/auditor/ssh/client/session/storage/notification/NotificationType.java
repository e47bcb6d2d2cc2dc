package com.server.auditor.ssh.client.session.storage.notification;

/**
 * What changed in the session service when its summary notification is rebuilt.
 */
public enum NotificationType {
    NOTIFICATION_NONE,
    NOTIFICATION_START_CONNECTION,
    NOTIFICATION_CONNECTION_CLOSED,
    NOTIFICATION_START_PORT_FORWARDING,
    NOTIFICATION_STOP_PORT_FORWARDING,
    NOTIFICATION_START_SFTP_SESSION,
    NOTIFICATION_STOP_SFTP_SESSION,
    NOTIFICATION_DESTROY_SERVICE
}
