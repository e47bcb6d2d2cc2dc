package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the "pf_rules" table.
 */
public class PFRulesDBAdapter extends DbAdapterAbstract<RuleDBModel> {

    public static final String TABLE = "pf_rules";

    public PFRulesDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public RuleDBModel createItemFromCursor(Cursor cursor) {
        return new RuleDBModel(cursor);
    }

    @Override
    public RuleDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        RuleDBModel model = new RuleDBModel(cursor);
        model.setHostId(toRemoteReference(AppComponent.getInstance().getHostsDBAdapter(),
                model.getHostId()));
        return model;
    }

    /**
     * The rules that are not deleted, each with its host; a rule is active when its local id is
     * among the running port-forwarding session ids. Rules whose host is gone are left out.
     */
    public List<PFRuleViewItem> getItemsForBaseAdapter(List<Integer> activeIds) {
        List<PFRuleViewItem> items = new ArrayList<>();
        HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
        for (RuleDBModel rule : getItemListWhichNotDeleted()) {
            Host host = hostsDBAdapter.getApplicationModel(rule.getHostId());
            if (host == null) {
                continue;
            }
            boolean active = activeIds != null && activeIds.contains((int) rule.getIdInDatabase());
            items.add(new PFRuleViewItem(rule, host, active));
        }
        return items;
    }
}
