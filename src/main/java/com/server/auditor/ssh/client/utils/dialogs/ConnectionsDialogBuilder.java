package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

/**
 * Fills an AlertDialog.Builder for the app's recurring prompts; callers add the buttons.
 */
public class ConnectionsDialogBuilder {

    private final AlertDialog.Builder builder;

    public ConnectionsDialogBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    /** Asks whether to log out: this device's data goes with the account. */
    public AlertDialog.Builder getLogoutDialog() {
        return builder.setTitle(R.string.logout_dialog_title).setMessage(R.string.logout_dialog_message);
    }

    /** Asks whether to clear the whole connection history. */
    public AlertDialog.Builder getClearHistoryDialog() {
        return builder.setTitle(R.string.history_clear_dialog_title).setMessage(R.string.history_clear_dialog_message);
    }

    public AlertDialog.Builder setTitle(CharSequence title) {
        return builder.setTitle(title);
    }

    public AlertDialog.Builder setView(View view) {
        return builder.setView(view);
    }

    /**
     * Tells the user the account is blocked after too many failed log-ins.
     */
    public AlertDialog.Builder buildAuthBlockedDialog() {
        return builder.setTitle(R.string.default_dialog_alert_title)
                .setMessage(R.string.auth_blocked_message);
    }

    /**
     * Tells the user there is no network and asks whether to open the Wi-Fi settings.
     */
    public AlertDialog.Builder getNoNetworkDialog() {
        return builder.setTitle(R.string.default_dialog_alert_title)
                .setMessage(R.string.no_network_dialog_message);
    }

    /**
     * Tells the user the private key could not be read (wrong passphrase or damaged key).
     */
    public AlertDialog.Builder withPrivateKeyParseError() {
        return builder.setTitle(R.string.default_dialog_alert_title)
                .setMessage(R.string.error_invalid_key);
    }

    /**
     * Lists, under the item's title, the connections that still use it.
     */
    public AlertDialog.Builder withConnections(String title, List<Connection> connections) {
        StringBuilder message = new StringBuilder();
        for (Connection connection : connections) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(TextUtils.isEmpty(connection.getAlias()) ? connection.getHost() : connection.getAlias());
        }
        return builder.setTitle(title).setMessage(message);
    }
}
