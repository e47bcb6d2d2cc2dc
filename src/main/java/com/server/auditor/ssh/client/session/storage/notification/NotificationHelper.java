/*
 * Builds and posts the session service's notifications on one low-importance channel. The summary
 * is returned to the caller, and cancelNotification removes the untagged NOTIFICATION_ID entry.
 * Connection notifications are posted here under a tag with the session id, and forwarding
 * notifications under a tag with a hash of the rule's fields. Because the tags differ, a session
 * id that equals a rule's id or NOTIFICATION_ID replaces nothing in another group.
 */
package com.server.auditor.ssh.client.session.storage.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * Notifications of the session service: the foreground summary (counts of terminal, SFTP and port
 * forwarding sessions), one per open terminal connection, and one per running forwarding rule.
 */
public class NotificationHelper {

    public static final int NOTIFICATION_ID = 1;

    private static final String CHANNEL_ID = "sessions";
    private static final String CONNECTION_TAG = "connection";
    private static final String PORT_FORWARDING_TAG = "port_forwarding";
    private static final String TERMINAL_ACTIVITY = "com.server.auditor.ssh.client.ssh.terminal.TerminalActivity";
    private static final String DRAWER_ACTIVITY = "com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity";

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public NotificationHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older devices skip this step, as does a
        // missing manager.
        if (Build.VERSION.SDK_INT >= 26 && mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Sessions", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The summary shown while the service runs in the foreground. The type only says what
     * changed; the text is built from the counts.
     */
    public Notification createNotification(NotificationType type, int terminalCount, int sftpCount,
                                           int pfCount) {
        // Example: counts of 2, 0 and 1 give "2 terminal sessions, 1 port forwarding rule"; all
        // zero gives the fallback text.
        StringBuilder text = new StringBuilder();
        appendCount(text, terminalCount, "terminal session");
        appendCount(text, sftpCount, "SFTP session");
        appendCount(text, pfCount, "port forwarding rule");
        if (text.length() == 0) {
            text.append("No active sessions");
        }
        // Opening the summary shows the list of sessions.
        Intent intent = new Intent("VIEW_CONNECTIONS").setClassName(mContext, DRAWER_ACTIVITY);
        // FLAG_IMMUTABLE is added only from API 23, where the constant exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // Only the destroy-service type makes the summary dismissable; every other type keeps it
        // ongoing.
        return builder()
                .setContentTitle("Active sessions")
                .setContentIntent(pendingIntent)
                .setContentText(text.toString())
                .setOngoing(type != NotificationType.NOTIFICATION_DESTROY_SERVICE)
                .build();
    }

    public void cancelNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /** Opening the notification reopens the terminal of that session. */
    public void updateConnectionNotification(ActiveConnection connection, int sessionId,
                                             OsIconDrawableFactory.OsType osType) {
        // Posting again under the same tag and session id replaces the existing notification
        // instead of adding a second one.
        notifyConnectionOpened(connection, sessionId, osType);
    }

    public void notifyConnectionOpened(ActiveConnection connection, int sessionId,
                                       OsIconDrawableFactory.OsType osType) {
        if (mNotificationManager == null || connection == null) {
            return;
        }
        // Named by class name, so this helper does not need the terminal screen to build.
        Intent intent = new Intent().setClassName(mContext, TERMINAL_ACTIVITY);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("parameter_history", sessionId);
        // The session id is also the request code, so each session keeps its own PendingIntent;
        // with one shared code, FLAG_UPDATE_CURRENT would overwrite the other sessions' session
        // extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // With no OS type, or the none value, the text stays a plain Connected; otherwise the
        // type's name follows in parentheses.
        String os = osType == null || osType == OsIconDrawableFactory.OsType.none ? "" : " (" + osType.name() + ")";
        mNotificationManager.notify(CONNECTION_TAG, sessionId, builder()
                .setContentTitle(titleOf(connection))
                .setContentText("Connected" + os)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());
    }

    public void notifyConnectionClosed(ActiveConnection connection, int sessionId) {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(CONNECTION_TAG, sessionId);
        }
    }

    public void showPortForwardingNotification(IPFRule rule, Connection connection) {
        if (mNotificationManager == null || rule == null) {
            return;
        }
        String text = rule.getType() + " " + rule.getBoundAddress() + ":" + rule.getLocalPort()
                + " \u2192 " + rule.getHost() + ":" + rule.getRemotePort();
        // Posted under the rule's field hash, which hidePortForwardingNotification recomputes from
        // the stored rule to cancel the same entry.
        mNotificationManager.notify(PORT_FORWARDING_TAG, ruleId(rule), builder()
                .setContentTitle(connection == null ? "Port forwarding" : titleOf(connection))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    public void hidePortForwardingNotification(RuleDBModel rule) {
        if (mNotificationManager != null && rule != null) {
            // The stored rule is passed straight to ruleId, which takes an IPFRule, so both kinds
            // of rule go through the same getters and hash.
            mNotificationManager.cancel(PORT_FORWARDING_TAG, ruleId(rule));
        }
    }

    private NotificationCompat.Builder builder() {
        // Only the first post alerts, so later updates of the same entry stay silent; the small
        // icon is the app's own icon.
        return new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(mContext.getApplicationInfo().icon)
                .setOnlyAlertOnce(true);
    }

    private static String titleOf(Connection connection) {
        String alias = connection.getAlias();
        // A null or empty alias falls back to the host; String.valueOf turns a null host into the
        // text null.
        return alias == null || alias.isEmpty() ? String.valueOf(connection.getHost()) : alias;
    }

    /** The same rule gives the same id whether it comes as IPFRule or as RuleDBModel. */
    private static int ruleId(IPFRule rule) {
        // Joins type, bound address, local port, host, remote port and host id with a bar and uses
        // the string's hashCode, so equal field values always give the same id.
        return (rule.getType() + "|" + rule.getBoundAddress() + "|" + rule.getLocalPort() + "|"
                + rule.getHost() + "|" + rule.getRemotePort() + "|" + rule.getHostId()).hashCode();
    }

    private static void appendCount(StringBuilder text, int count, String what) {
        // Zero or negative counts add nothing. A comma goes only between parts, and any count
        // other than 1 takes a plural s, e.g. 1 gives "1 SFTP session" and 3 gives "3 SFTP
        // sessions".
        if (count <= 0) {
            return;
        }
        if (text.length() > 0) {
            text.append(", ");
        }
        text.append(count).append(' ').append(what).append(count == 1 ? "" : "s");
    }
}
