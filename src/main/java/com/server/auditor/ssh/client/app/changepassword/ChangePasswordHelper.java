package com.server.auditor.ssh.client.app.changepassword;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.KeyStorage;
import com.server.auditor.ssh.client.synchronization.ResetHeaderAfterLogoutEvent;
import com.server.auditor.ssh.client.utils.BusProvider;

/**
 * Ends the account session on this device, and clears local data when a new team member chose
 * so.
 */
public final class ChangePasswordHelper {

    private ChangePasswordHelper() {
    }

    /**
     * Local logout: removes the API key, the account name and salts, the derived account keys,
     * the master password hash and the sync bookkeeping, so the next login syncs from scratch.
     * The local data stays.
     */
    public static void logout(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(AppSettings.KEY_API_KEY)
                .remove(AppSettings.KEY_USERNAME)
                .remove(AppSettings.KEY_ENCRYPTION_SALT)
                .remove(AppSettings.KEY_HMAC_SALT)
                .remove(AppSettings.KEY_UNAUTHORIZED_REQUEST)
                .remove("master_password_hash")
                .remove("Last Synced Time for bulk")
                .remove("last_sync_datetime")
                .commit();
        KeyStorage keyStorage = new KeyStorage();
        keyStorage.removeKey(KeyStorage.KeyType2.ENCRIPTION);
        keyStorage.removeKey(KeyStorage.KeyType2.HMAC);
        AppSettings.getInstance().getSyncFlag().set(false);
        AppSettings.getInstance().resetSession();
        TermiusApplication.setLoggedOut(true);
        BusProvider.getInstance().post(new ResetHeaderAfterLogoutEvent());
    }

    /** The server ended this device's session (FORCE_LOGOUT). */
    public static void forceLogout(Activity activity) {
        logout(activity);
    }

    /** The server confirmed the logout the user asked for. */
    public static void clearPassword(Activity activity) {
        logout(activity);
    }

    /** Logout before signing in again, e.g. from the lapsed team subscription screen. */
    public static void resetPassword(Context context) {
        logout(context);
    }

    /**
     * A team member signing in chose to delete the data on this device instead of adding it to
     * the team: every syncable table is emptied. Local-shell hosts stay, as they never sync.
     */
    public static void handlePasswordChange(Context context) {
        AppComponent component = AppComponent.getInstance();
        component.getChainHostsDBAdapter().remove(null);
        component.getSnippetHostDBAdapter().remove(null);
        component.getTagHostDBAdapter().remove(null);
        component.getTagDBAdapter().remove(null);
        component.getPFRulesDBAdapter().remove(null);
        component.getPortKnockingDBAdapter().remove(null);
        component.getHostsDBAdapter().remove("local_config_id IS NULL");
        component.getGroupDBAdapter().remove(null);
        component.getSshConfigDBAdapter().remove(null);
        component.getTelnetConfigDBAdapter().remove(null);
        component.getProxyDBAdapter().remove(null);
        component.getIdentityDBAdapter().remove(null);
        component.getSshKeyDBAdapter().remove(null);
        component.getSnippetDBAdapter().remove(null);
        component.getKnownHostsDBAdapter().remove(null);
    }
}
