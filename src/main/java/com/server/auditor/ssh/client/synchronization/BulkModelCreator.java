/*
 * Builds the request payload for a bulk sync. getBulkModel reads pending update models from
 * fifteen bulk adapters and deleted remote ids from fourteen delete adapters, all reached through
 * the AppComponent. When SyncServiceHelper reports that identities are not synced, it removes ssh
 * keys, identities and identity references first. It then passes every list through
 * encryptBulkModel, which alters each model object itself, and packs the lists, the first-merge
 * flag and the last request time into one BulkModel.
 */
package com.server.auditor.ssh.client.synchronization;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.AnnotatedFieldCrypter;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;

import java.util.ArrayList;
import java.util.List;

class BulkModelCreator {

    /**
     * Nothing is returned, so the work happens on the model objects themselves, and the lists
     * later handed to BulkModel hold those altered objects.
     */
    private void encryptBulkModel(List<?> models) {
        // A null list is skipped, so getBulkModel can pass every adapter result without checking
        // it; an empty list also does nothing.
        if (models == null) return;

        for (Object model : models) {
            AnnotatedFieldCrypter cryptor = new AnnotatedFieldCrypter(new LegacyStringCipher());
            // Each element must be non-null, because getClass() on a null element throws
            // NullPointerException. encryptFields receives the element's runtime class, not the
            // list's declared type.
            cryptor.encryptFields(model, model.getClass());
        }
    }

