/*
 * Builds and maintains the SQLite schema behind DatabaseProvider. onCreate runs each CREATE TABLE
 * statement, then the host_app and host_api views, then the patch list. onUpgrade runs only the
 * patches, so any schema change after the first install has to be written as a patch that works on
 * both a fresh and an existing database. TABLES and VIEWS are the name whitelists that
 * DatabaseProvider checks every URI against, so a new table needs an entry there as well as a
 * CREATE statement.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.patches.AbsPatch;
import com.server.auditor.ssh.client.database.patches.views.ConfigApiViewPatch;
import com.server.auditor.ssh.client.database.patches.views.ProxyApiViewPatch;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the app database: one table per DB model plus the views the adapters read, then the
 * patch list. Every synced table carries _id, id_on_server (-1 until synced), status (0 synced,
 * 1 changed, 2 deleted) and updated_at.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "data.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this number is higher than the one stored in the
     * database file. A new patch therefore reaches existing installs only after this value is
     * raised.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * DatabaseProvider accepts these names for queries and writes alike. The set is unmodifiable,
     * so the whitelist cannot be widened at runtime.
     */
    public static final Set<String> TABLES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ssh_key", "identity", "snippet", "proxy", "ssh_config", "telnet_config", "local_config",
            "group_table", "hosts", "tag", "tag_host", "snippet_host", "port_knockings", "pf_rules",
            "known_hosts", "chain_hosts", "last_connection", "last_connection_cache", "completion",
            "shortcuts_train")));

    /**
     * DatabaseProvider accepts these names only for query, so any write to a view URI throws
     * IllegalArgumentException.
     */
    public static final Set<String> VIEWS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "host_app", "host_api", "config_api", "proxy_app")));

    /**
     * Prefixed to every CREATE TABLE below, so every table here carries these four columns. An
     * insert that omits status or id_on_server gets 0 and -1. AUTOINCREMENT keeps SQLite from
     * reusing the _id of a deleted row, so a stale local reference cannot silently point at a
     * newer row.
     */
    private static final String SYNC_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_on_server INTEGER DEFAULT -1, status INTEGER DEFAULT 0, updated_at TEXT";

    /**
     * References between tables are plain INTEGER columns with no FOREIGN KEY clause, so SQLite
     * enforces none of them and readers must cope with ids that match no row. tag.title is UNIQUE:
     * a duplicate title makes DatabaseProvider.insert throw, while bulkInsert just skips that row.
     * last_connection and last_connection_cache share the same column list.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE ssh_key (" + SYNC_COLUMNS + ", label TEXT, passphrase TEXT, "
                    + "private_key TEXT, public_key TEXT, key_type TEXT, created_at TEXT)",
            "CREATE TABLE identity (" + SYNC_COLUMNS + ", title TEXT, username TEXT, password TEXT, "
                    + "ssh_key_id INTEGER, is_visible INTEGER DEFAULT 0)",
            "CREATE TABLE snippet (" + SYNC_COLUMNS + ", title TEXT, expression TEXT, "
                    + "close_after_run INTEGER DEFAULT 0)",
            "CREATE TABLE proxy (" + SYNC_COLUMNS + ", type TEXT, host TEXT, port INTEGER, "
                    + "identity_id INTEGER)",
            "CREATE TABLE ssh_config (" + SYNC_COLUMNS + ", port INTEGER, font_size INTEGER, "
                    + "color_schema TEXT, charset TEXT, strict_check_host_key INTEGER, "
                    + "use_ssh_key INTEGER, is_forward_port INTEGER, is_use_mosh INTEGER, "
                    + "mosh_server_command TEXT, is_cursor_blink INTEGER, timeout INTEGER, "
                    + "keep_alive_packages INTEGER, env_variables TEXT, "
                    + "is_use_agent_forwarding INTEGER, identity_id INTEGER, "
                    + "start_up_snippet_id INTEGER, proxy_id INTEGER)",
            "CREATE TABLE telnet_config (" + SYNC_COLUMNS + ", port INTEGER, font_size INTEGER, "
                    + "color_schema TEXT, charset TEXT, is_cursor_blink INTEGER, "
                    + "identity_id INTEGER)",
            "CREATE TABLE local_config (" + SYNC_COLUMNS + ", font_size INTEGER, "
                    + "color_schema TEXT, charset TEXT, start_up_snippet_id INTEGER, "
                    + "local_shell_path TEXT, local_shell_argc TEXT)",
            "CREATE TABLE group_table (" + SYNC_COLUMNS + ", title TEXT, parent_group_id INTEGER, "
                    + "ssh_config_id INTEGER, telnet_config_id INTEGER)",
            "CREATE TABLE hosts (" + SYNC_COLUMNS + ", title TEXT, address TEXT, host_os TEXT, "
                    + "icon TEXT, ssh_config_id INTEGER, telnet_config_id INTEGER, "
                    + "local_config_id INTEGER, group_id INTEGER, interaction_date TEXT, "
                    + "recent_connection_date TEXT, use_counter INTEGER DEFAULT 0, "
                    + "backspace_type INTEGER)",
            "CREATE TABLE tag (" + SYNC_COLUMNS + ", title TEXT UNIQUE)",
            "CREATE TABLE tag_host (" + SYNC_COLUMNS + ", tag_id INTEGER, host_id INTEGER)",
            "CREATE TABLE snippet_host (" + SYNC_COLUMNS + ", snippet_id INTEGER, host_id INTEGER)",
            "CREATE TABLE port_knockings (" + SYNC_COLUMNS + ", title TEXT, expression TEXT, "
                    + "host_id INTEGER)",
            "CREATE TABLE pf_rules (" + SYNC_COLUMNS + ", host_id INTEGER, type TEXT, "
                    + "bound_address TEXT, local_port INTEGER, host TEXT, remote_port INTEGER, "
                    + "label TEXT)",
            "CREATE TABLE known_hosts (" + SYNC_COLUMNS + ", host TEXT, public_key TEXT)",
            "CREATE TABLE chain_hosts (" + SYNC_COLUMNS + ", ssh_config_id INTEGER, hosts TEXT)",
            "CREATE TABLE last_connection (" + SYNC_COLUMNS + ", created_at TEXT, title TEXT, "
                    + "host TEXT, port INTEGER, user_name TEXT, connection_type TEXT, is_use_mosh INTEGER, "
                    + "startup_command TEXT, local_path TEXT, device_id INTEGER DEFAULT 0, connection_status TEXT)",
            "CREATE TABLE last_connection_cache (" + SYNC_COLUMNS + ", created_at TEXT, title TEXT, "
                    + "host TEXT, port INTEGER, user_name TEXT, connection_type TEXT, is_use_mosh INTEGER, "
                    + "startup_command TEXT, local_path TEXT, device_id INTEGER DEFAULT 0, connection_status TEXT)",
            "CREATE TABLE completion (" + SYNC_COLUMNS + ", command TEXT, "
                    + "use_counter INTEGER DEFAULT 1, updated INTEGER)",
            "CREATE TABLE shortcuts_train (" + SYNC_COLUMNS + ", keys TEXT, sort_order REAL)",
    };

    /**
     * One row per host and matching identity: a host whose ssh and telnet configs use different
     * identities yields two rows, which HostsDBAdapter merges back into one Host.
     */
    private static final String CREATE_HOST_APP_VIEW = "CREATE VIEW IF NOT EXISTS host_app AS SELECT "
            + "hosts._id AS _id, hosts.status AS status, hosts.address AS address, "
            + "hosts.title AS title, hosts.host_os AS host_os, hosts.icon AS icon, "
            + "hosts.backspace_type AS backspace_type, hosts.group_id AS group_id, "
            + "hosts.recent_connection_date AS recent_connection_date, "
            + "hosts.interaction_date AS interaction_date, hosts.use_counter AS use_counter, "
            + "hosts.ssh_config_id AS ssh_config_id, hosts.telnet_config_id AS telnet_config_id, "
            + "hosts.local_config_id AS local_config_id, "
            + "ssh_config.font_size AS ssh_config_font_size, ssh_config.port AS ssh_port, "
            + "ssh_config.strict_check_host_key AS strict_check_host_key, "
            + "ssh_config.use_ssh_key AS use_ssh_key, ssh_config.is_use_mosh AS is_use_mosh, "
            + "ssh_config.is_use_agent_forwarding AS is_use_agent_forwarding, "
            + "ssh_config.mosh_server_command AS mosh_server_command, "
            + "ssh_config.is_forward_port AS is_forward_port, "
            + "ssh_config.env_variables AS ssh_env_variables, "
            + "ssh_config.is_cursor_blink AS ssh_is_cursor_blink, ssh_config.timeout AS timeout, "
            + "ssh_config.keep_alive_packages AS keep_alive_packages, "
            + "ssh_config.color_schema AS ssh_color_scheme, ssh_config.charset AS ssh_charset, "
            + "ssh_config.proxy_id AS proxy_id, ssh_config.identity_id AS ssh_identity_id, "
            + "ssh_config.start_up_snippet_id AS ssh_snippet_id, "
            + "telnet_config.font_size AS telnet_config_font_size, "
            + "telnet_config.port AS telnet_port, "
            + "telnet_config.is_cursor_blink AS telnet_is_cursor_blink, "
            + "telnet_config.color_schema AS telnet_color_scheme, "
            + "telnet_config.charset AS telnet_charset, "
            + "telnet_config.identity_id AS telnet_identity_id, "
            + "local_config.font_size AS local_config_font_size, "
            + "local_config.color_schema AS local_color_scheme, "
            + "local_config.charset AS local_charset, "
            + "local_config.start_up_snippet_id AS local_snippet_id, "
            + "local_config.local_shell_path AS local_shell_path, "
            + "local_config.local_shell_argc AS local_shell_argc, "
            + "identity._id AS identity_id, identity.title AS identity_title, "
            + "identity.username AS username, identity.password AS password, "
            + "identity.is_visible AS identity_is_visible, "
            + "ssh_key._id AS ssh_key_id, ssh_key.label AS ssh_key_title, "
            + "ssh_key.private_key AS privateKey, ssh_key.passphrase AS passPhrase, "
            + "snippet.title AS start_up_snippet_title, "
            + "snippet.expression AS start_up_snippet_expression "
            + "FROM hosts "
            + "LEFT JOIN ssh_config ON hosts.ssh_config_id = ssh_config._id "
            + "LEFT JOIN telnet_config ON hosts.telnet_config_id = telnet_config._id "
            + "LEFT JOIN local_config ON hosts.local_config_id = local_config._id "
            + "LEFT JOIN identity ON (identity._id = ssh_config.identity_id "
            + "OR identity._id = telnet_config.identity_id) "
            + "LEFT JOIN ssh_key ON identity.ssh_key_id = ssh_key._id "
            + "LEFT JOIN snippet ON snippet._id = "
            + "IFNULL(ssh_config.start_up_snippet_id, local_config.start_up_snippet_id)";

    /** Hosts with their config and group references given as server ids, for upload. */
    private static final String CREATE_HOST_API_VIEW = "CREATE VIEW IF NOT EXISTS host_api AS SELECT "
            + "hosts._id AS _id, hosts.id_on_server AS id_on_server, hosts.status AS status, "
            + "hosts.address AS address, hosts.title AS title, hosts.host_os AS host_os, "
            + "hosts.icon AS icon, hosts.interaction_date AS interaction_date, "
            + "hosts.backspace_type AS backspace_type, "
            + "ssh_config.id_on_server AS ssh_config_id, "
            + "telnet_config.id_on_server AS telnet_config_id, group_table.id_on_server AS group_id "
            + "FROM hosts "
            + "LEFT JOIN ssh_config ON hosts.ssh_config_id = ssh_config._id "
            + "LEFT JOIN telnet_config ON hosts.telnet_config_id = telnet_config._id "
            + "LEFT JOIN group_table ON hosts.group_id = group_table._id";

    /**
     * Patches are applied in list order, ConfigApiViewPatch first. New instances are built on each
     * call, so no patch keeps state between runs.
     */
    private static List<AbsPatch> getPatches() {
        return Arrays.<AbsPatch>asList(new ConfigApiViewPatch(), new ProxyApiViewPatch());
    }

    /**
     * Kept because each patch's apply takes a Context along with the database.
     */
    private final Context mContext;

    public DatabaseHelper(Context context) {
        // The null cursor factory selects SQLite's default cursors. The name and version decide
        // whether SQLiteOpenHelper calls onCreate or onUpgrade when the database is first opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The statements have no IF NOT EXISTS, so this loop relies on an empty database, which
        // SQLiteOpenHelper provides by calling onCreate only for a file with no stored version.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
        // In host_app, the startup snippet comes from IFNULL(ssh_config.start_up_snippet_id,
        // local_config.start_up_snippet_id). With ssh snippet NULL and local snippet 7, the row
        // shows snippet 7. With ssh snippet 3 and local snippet 7, it shows 3.
        db.execSQL(CREATE_HOST_APP_VIEW);
        // In host_api, the config and group columns hold the referenced rows' id_on_server. A
        // config that never synced therefore shows -1, and a host with no config or group shows
        // NULL through the LEFT JOIN. Deleted hosts are not filtered out.
        db.execSQL(CREATE_HOST_API_VIEW);
        // Patches run after the base tables and views exist, the same state an upgrade starts
        // from.
        applyPatches(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new version numbers are ignored and the whole patch list runs again. Each
        // patch therefore has to cope with a database that already holds its change.
        applyPatches(db);
    }

    private void applyPatches(SQLiteDatabase db) {
        for (AbsPatch patch : getPatches()) {
            patch.apply(db, mContext);
        }
    }
}
