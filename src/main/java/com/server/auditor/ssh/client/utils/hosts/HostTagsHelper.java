package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores which tags a host carries.
 */
public class HostTagsHelper {

    private HostTagsHelper() {
    }

    /**
     * Makes the host's tag links match the list: links to tags no longer listed are deleted and
     * links to new tags are added, both marked for upload. Tags without a local id are skipped.
     */
    public static void saveTags(long hostId, List<TagDBModel> tags) {
        TagHostDBAdapter adapter = AppComponent.getInstance().getTagHostDBAdapter();
        Set<Long> wanted = new HashSet<>();
        if (tags != null) {
            for (TagDBModel tag : tags) {
                if (tag != null && tag.getIdInDatabase() > 0) {
                    wanted.add(tag.getIdInDatabase());
                }
            }
        }
        List<TagHostDBModel> links = adapter.getItemList("host_id=? AND "
                        + SyncBaseModel.COLUMN_STATUS + "!=?", String.valueOf(hostId),
                String.valueOf(SyncBaseModel.STATUS_DELETED));
        for (TagHostDBModel link : links) {
            if (!wanted.remove(link.getTagId())) {
                if (link.getIdOnServer() == SyncBaseModel.NO_SERVER_ID) {
                    adapter.removeItemByLocalId(link.getIdInDatabase());
                } else {
                    link.setStatus(SyncBaseModel.STATUS_DELETED);
                    adapter.editByLocalId(link.getIdInDatabase(), link);
                }
            }
        }
        for (Long tagId : wanted) {
            TagHostDBModel link = new TagHostDBModel(hostId, tagId);
            link.setStatus(SyncBaseModel.STATUS_CHANGED);
            adapter.add(link);
        }
    }
}
