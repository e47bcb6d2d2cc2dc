package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

/**
 * A row of "local_config", the settings of a local-shell host; never uploaded.
 */
public class LocalConfigDBModel extends SyncBaseModel {

    private Integer mFontSize;
    private String mColorScheme;
    private String mCharset;
    private Long mStartupSnippetId;
    private String mShellPath;
    private String mShellArgs;

    public LocalConfigDBModel(LocalProperties properties, Long startupSnippetId) {
        mFontSize = properties.getFontSize();
        mColorScheme = properties.getColorScheme();
        mCharset = properties.getCharset();
        mStartupSnippetId = startupSnippetId;
        mShellPath = properties.getLocalPath();
        mShellArgs = properties.getShellArgs();
    }

    public LocalConfigDBModel(Cursor cursor) {
        super(cursor);
        mFontSize = getInt(cursor, "font_size");
        mColorScheme = getString(cursor, "color_schema");
        mCharset = getString(cursor, "charset");
        mStartupSnippetId = getLong(cursor, "start_up_snippet_id");
        mShellPath = getString(cursor, "local_shell_path");
        mShellArgs = getString(cursor, "local_shell_argc");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("font_size", mFontSize);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("start_up_snippet_id", mStartupSnippetId);
        values.put("local_shell_path", mShellPath);
        values.put("local_shell_argc", mShellArgs);
        return values;
    }
}
