/*
 * Exposes the DatabaseHelper database as a ContentProvider. Every operation first resolves the
 * first path segment to a name through getName, which allows any table for every operation but
 * views only for query. A second segment narrows the operation to that _id: rowSelection and
 * rowArgs prepend "_id=?" and its value to the caller's selection. Writes notify the name's base
 * URI and queries register on it, so observers of a table also hear about row-level changes.
 */
package com.server.auditor.ssh.client.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Serves the tables and views of {@link DatabaseHelper}: content://AUTHORITY/name addresses a
 * table or view, content://AUTHORITY/name/id one row of it by _id. Views are read-only.
 */
public class DatabaseProvider extends ContentProvider {

    public static final String AUTHORITY = "com.server.auditor.ssh.client.database";

    private DatabaseHelper mHelper;

    /**
     * Builds the table-level URI. Row URIs add the id as a second path segment through
     * ContentUris.withAppendedId.
     */
    public static Uri getContentUri(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; SQLiteOpenHelper opens the database file on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String name = getName(uri, false);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(name);
        String rowSelection = rowSelection(uri, selection);
        String[] rowArgs = rowArgs(uri, selectionArgs);
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, rowSelection,
                rowArgs, null, null, sortOrder);
        // The cursor watches the table's base URI even for a single-row query, so any write to
        // that table re-triggers it.
        if (cursor != null && getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), getContentUri(name));
        }
        return cursor;
    }

    /** Throws on constraint violations so that callers can react to duplicates. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = getName(uri, true);
        // The returned URI carries the new AUTOINCREMENT _id, which DbAdapterAbstract.add parses
        // back out.
        long id = mHelper.getWritableDatabase().insertOrThrow(name, null, values);
        notifyChange(name);
        return ContentUris.withAppendedId(getContentUri(name), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String name = getName(uri, true);
        SQLiteDatabase database = mHelper.getWritableDatabase();
        // Counts only rows whose insert succeeded. SQLiteDatabase.insert returns -1 on a
        // constraint failure instead of throwing, so three values with one duplicate tag title
        // return 2, and the other two rows still commit.
        int count = 0;
        database.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (database.insert(name, null, value) != -1) {
                    count++;
                }
            }
            // Marked successful only when the loop finishes. An exception skips this line, and
            // endTransaction then rolls back every row of the batch.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // One notification for the whole batch, sent after the transaction has ended.
        notifyChange(name);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String name = getName(uri, true);
        int count = mHelper.getWritableDatabase().update(name, values, rowSelection(uri, selection),
                rowArgs(uri, selectionArgs));
        notifyChange(name);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String name = getName(uri, true);
        // A null selection deletes nothing with some SQLite wrappers; "1" deletes every row and
        // still reports the count.
        String rowSelection = rowSelection(uri, selection);
        int count = mHelper.getWritableDatabase().delete(name,
                rowSelection == null ? "1" : rowSelection, rowArgs(uri, selectionArgs));
        notifyChange(name);
        return count;
    }

    private String getName(Uri uri, boolean writable) {
        String name = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        // Examples: "hosts" passes for every operation, "host_app" passes only for query, and
        // "hostz" always throws.
        if (name == null || !(DatabaseHelper.TABLES.contains(name)
                || (!writable && DatabaseHelper.VIEWS.contains(name)))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return name;
    }

    private static boolean hasRowId(Uri uri) {
        // Any second segment counts as a row id. ContentUris.parseId reads the last segment and
        // throws NumberFormatException when it is not a number.
        return uri.getPathSegments().size() > 1;
    }

    private static String rowSelection(Uri uri, String selection) {
        if (!hasRowId(uri)) {
            return selection;
        }
        // With a null caller selection the result is just "_id=?". With "status!=?" it becomes
        // "(_id=?) AND (status!=?)", so the id placeholder always comes first.
        return DatabaseUtils.concatenateWhere("_id=?", selection);
    }

    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        if (!hasRowId(uri)) {
            return selectionArgs;
        }
        // The id goes first to match the leading "_id=?": hosts/12 with caller args ["2"] gives
        // ["12", "2"]. Null caller args become an empty array, leaving just ["12"].
        return DatabaseUtils.appendSelectionArgs(new String[]{String.valueOf(ContentUris.parseId(uri))},
                selectionArgs == null ? new String[0] : selectionArgs);
    }

    private void notifyChange(String name) {
        // getContext can return null, for example before the provider is attached, in which case
        // no notification is sent.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(getContentUri(name), null);
        }
    }
}
