/*
 * Creates the proxy_app SQLite view, which exposes each proxy row's local id, type, host and port,
 * its own id_on_server, and the id_on_server of its linked identity under the name identity_id.
 */
package com.server.auditor.ssh.client.database.patches.views;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.patches.AbsPatch;

public class ProxyApiViewPatch extends AbsPatch {
    @Override
    public void apply(SQLiteDatabase database, Context context) {
        String createViewSQL =
                "CREATE VIEW IF NOT EXISTS %s AS "
                        + "SELECT %s.%s as %s, %s, %s, %s, %s.%s as %s, %s.%s as %s from %s "
                        + "LEFT JOIN %s ON %s.%s = %s.%s ;";


        // Arguments fill the template's %s slots strictly in order, and the LEFT JOIN keeps
        // proxies with no matching identity, whose identity_id column then reads NULL.
        createViewSQL = String.format(createViewSQL,

            "proxy_app",


            "proxy",
            "_id",
            "_id",

            "type",
            "host",
            "port",

            "proxy",
            "id_on_server",
            "id_on_server",

            "identity",
            "id_on_server",
            "identity_id",

            "proxy",
            "identity",
            "proxy",
            "identity_id",
            "identity",
            "_id"
        );

        // Because of IF NOT EXISTS, an existing proxy_app view is left as it is rather than
        // replaced.
        database.execSQL(createViewSQL);
    }
}
