package com.server.auditor.ssh.client.models.viewitems;

import android.os.Parcel;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * A port-forwarding rule as the rule list shows it: a connection to the rule's host whose id is
 * the rule's local id, plus the rule's label, type, description and running state.
 */
public class PFRuleViewItem extends Connection {

    private boolean mActive;
    private String mLabel;
    private String mRuleType;
    private String mDescription;

    public PFRuleViewItem(RuleDBModel rule, Host host, boolean active) {
        super(host);
        mId = rule.getIdInDatabase();
        mActive = active;
        mLabel = rule.getLabel();
        mRuleType = rule.getType();
        mDescription = describe(rule);
    }

    protected PFRuleViewItem(Parcel in) {
        super(in);
        mActive = in.readInt() == 1;
        mLabel = in.readString();
        mRuleType = in.readString();
        mDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mActive ? 1 : 0);
        dest.writeString(mLabel);
        dest.writeString(mRuleType);
        dest.writeString(mDescription);
    }

    public static final Creator<PFRuleViewItem> CREATOR = new Creator<PFRuleViewItem>() {
        @Override
        public PFRuleViewItem createFromParcel(Parcel in) {
            return new PFRuleViewItem(in);
        }

        @Override
        public PFRuleViewItem[] newArray(int size) {
            return new PFRuleViewItem[size];
        }
    };

    /**
     * "L 127.0.0.1:8080 → db:5432" for a local rule, "R …" for a remote one and
     * "D 127.0.0.1:1080" for a dynamic (SOCKS) one.
     */
    private static String describe(RuleDBModel rule) {
        String bound = rule.getBoundAddress() + ":" + rule.getLocalPort();
        if ("Dynamic Rule".equals(rule.getType())) {
            return "D " + bound;
        }
        String prefix = "Remote Rule".equals(rule.getType()) ? "R " : "L ";
        return prefix + bound + " \u2192 " + rule.getHost() + ":" + rule.getRemotePort();
    }

    /** Whether the rule's forwarding session is running. */
    public boolean isActive() {
        return mActive;
    }

    public String getLabel() {
        return mLabel;
    }

    /** Alias of the host the rule runs on. */
    public String getRemoteAlias() {
        return mAlias;
    }

    /** "Local Rule", "Remote Rule" or "Dynamic Rule". */
    public String getRuleType() {
        return mRuleType;
    }

    public String getDescription() {
        return mDescription;
    }
}
