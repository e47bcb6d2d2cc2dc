/*
 * Stores a key group as a JSON array string in the keys column and its position as a double in
 * sort_order, converting both ways between Cursor, model and ContentValues.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.f.SyncBaseModel;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A group of extra-keyboard shortcut keys with its sort order (lower shows first); local only.
 */
public class ShortcutsTrainDBModel extends SyncBaseModel {

    private String[] mKeys;
    private double mOrder;

    public ShortcutsTrainDBModel(String[] keys, double order) {
        mKeys = keys;
        mOrder = order;
    }

    public ShortcutsTrainDBModel(Cursor cursor) {
        super(cursor);
        mKeys = parseKeys(getString(cursor, "keys"));
        // A missing sort_order column gives order 0. A column that is present is read as a double.
        int index = cursor.getColumnIndex("sort_order");
        mOrder = index == -1 ? 0 : cursor.getDouble(index);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        // A null key array is written as "[]", so parseKeys reads it back as an empty array.
        JSONArray keys = new JSONArray();
        if (mKeys != null) {
            for (String key : mKeys) {
                keys.put(key);
            }
        }
        values.put("keys", keys.toString());
        values.put("sort_order", mOrder);
        return values;
    }

    /**
     * Turns a JSON array string into keys; for example, ["Esc","Tab"] gives two keys. Null or
     * malformed JSON gives an empty array rather than an exception.
     */
    private static String[] parseKeys(String json) {
        if (json == null) {
            return new String[0];
        }
        try {
            JSONArray array = new JSONArray(json);
            String[] keys = new String[array.length()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = array.getString(i);
            }
            return keys;
        } catch (JSONException e) {
            return new String[0];
        }
    }

    public String[] getKeys() {
        return mKeys;
    }

    public double getOrder() {
        return mOrder;
    }
}
