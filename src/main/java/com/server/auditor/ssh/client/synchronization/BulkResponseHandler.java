/*
 * Handles the server's reply to a bulk sync request and returns its HTTP status code. On 200 or
 * 201 it stores the server's lastSync time in shared preferences and feeds each entity list, with
 * the shared delete set, to a per-type BulkMerge class. On 400 with an error body it tries to put
 * a parsed BulkBadRequest into the caller's bundle. If that conversion throws, it instead stores
 * the "now" time from the error body under the same preference key. Nothing happens when no user
 * is logged in.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequestWithNow;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.models.group.ReorderGroupUtil;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingFullData;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeChainHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeGroups;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeIdentities;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeKnownHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergePortKnockings;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeProxies;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeRule;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSnippetHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSnippets;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSshConfigs;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSshKeys;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTagHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTags;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTelnetConfigs;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;

import timber.log.Timber;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

class BulkResponseHandler {

    /**
     * The only state kept between calls; both the success path and the 400 fallback write the
     * "Last Synced Time for bulk" string here.
     */
    private SharedPreferences mSharedPreferences;

    BulkResponseHandler(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    /**
     * A null body does nothing at all, not even a merge. If lastSync fails to parse, the stored
     * time stays as it was, but the merge still runs.
     */
    private void handleBulkBody(String action,
                                Response<BulkModelFullData> response,
                                SimpleDateFormat formatter) {

        BulkModelFullData bulkModelFullData = response.body();
        if (bulkModelFullData != null) {

            try {

                // The 'T' between date and time becomes a space to fit the pattern. parse(String)
                // stops after the seconds, so text such as "yyyy-MM-ddTHH:mm:ss.SSSZ" keeps only
                // "yyyy-MM-dd HH:mm:ss" once reformatted. A null lastSync throws
                // NullPointerException, which the ParseException catch does not stop.
                Date date = formatter.parse(bulkModelFullData.lastSync.replace('T', ' '));
                long timeMillis = date.getTime();
                date.setTime(timeMillis);

                Timber.i("Sync Now: %s", bulkModelFullData.lastSync);
                mSharedPreferences.edit()
                        .putString("Last Synced Time for bulk", formatter.format(date))
                        .apply();

            } catch (ParseException e) {
                // Ignore
            }

            // Merging happens after the timestamp is stored, and only when the body was non-null.
            mergeFromBulk(action, bulkModelFullData);
        }
    }

    /**
     * Reads the whole error body as BulkBadRequestWithNow and stores its mNow in the same key and
     * format as handleBulkBody. IOException and ParseException propagate to the caller. A null
     * conversion result leaves the preference unchanged.
     */
    private void handleErrorBody(Response<BulkModelFullData> response, SimpleDateFormat formatter) throws IOException, ParseException {
        Converter<ResponseBody, BulkBadRequestWithNow> converter =
                RetrofitHelper.getRetrofit().responseBodyConverter
                        (BulkBadRequestWithNow.class, new Annotation[0]);
        BulkBadRequestWithNow bulkBadRequestWithNow = converter.convert(response.errorBody());

        if (bulkBadRequestWithNow != null) {
            Date date = formatter.parse(bulkBadRequestWithNow.mNow.replace('T', ' '));
            long timeMillis = date.getTime();
            date.setTime(timeMillis);

            Timber.i("Sync Now: %s", bulkBadRequestWithNow.mNow);

            mSharedPreferences.edit()
                    .putString("Last Synced Time for bulk", formatter.format(date))
                    .apply();
        }
    }

    /**
     * Only "action_get_first_bulk" gives FirstMerge. "action_get_bulk", "action_put_bulk" and any
     * other string give DefaultMerge, because the else-if assigns the value already set. action
     * must be non-null, since equals is called on it. Every merger receives the same deleteSet.
     */
    private void mergeFromBulk(String action, BulkModelFullData bulkModelFullData) {

        List<SshKeyFullData> sshKeyFullDataList = bulkModelFullData.sshKeys;
        List<IdentityFullData> identityFullDataList = bulkModelFullData.sshIdentities;
        List<SshConfigFullData> sshConfigFullDataList = bulkModelFullData.sshConfigs;
        List<TelnetConfigFullData> telnetConfigFullDataList = bulkModelFullData.telnetConfigs;
        List<ProxyFullData> proxyFullDataList = bulkModelFullData.proxies;
        List<GroupFullData> groupFullDataList = bulkModelFullData.groups;
        List<HostFullData> hostFullDataList = bulkModelFullData.hosts;
        List<RuleFullData> pFRuleFullDataList = bulkModelFullData.pfRules;
        List<TagFullData> tagFullDataList = bulkModelFullData.tags;
        List<KnownHostFullData> knownHostFullDataList = bulkModelFullData.knownHosts;
        List<TagHostFullData> tagHostFullDataList = bulkModelFullData.tagHosts;
        List<SnippetHostFullData> snippetHostFullDataList = bulkModelFullData.snippetHosts;
        List<ChainHostFullData> chainHostFullDataList = bulkModelFullData.chainHosts;
        List<SnippetFullData> snippetFullDataList = bulkModelFullData.snippets;
        List<PortKnockingFullData> portKnockingFullDataList = bulkModelFullData.portKnockings;
        DeleteSet deleteSet = bulkModelFullData.deleteSet;
        SyncIntentService.MergeType mergeType = SyncIntentService.MergeType.DefaultMerge;

        if (action.equals("action_get_first_bulk")) {
            mergeType = SyncIntentService.MergeType.FirstMerge;
        } else if (action.equals("action_get_bulk")
                || action.equals("action_put_bulk")) {
            mergeType = SyncIntentService.MergeType.DefaultMerge;
        }

        // Ssh keys and identities are merged only when identities are synced, matching
        // BulkModelCreator, which leaves them out of the request otherwise.
        if (SyncServiceHelper.isIdentitySynced()) {
            BulkMergeSshKeys bulkMergeSshKeys = new BulkMergeSshKeys();
            bulkMergeSshKeys.merge(sshKeyFullDataList, deleteSet, mergeType);

            BulkMergeIdentities bulkMergeIdentities = new BulkMergeIdentities();
            bulkMergeIdentities.merge(identityFullDataList, deleteSet, mergeType);
        }

        // The remaining types merge in a fixed sequence: snippets, proxies, ssh and telnet
        // configs, groups, hosts, port knockings, rules, tags, then the tag-host, snippet-host and
        // chain-host links, and finally known hosts.
        BulkMergeSnippets bulkMergeSnippets = new BulkMergeSnippets();
        bulkMergeSnippets.merge(snippetFullDataList, deleteSet, mergeType);

        BulkMergeProxies bulkMergeProxies = new BulkMergeProxies();
        bulkMergeProxies.merge(proxyFullDataList, deleteSet, mergeType);

        BulkMergeSshConfigs bulkMergeSshConfigs = new BulkMergeSshConfigs();
        bulkMergeSshConfigs.merge(sshConfigFullDataList, deleteSet, mergeType);

        BulkMergeTelnetConfigs bulkMergeTelnetConfigs = new BulkMergeTelnetConfigs();
        bulkMergeTelnetConfigs.merge(telnetConfigFullDataList, deleteSet, mergeType);

        BulkMergeGroups bulkMergeGroups = new BulkMergeGroups();
        // The return value of reorderGroupList is not read, so the merge below sees only what that
        // call changes in groupFullDataList itself.
        ReorderGroupUtil<GroupFullData> reorderGroupUtil = new ReorderGroupUtil<>();
        reorderGroupUtil.reorderGroupList(groupFullDataList);
        bulkMergeGroups.merge(groupFullDataList, deleteSet, mergeType);

        BulkMergeHosts bulkMergeHosts = new BulkMergeHosts();
        bulkMergeHosts.merge(hostFullDataList, deleteSet, mergeType);

        BulkMergePortKnockings bulkMergePortKnockings = new BulkMergePortKnockings();
        bulkMergePortKnockings.merge(portKnockingFullDataList, deleteSet, mergeType);

        BulkMergeRule bulkMergeRule = new BulkMergeRule();
        bulkMergeRule.merge(pFRuleFullDataList, deleteSet, mergeType);

        BulkMergeTags bulkMergeTags = new BulkMergeTags();
        bulkMergeTags.merge(tagFullDataList, deleteSet, mergeType);

        BulkMergeTagHosts bulkMergeTagHosts = new BulkMergeTagHosts();
        bulkMergeTagHosts.merge(tagHostFullDataList, deleteSet, mergeType);

        BulkMergeSnippetHosts bulkMergeSnippetHosts = new BulkMergeSnippetHosts();
        bulkMergeSnippetHosts.merge(snippetHostFullDataList, deleteSet, mergeType);

        BulkMergeChainHosts bulkMergeChainHosts = new BulkMergeChainHosts();
        bulkMergeChainHosts.merge(chainHostFullDataList, deleteSet, mergeType);

        BulkMergeKnownHosts bulkMergeKnownHosts = new BulkMergeKnownHosts();
        bulkMergeKnownHosts.merge(knownHostFullDataList, deleteSet, mergeType);
    }

    /**
     * Returns the status code unchanged in every case. When no user is logged in, it returns
     * before tracking, reading the body or storing anything. A new formatter is built for each
     * call and passed to the helpers, so no SimpleDateFormat instance is shared between calls.
     */
    int handleBulkResponse(String action, Response<BulkModelFullData> response, Bundle resultBundle) {
        int statusCode = response.code();
        if (!AppSettings.getInstance().isLoggedIn()) {
            return statusCode;
        }

        // Uses one English locale both to parse and to format, so the stored string keeps ASCII
        // digits in the pattern it was read with.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        // Only full syncs with a status strictly above 400 are tracked. A 400, or a failure on any
        // other action, is not reported.
        if ("action_full_sync".equals(action) && statusCode > 400) {
            AnalyticsManager.getInstance().trackSyncFailure(statusCode);
        }

        // Statuses other than 200 and 201 never reach the merge. Among them only 400 with an error
        // body gets further handling; a 401 or 500, for example, just returns its code.
        if (!(statusCode == 200 || statusCode == 201)) {

            if (statusCode == 400 && response.errorBody() != null) {
                try {
                    Converter<ResponseBody, BulkBadRequest> converter =
                            RetrofitHelper.getRetrofit().responseBodyConverter
                                    (BulkBadRequest.class, new Annotation[0]);
                    // A copy of the buffered body is converted, so the fallback below can still
                    // read the body itself.
                    BulkBadRequest badRequestModel = converter.convert(ResponseBody.create(
                            response.errorBody().contentType(), response.errorBody().source().buffer().clone().readByteArray()));
                    // A null conversion result leaves the bundle untouched and does not trigger
                    // the fallback.
                    if (badRequestModel != null) {
                        resultBundle.putParcelable
                                ("bad_request_error_model", badRequestModel);
                    }
                } catch (Exception e) {
                    // Any exception from the first conversion, not only a parse error, sends
                    // control here. Errors in the fallback are swallowed, so the method still
                    // returns 400.
                    try {
                        handleErrorBody(response, formatter);
                    } catch (IOException | ParseException ignored) {
                        // Do nothing
                    }
                }
            }
        } else {
            handleBulkBody(action, response, formatter);
        }
        return statusCode;
    }

}
