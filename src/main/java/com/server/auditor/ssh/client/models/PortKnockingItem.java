package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

/**
 * A knock sequence as the snippet list shows it.
 */
public class PortKnockingItem {

    private long mId;
    private String mTitle;
    private String mExpression;
    private Long mHostId;

    public PortKnockingItem(PortKnockingDBModel model) {
        mId = model.getIdInDatabase();
        mTitle = model.getTitle();
        mExpression = model.getExpression();
        mHostId = model.getHostId();
    }

    /** Local id of the knock sequence. */
    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getExpression() {
        return mExpression;
    }

    public Long getHostId() {
        return mHostId;
    }
}
