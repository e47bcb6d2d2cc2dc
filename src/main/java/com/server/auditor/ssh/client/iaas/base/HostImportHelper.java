/*
 * Saves a batch of chosen cloud hosts into the local database. If the target group has no database
 * id yet, it is posted first so that every host can refer to its id. For each host it then posts a
 * HostDBModel and links it to that host's own tags plus the shared tags. After the whole batch it
 * starts a single full sync.
 */
package com.server.auditor.ssh.client.iaas.base;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.utils.hosts.HostTagsHelper;
import com.server.auditor.ssh.client.utils.DateUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HostImportHelper {
    /**
     * Scans the tags whose deletion failed for one whose title matches, marks it with status 1 and
     * returns it in place of the new record. If several match, the last one wins. With no match
     * the argument is returned unchanged.
     */
    private static TagDBModel restoreDeletedTag(TagDBModel tag) {
        List<TagDBModel> tagsToRestore = AppComponent.getInstance().getTagDBAdapter().getItemListDeleteFailed();

        for (TagDBModel tagToRestore : tagsToRestore) {
            if (tag.getTitle().equals(tagToRestore.getTitle())) {
                tagToRestore.setStatus(1);
                tag = tagToRestore;
            }
        }

        return tag;
    }

    /**
     * Reuses a stored tag with the same label when one exists; otherwise it inserts a new one. If
     * the insert throws, the fallback tag from restoreDeletedTag is used, and that tag may have no
     * database id set.
     */
    private static TagDBModel findOrCreateTag(String tagLabel) {
        TagDBModel tag = AppComponent.getInstance().getTagDBAdapter().getDBItemByLabel(tagLabel);

        if (tag == null) {
            tag = new TagDBModel(tagLabel);

            try {
                tag.setIdInDatabase(AppComponent.getInstance().getTagDBAdapter().add(tag));

            } catch (Exception ex) {
                TagDBModel restoredTag = restoreDeletedTag(tag);
                if (restoredTag != null) {
                    tag = restoredTag;
                }
            }
        }

        return tag;
    }

    private static void saveGroup(GroupDBModel group) {
        // Only a group with an id of 0 or less is posted; a group that is already stored keeps its
        // id, and a null group is skipped.
        if (group != null && group.getIdInDatabase() <= 0) {
            group.setIdInDatabase(AppComponent.getInstance().getGroupApiAdapter().postItem(group));
        }
    }

    public static void importHosts(final GroupDBModel group, final List<TagDBModel> tags, final List<CloudHost> hostList) {
        saveGroup(group);

        HostsApiAdapter adapter = AppComponent.getInstance().getHostsApiAdapter();

        for (CloudHost host : hostList) {
            String title = host.getTitle().isEmpty() ? "" : host.getTitle();
            HostDBModel h = new HostDBModel(
                    title, "", host.getHost(),
                    null, null, null,
                    group != null ? group.getIdInDatabase() : null, null, DateUtils2.formatDate(new Date())
            );
            // The id returned here is the key that the tag links below are stored under.
            long idInDatabase = adapter.postItem(h);
            h.setIdInDatabase(idInDatabase);

            // extract tags from additional data
            List<TagDBModel> allTags = new ArrayList<>();
            for (String tagLabel : host.getTags()) {
                // Empty or null labels from the provider are skipped instead of becoming empty
                // tags.
                if (!TextUtils.isEmpty(tagLabel)) {
                    allTags.add(findOrCreateTag(tagLabel));
                }
            }

            // put all tags we have in superset
            allTags.addAll(tags);
            HostTagsHelper.saveTags(idInDatabase, allTags);
        }

        // Runs once after the loop rather than once per host.
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }
}
