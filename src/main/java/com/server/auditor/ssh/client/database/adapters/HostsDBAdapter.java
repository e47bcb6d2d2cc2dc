/*
 * Reads hosts from the content provider and turns them into app-level Host objects, or into flat
 * records for the sync API. getApplicationModel and getItemsSearch both query the host_app view
 * and pass the cursor to associateCursorToList. That method turns joined rows into Host objects
 * with their SSH, telnet and local settings, identity, key, snippet, proxy and group. Stored
 * passwords, private keys and passphrases go through NetworkUtils.decode and then the shared
 * static cipher before they reach the models. getModelForApi instead reads one row of the host_api
 * view and keeps its foreign keys as raw ids. The group record, and the proxy record where a row
 * names one, are fetched through other adapters from AppComponent for each row.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.api.Cryptor;
import com.server.auditor.ssh.client.crypto.SecretStringCipher;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithForeign;
import com.server.auditor.ssh.client.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class HostsDBAdapter extends DbAdapterAbstract<HostDBModel> {

    /**
     * Returned by getTable for the base class; the read methods in this adapter query views
     * instead.
     */
    public static String TABLE = "hosts";
    /**
     * View queried by getApplicationModel and getItemsSearch; its rows carry the joined columns
     * that associateCursorToList reads by name.
     */
    public static String APP_VIEW = "host_app";
    /**
     * One cipher shared by all instances; it decrypts the password, private key and passphrase
     * columns after NetworkUtils.decode has been applied to the stored string.
     */
    private static final Cryptor sCryptor = new SecretStringCipher();

    public HostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public HostDBModel createItemFromCursor(Cursor cursor) {
        return new HostDBModel(cursor);
    }

    @Override
    public HostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return HostDBModel.getHostDBModelWithExternalReferences(cursor);
    }

    /**
     * Appends localId to the host_app view URI so the provider returns only that host's rows, and
     * returns null when the query gives no cursor or no rows. Several rows for the same host id
     * are merged by associateCursorToList into one Host, so the first element is that host.
     */
    public Host getApplicationModel(long localId) {
        Uri uri = ContentUris.withAppendedId(getViewContentUri(APP_VIEW), localId);
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }

        List<Host> hosts = associateCursorToList(cursor);
        cursor.close();

        if (!hosts.isEmpty()) {
            return hosts.get(0);
        }
        return null;
    }

    /**
     * Counts the group's rows whose status isn't 2; for group 5 the selection becomes "group_id=5
     * and status!=2". Only a long is formatted into the SQL, so no argument binding is needed.
     */
    public int getItemsCountWhichNotDeleted(long group) {
        return getItemCount(String.format("%s=%s and %s!=%s", "group_id", group, "status", 2));
    }

    /**
     * Passing "1" as the selection makes the filter "status!=2 and (1)", so every host in the view
     * except those with status 2 is returned, with no arguments bound.
     */
    public List<Host> getItemsForBaseAdapter() {
        return getItemsSearch("1", null);
    }

    /**
     * Unlike getItemsCountWhichNotDeleted, this selection has no status check, so rows of every
     * status in the group come back as raw HostDBModel rows from the base class.
     */
    public List<HostDBModel> getItemsListByGroupId(long groupId) {
        return getItemList(String.format("%s=%s", "group_id", groupId));
    }

    /**
     * Reads the host's row from the host_api view by its local database id and copies the first
     * row's columns into a HostWithForeign. It returns null if the query gives no cursor or no
     * rows, and closes the cursor on both paths.
     */
    public HostWithForeign getModelForApi(HostDBModel hostDBModel) {
        Uri uri = ContentUris.withAppendedId(getViewContentUri("host_api"),
                hostDBModel.getIdInDatabase());
        Cursor cursor = mContentResolver.query(uri, null, null, null, null);

        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        String address = cursor.getString(cursor.getColumnIndex("address"));
        String label = cursor.getString(cursor.getColumnIndex("title"));
        String hostOs = cursor.getString(cursor.getColumnIndex("host_os"));
        String image = cursor.getString(cursor.getColumnIndex("icon"));
        String interactionDate = cursor.getString(cursor.getColumnIndex("interaction_date"));
        // Any value other than 1 becomes false; there is no null check here, unlike
        // associateCursorToList, where a NULL backspace_type stays null.
        Boolean isBackSpace = cursor.getInt(cursor.getColumnIndex("backspace_type")) == 1;
        int indexSshConfId = cursor.getColumnIndex("ssh_config_id");
        int indexTelConfId = cursor.getColumnIndex("telnet_config_id");
        int indexGrId = cursor.getColumnIndex("group_id");
        // The three foreign keys keep NULL as a null Long instead of a number, so HostWithForeign
        // can tell a missing SSH config, telnet config or group apart from a real id.
        Long sshConfId = cursor.isNull(indexSshConfId) ? null : cursor.getLong(indexSshConfId);
        Long telnetConfId = cursor.isNull(indexTelConfId) ? null : cursor.getLong(indexTelConfId);
        Long grId = cursor.isNull(indexGrId) ? null : cursor.getLong(indexGrId);

        cursor.close();
        return new HostWithForeign(address, label, hostOs, image, sshConfId, telnetConfId, grId, interactionDate, isBackSpace);
    }

    /**
     * Turns every row of the cursor into Host objects and closes the cursor; a null cursor gives
     * an empty list. Column indexes are looked up once, before the loop. A host id may appear on
     * several rows. Rows whose _id is already in the list only update that host's SSH or telnet
     * config, so the list holds one Host per id, in order of first appearance.
     */
    private List<Host> associateCursorToList(Cursor cursor) {
        List<Host> list = new ArrayList<>();
        if (cursor == null) {
            return list;
        }

        int indexId = cursor.getColumnIndex("_id");
        int indexAddress = cursor.getColumnIndex("address");
        int indexTitle = cursor.getColumnIndex("title");
        int indexHostOs = cursor.getColumnIndex("host_os");
        int indexColorTag = cursor.getColumnIndex("icon");

        int indexSshFontSize = cursor.getColumnIndex("ssh_config_font_size");
        int indexLocalFontSize = cursor.getColumnIndex("local_config_font_size");
        int indexTelnetFontSize = cursor.getColumnIndex("telnet_config_font_size");
        int indexBackspaceType = cursor.getColumnIndex("backspace_type");
        int indexSshPort = cursor.getColumnIndex("ssh_port");
        int indexTelnetPort = cursor.getColumnIndex("telnet_port");
        int indexStrictCheckHostKey = cursor.getColumnIndex("strict_check_host_key");
        int indexUseSshKey = cursor.getColumnIndex("use_ssh_key");
        int indexIsUseMosh = cursor.getColumnIndex("is_use_mosh");
        int indexIsUseAgentForwarding = cursor.getColumnIndex("is_use_agent_forwarding");
        int indexMoshCommand = cursor.getColumnIndex("mosh_server_command");
        int indexForwardPort = cursor.getColumnIndex("is_forward_port");
        int indexEnvVariables = cursor.getColumnIndex("ssh_env_variables");
        int indexSshCursorStyle = cursor.getColumnIndex("ssh_is_cursor_blink");
        int indexTelnetCursorStyle = cursor.getColumnIndex("telnet_is_cursor_blink");
        int indexTimeOut = cursor.getColumnIndex("timeout");
        int indexKeepAlivePackages = cursor.getColumnIndex("keep_alive_packages");
        int indexSshColorScheme = cursor.getColumnIndex("ssh_color_scheme");
        int indexLocalColorScheme = cursor.getColumnIndex("local_color_scheme");
        int indexTelnetColorScheme = cursor.getColumnIndex("telnet_color_scheme");
        int indexSshCharset = cursor.getColumnIndex("ssh_charset");
        int indexLocalCharset = cursor.getColumnIndex("local_charset");
        int indexTelnetCharset = cursor.getColumnIndex("telnet_charset");
        int indexPrivateKey = cursor.getColumnIndex("privateKey");
        int indexPassPhrase = cursor.getColumnIndex("passPhrase");

        int indexSshPropertiesId = cursor.getColumnIndex("ssh_config_id");
        int indexLocalPropertiesId = cursor.getColumnIndex("local_config_id");
        int indexTelnetPropertiesId = cursor.getColumnIndex("telnet_config_id");
        int indexProxyId = cursor.getColumnIndex("proxy_id");


        int indexSshIdentityId = cursor.getColumnIndex("ssh_identity_id");
        int indexTelnetIdentityId = cursor.getColumnIndex("telnet_identity_id");
        int indexIdentityId = cursor.getColumnIndex("identity_id");

        int indexIdentityTitle = cursor.getColumnIndex("identity_title");
        int indexIdentityUsername = cursor.getColumnIndex("username");
        int indexIdentityPasssword = cursor.getColumnIndex("password");
        int indexIdentityIsVisible = cursor.getColumnIndex("identity_is_visible");

        int indexSshKeyId = cursor.getColumnIndex("ssh_key_id");
        int indexSshKeyTitle = cursor.getColumnIndex("ssh_key_title");

        int indexGroupId = cursor.getColumnIndex("group_id");

        int indexConnectionDate = cursor.getColumnIndex("recent_connection_date");
        int indexInteractionDate = cursor.getColumnIndex("interaction_date");
        int indexUseCounter = cursor.getColumnIndex("use_counter");

        int indexSshSnippetId = cursor.getColumnIndex("ssh_snippet_id");
        int indexLocalSnippetId = cursor.getColumnIndex("local_snippet_id");
        int indexSnippetTitle = cursor.getColumnIndex("start_up_snippet_title");
        int indexUserSshSnippet = cursor.getColumnIndex("start_up_snippet_expression");
        int indexShellPath = cursor.getColumnIndex("local_shell_path");
        int indexShellArgc = cursor.getColumnIndex("local_shell_argc");

        if (cursor.moveToFirst()) {
            do {
                String label = cursor.getString(indexTitle);
                String address = cursor.getString(indexAddress);

                cursor.getString(indexColorTag);
                String hostOs = cursor.getString(indexHostOs);
                // A NULL backspace_type stays null here rather than becoming false.
                Boolean isBackSpace = cursor.isNull(indexBackspaceType) ? null : cursor.getInt(indexBackspaceType) == 1;

                long id = cursor.getLong(indexId);
                Long groupId = cursor.getLong(indexGroupId);

                String recentConnectionDate = cursor.getString(indexConnectionDate);
                String interactionDate = cursor.getString(indexInteractionDate);
                int useCounter = cursor.getInt(indexUseCounter);

                // identity_id names the identity joined onto this row; it is compared below with
                // ssh_identity_id and telnet_identity_id to decide which config receives this
                // identity.
                long identityId = cursor.getLong(indexIdentityId);
                String identityTitle = cursor.getString(indexIdentityTitle);
                String identityUsername = cursor.getString(indexIdentityUsername);
                // The stored password is decoded and decrypted with the shared cipher before it
                // goes into the Identity.
                String identityPassword = sCryptor.decrypt(NetworkUtils.decode(cursor.getString(indexIdentityPasssword)));
                boolean isVisible = cursor.getInt(indexIdentityIsVisible) == 1;

                SshKeyDBModel sshKey = null;
                // A key is attached only when the row has an ssh_key_id; its private key and
                // passphrase are decoded and decrypted the same way as the password. A
                // NullPointerException while building the key model is swallowed and leaves sshKey
                // null, so the identity is built without a key.
                if (!cursor.isNull(indexSshKeyId)) {
                    String privateKey = sCryptor.decrypt(NetworkUtils.decode(cursor.getString(indexPrivateKey)));
                    String passPhrase = sCryptor.decrypt(NetworkUtils.decode(cursor.getString(indexPassPhrase)));
                    String title = cursor.getString(indexSshKeyTitle);
                    try {
                        sshKey = new SshKeyDBModel(title, passPhrase, privateKey, "");
                        sshKey.setIdInDatabase(cursor.getLong(indexSshKeyId));
                    } catch (NullPointerException exception) {
                    }
                }

                // The same Identity is built for every row, but it is attached only to the SSH or
                // telnet config whose identity id matches it.
                Identity identity = new Identity(identityTitle,
                        identityUsername,
                        identityPassword,
                        sshKey,
                        identityId,
                        isVisible);

                SshProperties sshProperties = null;
                int matchedSshIdentityId = 0;
                // SSH settings exist only when the row has an ssh_config_id; otherwise
                // sshProperties stays null and this row gives the Host no SSH config.
                if (!cursor.isNull(indexSshPropertiesId)) {
                    Integer port = cursor.getInt(indexSshPort);

                    cursor.getInt(indexStrictCheckHostKey);
                    cursor.getInt(indexUseSshKey);
                    cursor.getInt(indexForwardPort);

                    cursor.getInt(indexSshCursorStyle);

                    cursor.getInt(indexTimeOut);
                    cursor.getInt(indexKeepAlivePackages);

                    boolean IsMash = cursor.getInt(indexIsUseMosh) == 1;
                    boolean isUseAgentForwarding = cursor.getInt(indexIsUseAgentForwarding) == 1;
                    String moshServerCommand = cursor.getString(indexMoshCommand);

                    String colorScheme = cursor.getString(indexSshColorScheme);
                    String charset = cursor.getString(indexSshCharset);

                    // The proxy is loaded from the proxy adapter by its local id, and only for
                    // rows that have both an SSH config and a proxy_id.
                    Proxy proxy = null;
                    if (!cursor.isNull(indexProxyId)) {
                        long proxyId = cursor.getLong(indexProxyId);
                        ProxyDBModel proxyDBModel = AppComponent.getInstance().getProxyDBAdapter().getItemByLocalId(proxyId);
                        proxy = new Proxy(proxyDBModel);
                    }

                    long sshPropertiesId = cursor.getLong(indexSshPropertiesId);

                    // Example: a row with identity_id 3 and ssh_identity_id 3 sets the flag, so
                    // the SshProperties below carry this identity; with ssh_identity_id 4 or NULL
                    // they get null instead.
                    if (!cursor.isNull(indexSshIdentityId) &&
                            identityId == cursor.getLong(indexSshIdentityId)) {
                        matchedSshIdentityId = 1;
                    }

                    SnippetItem snippet = null;
                    // A start-up snippet needs both its id and its expression; the title is
                    // optional and stays null when absent.
                    if (!cursor.isNull(indexSshSnippetId) && !cursor.isNull(indexUserSshSnippet)) {
                        long snippetId = cursor.getLong(indexSshSnippetId);
                        String expression = cursor.getString(indexUserSshSnippet);
                        String title = null;
                        if (!cursor.isNull(indexSnippetTitle)) {
                            title = cursor.getString(indexSnippetTitle);
                        }
                        snippet = new SnippetItem(title, expression, snippetId);
                    }

                    String personalEnvVariables = null;
                    if (!cursor.isNull(indexEnvVariables)) {
                        personalEnvVariables = cursor.getString(indexEnvVariables);
                    }
                    sshProperties = new SshProperties(port, colorScheme, null, charset, matchedSshIdentityId == 1 ? identity : null, sshPropertiesId, snippet, proxy, IsMash, moshServerCommand, personalEnvVariables, isUseAgentForwarding);
                }

                LocalProperties localProperties = null;
                // Local settings don't depend on the identity and come only from a host's first
                // row, since later rows for the same id never touch the local config.
                if (!cursor.isNull(indexLocalPropertiesId)) {
                    String colorSheme = cursor.getString(indexLocalColorScheme);
                    String charset = cursor.getString(indexLocalCharset);

                    String shellPath = cursor.getString(indexShellPath);
                    String shellArgc = cursor.getString(indexShellArgc);

                    long localPropertiesId = cursor.getLong(indexLocalPropertiesId);

                    SnippetItem snippet = null;
                    // Uses the same start_up_snippet expression and title columns as the SSH
                    // snippet, paired with local_snippet_id instead of ssh_snippet_id.
                    if (!cursor.isNull(indexLocalSnippetId) && !cursor.isNull(indexUserSshSnippet)) {
                        long snippetId = cursor.getLong(indexLocalSnippetId);
                        String expression = cursor.getString(indexUserSshSnippet);
                        String title = null;
                        if (!cursor.isNull(indexSnippetTitle)) {
                            title = cursor.getString(indexSnippetTitle);
                        }
                        snippet = new SnippetItem(title, expression, snippetId);
                    }

                    localProperties = new LocalProperties(localPropertiesId, colorSheme, null, charset, snippet, shellPath, shellArgc);
                }

                TelnetProperties telnetProperties = null;
                int matchedTelnetIdentityId = 0;
                // Telnet settings follow the SSH pattern: they are built only when there is a
                // telnet_config_id, and the identity is attached only when telnet_identity_id
                // equals this row's identity_id.
                if (!cursor.isNull(indexTelnetPropertiesId)) {
                    long telnetPropId = cursor.getLong(indexTelnetPropertiesId);
                    String colorScheme = cursor.getString(indexTelnetColorScheme);
                    String charset = cursor.getString(indexTelnetCharset);

                    cursor.getInt(indexTelnetCursorStyle);
                    Integer port = cursor.getInt(indexTelnetPort);

                    if (!cursor.isNull(indexTelnetIdentityId) &&
                            identityId == cursor.getLong(indexTelnetIdentityId)) {
                        matchedTelnetIdentityId = 1;
                    }
                    int index = matchedTelnetIdentityId;
                    telnetProperties = new TelnetProperties(telnetPropId, colorScheme, null, charset, port, index == 1 ? identity : null);
                }

                // The group is fetched for every row, including rows that are later merged into an
                // existing host, where the group goes unused.
                GroupDBModel groupDBModel = AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
                // Example: host 7 appears on two rows. The first has identity 3 matching
                // ssh_identity_id, and the second has identity 4 matching telnet_identity_id. The
                // first row adds a Host whose SSH config holds identity 3 and whose telnet config
                // holds none. The second row finds id 7 and replaces the telnet config with one
                // holding identity 4. When a later row matches both, only the telnet config is
                // replaced.
                boolean isHostInALList = false;
                // Any exception while matching or building the Host is swallowed, so a row that
                // throws adds or updates nothing further and the loop moves on to the next row.
                try {
                    // A host already in the list only gets the config of the matching identity
                    for (Host host : list) {
                        // The search is linear over the hosts collected so far, so each row costs
                        // time in proportion to the list's current size.
                        if (host.getId() == id) {
                            isHostInALList = true;
                            if (matchedTelnetIdentityId == 1) {
                                host.setConfig(ConnectionType.telnet, telnetProperties);
                            } else if (matchedSshIdentityId == 1) {
                                host.setConfig(ConnectionType.ssh, sshProperties);
                            }
                        }
                    }
                    if (!isHostInALList) {
                        list.add(new Host(address, label, sshProperties, telnetProperties, localProperties, groupDBModel, hostOs, id, recentConnectionDate, interactionDate, useCounter, isBackSpace));
                    }
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Queries the host_app view, always excluding status 2. It wraps the caller's selection in
     * parentheses so that an OR inside it can't bypass that filter, and selectionArgs bind to any
     * ? in the caller's part. Example: a selection of "title=?" becomes "status!=2 and (title=?)".
     */
    private List<Host> getItemsSearch(String selection, String[] selectionArgs) {
        Cursor cursor = mContentResolver.query(getViewContentUri(APP_VIEW), null, String.format("%s!=%s and (%s)", "status", Integer.valueOf(2), selection), selectionArgs, null);
        List<Host> list = associateCursorToList(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }
}