    /**
     * Never returns null. Update models and delete ids are read first, then the identity filter
     * runs, and only then encryption, so encryption sees the filtered lists. isFirstMerge and
     * lastRequestTime are passed through unchanged.
     */
    @NonNull
    BulkModel getBulkModel(boolean isFirstMerge, AppComponent appComponent, String lastRequestTime) {
        List sshKeyBulks = appComponent.getSshKeyBulkAdapter().getUpdateModels();
        List identityBulks = appComponent.getIdentityBulkAdapter().getUpdateModels();
        List<HostBulk> hostBulks = appComponent.getHostBulkAdapter().getUpdateModels();
        List<SshConfigBulk> sshConfigBulks = appComponent.getSshConfigBulkAdapter().getUpdateModels();
        List<TelnetConfigBulk> telnetConfigBulks = appComponent.getTelnetConfigBulkAdapter().getUpdateModels();
        List<ProxyBulk> proxyBulks = appComponent.getProxyBulkAdapter().getUpdateModels();
        List<SnippetBulk> snippetBulks = appComponent.getSnippetBulkAdapter().getUpdateModels();
        List<PortKnockingBulk> portKnockingBulks = appComponent.getPortKnockingBulkAdapter().getUpdateModels();
        List<Tag> tagBulks = appComponent.getTagBulkAdapter().getUpdateModels();
        List<TagHostBulk> tagHostBulks = appComponent.getTagHostBulkAdapter().getUpdateModels();
        List<SnippetHostBulk> snippetHostBulks = appComponent.getSnippetHostBulkAdapter().getUpdateModels();
        List<ChainHostBulk> chainHostBulks = appComponent.getChainHostBulkAdapter().getUpdateModels();
        List<KnownHostBulk> knownHostBulks = appComponent.getKnownHostBulkAdapter().getUpdateModels();
        List<RuleBulk> rulesBulks = appComponent.getRuleBulkAdapter().getUpdateModels();
        List<GroupBulk> groupsBulks = appComponent.getGroupBulkAdapter().getUpdateModels();

        // DeleteSet takes its lists by position: ssh key, snippet, identity, host, ssh config,
        // telnet config, proxy, group, tag, tag-host, snippet-host, port knocking, chain host,
        // rule. This differs from the order of the update lists above, so a new type must go into
        // its matching constructor slot.
        DeleteSet deleteSet = new DeleteSet(appComponent.getSshKeyDeleteAdapter().getDeletedRemoteId(),
                appComponent.getSnippetDeleteAdapter().getDeletedRemoteId(),
                appComponent.getIdentityDeleteAdapter().getDeletedRemoteId(),
                appComponent.getHostDeleteAdapter().getDeletedRemoteId(),
                appComponent.getSshConfigDeleteAdapter().getDeletedRemoteId(),
                appComponent.getTelnetConfigDeleteAdapter().getDeletedRemoteId(),
                appComponent.getProxyDeleteAdapter().getDeletedRemoteId(),
                appComponent.getGroupDeleteAdapter().getDeletedRemoteId(),
                appComponent.getTagDeleteAdapter().getDeletedRemoteId(),
                appComponent.getTagHostDeleteAdapter().getDeletedRemoteId(),
                appComponent.getSnippetHostDeleteAdapter().getDeletedRemoteId(),
                appComponent.getPortKnockingDeleteAdapter().getDeletedRemoteId(),
                appComponent.getChainHostDeleteAdapter().getDeletedRemoteId(),
                appComponent.getRuleDeleteAdapter().getDeletedRemoteId()
        );

        // With identities unsynced, pending ssh keys and identities become empty lists, and ssh,
        // telnet and proxy configs lose their identity link, so the payload carries no identity
        // data and no config refers to one.
        if (!SyncServiceHelper.isIdentitySynced()) {
            sshKeyBulks = new ArrayList<>();
            identityBulks = new ArrayList<>();

            // Each config list is null-checked because a for-each over null would throw.
            // setIdentityId(null) changes the objects in the lists read above, and those are the
            // objects that get encrypted and sent.
            if (sshConfigBulks != null) {
                for (SshConfigBulk config : sshConfigBulks) {
                    config.setIdentityId(null);
                }
            }
            if (telnetConfigBulks != null) {
                for (TelnetConfigBulk config : telnetConfigBulks) {
                    config.setIdentityId(null);
                }
            }
            if (proxyBulks != null) {
                for (ProxyBulk config : proxyBulks) {
                    config.setIdentityId(null);
                }
            }

            // The delete set is rebuilt with empty lists in the first and third slots, the ssh key
            // and identity positions. The other twelve delete adapters are queried again.
            deleteSet = new DeleteSet(
                    new ArrayList(),
                    appComponent.getSnippetDeleteAdapter().getDeletedRemoteId(),
                    new ArrayList(),
                    appComponent.getHostDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getSshConfigDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getTelnetConfigDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getProxyDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getGroupDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getTagDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getTagHostDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getSnippetHostDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getPortKnockingDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getChainHostDeleteAdapter().getDeletedRemoteId(),
                    appComponent.getRuleDeleteAdapter().getDeletedRemoteId());
        }

        // Each call tolerates a null list, so adapters that returned null reach BulkModel as null
        // rather than empty.
        encryptBulkModel(snippetBulks);
        encryptBulkModel(portKnockingBulks);
        encryptBulkModel(sshKeyBulks);
        encryptBulkModel(identityBulks);
        encryptBulkModel(sshConfigBulks);
        encryptBulkModel(telnetConfigBulks);
        encryptBulkModel(proxyBulks);
        encryptBulkModel(hostBulks);
        encryptBulkModel(rulesBulks);
        encryptBulkModel(tagHostBulks);
        encryptBulkModel(snippetHostBulks);
        encryptBulkModel(knownHostBulks);
        encryptBulkModel(tagBulks);
        encryptBulkModel(groupsBulks);
        encryptBulkModel(chainHostBulks);

        // BulkModel is positional too. Its order is host, ssh config, telnet config, proxy,
        // snippet, port knocking, ssh key, group, tag, tag-host, snippet-host, chain host, known
        // host, rule, identity. That matches neither list above, so arguments must be matched to
        // the constructor by position.
        return new BulkModel(
                isFirstMerge,
                hostBulks,
                sshConfigBulks,
                telnetConfigBulks,
                proxyBulks,
                snippetBulks,
                portKnockingBulks,
                sshKeyBulks,
                groupsBulks,
                tagBulks,
                tagHostBulks,
                snippetHostBulks,
                chainHostBulks,
                knownHostBulks,
                rulesBulks,
                identityBulks,
                deleteSet,
                lastRequestTime);
    }

}
