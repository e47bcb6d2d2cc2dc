package com.server.auditor.ssh.client.database.patches.views;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.patches.AbsPatch;

/**
 * Rebuilds the config_api view, which joins ssh_config with its identity, start-up snippet and
 * proxy.
 */
public class ConfigApiViewPatch extends AbsPatch {

    @Override
    public void apply(SQLiteDatabase database, Context context) {
        // Drop first: CREATE VIEW IF NOT EXISTS would otherwise keep an older definition and
        // ignore this column list.
        String dropViewSQL = String.format("DROP VIEW IF EXISTS %s;", "config_api");

        database.execSQL(dropViewSQL);


        // Placeholders fill in order from the arguments below, 48 of each. Adding a column means
        // adding to both.
        String createViewSQL =
                "CREATE VIEW IF NOT EXISTS %s AS "
                        + "SELECT %s.%s as %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s,"
                        + "%s,%s.%s as %s, %s.%s as %s, %s.%s as %s, %s.%s as %s, %s.%s as %s "
                        + "from %s "
                        + "LEFT JOIN %s ON %s.%s = %s.%s "
                        + "LEFT JOIN %s ON %s.%s = %s.%s "
                        + "LEFT JOIN %s ON %s.%s = %s.%s;";

        // The joined id_on_server values appear under the local key names identity_id,
        // start_up_snippet_id and proxy_id. LEFT JOIN keeps configs lacking them, with those
        // columns null.
        createViewSQL = String.format(createViewSQL,
                "config_api", // view name

                "ssh_config", "_id", // config id
                "_id", // set alias for id column

                "font_size", // font size
                "strict_check_host_key", // strict host key check
                "use_ssh_key", // use ssh key
                "is_forward_port", // is forward port
                "is_use_mosh",
                "mosh_server_command",
                "is_cursor_blink", // is cursor blink
                "timeout", // connection timeout
                "keep_alive_packages", // keep alive packages
                "color_schema", // color schema
                "charset", // charset
                "env_variables", // env variables
                "is_use_agent_forwarding",
                "ssh_config", "port", //port
                "port",// port field alias

                "ssh_config", "id_on_server", //id on server
                "id_on_server", //id on server alias
                "identity", "id_on_server", //id on server
                "identity_id", // identity field alias
                "snippet", "id_on_server", //id on server
                "start_up_snippet_id", //snippet field alias
                "proxy", "id_on_server", //id on server
                "proxy_id", //proxy field alias


                /* FROM */"ssh_config",

                /* LEFT JOIN */"identity",
                /* ON */"ssh_config", "identity_id",
                /* EQUALS */"identity", "_id",

                /* LEFT JOIN */"snippet",
                /* ON */"ssh_config", "start_up_snippet_id",
                /* EQUALS */"snippet", "_id",

                /* LEFT JOIN */"proxy",
                /* ON */"ssh_config", "proxy_id",
                /* EQUALS */"proxy", "_id");
        database.execSQL(createViewSQL);
    }
}
