/*
 * Background worker that syncs connection history with the server in both directions. Each intent
 * first needs a network, no stored unauthorized flag and a logged-in user. A send-action intent
 * only uploads; any other intent uploads if the error backoff allows, then downloads one page and
 * posts a HistoryUpdatedEvent. Upload encrypts local rows as JSON and sends them in one bulk
 * request together with the remote ids of deleted rows. Failures are counted in SharedPreferences,
 * and that count drives the backoff. Downloaded records are decrypted, and new version-1 entries
 * go into the cache table. Local rows left after either path queue another send-only run.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryApiModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBaseModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkRequest;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryRemote;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.NetworkUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class HistorySyncService extends IntentService {

    /**
     * Built in saveHistorySendError from the response code and the request text.
     */
    class HistorySendException extends Exception {
        HistorySendException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Worker-thread name handed to IntentService by the no-argument constructor.
     */
    private final static String sNameSyncIntentService = "HistorySyncService";

    /**
     * The first two are intent extras read in onHandleIntent; HISTORY_SEND_ACTION is compared with
     * the intent action instead.
     */
    public static final String HISTORY_OFFSET = "history_offset";
    public static final String HISTORY_LIMIT = "history_limit";
    public static final String HISTORY_SEND_ACTION = "history_send_action";

    /**
     * Key inside the decrypted history JSON; records without it are dropped, and only the value 1
     * becomes a local row.
     */
    public final static String API_MODEL_VERSION_CODE = "version_code";

    /**
     * Page size and start offset used when the intent omits them; offset 0 marks the first page.
     */
    public final static int DEFAULT_LIMIT = 100;
    public final static int DEFAULT_OFFSET = 0;

    /**
     * Cap on how many local rows go into one bulk upload.
     */
    public final static int HISTORY_SEND_MAX_COUNT = 50;
    /**
     * SharedPreferences keys for the last failed upload: the raw response text, its time in
     * milliseconds and the number of consecutive failures, all removed on the next successful
     * upload.
     */
    public final static String LAST_HISTORY_SEND_NETWORK_ERROR = "last_history_send_error";
    public final static String LAST_HISTORY_SEND_NETWORK_ERROR_TIME = "last_history_send_error_time";
    public final static String LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT = "last_history_send_errors_count";
    /**
     * Backoff step per recorded failure and its ceiling, both in milliseconds.
     */
    public final static long TIMEOUT = 60 * 1000; // 1 min
    public final static long MAX_TIMEOUT = 5 * 60 * 1000; // 5 min

    private final static Gson sGson = new Gson();
    private final static JsonParser sJsonParser = new JsonParser();
    /**
     * The same cipher instance decrypts downloaded commands and encrypts uploaded payloads.
     */
    private final static LegacyStringCipher sRemoteCryptor = new LegacyStringCipher();

    /**
     * Both adapters are resolved once, when the class loads; downloads go into the cache table,
     * while rows in the other table are uploaded and then removed.
     */
    private final static LastConnectionCacheDBAdapter sLastConnectionCacheDBAdapter =
            AppComponent.getInstance().getLastConnectionCacheDBAdapter();
    private final static LastConnectionDBAdapter sLastConnectionDbAdapter =
            AppComponent.getInstance().getLastConnectionDBAdapter();

    /**
     * The system instantiates the service through this no-argument constructor.
     */
    public HistorySyncService() {
        super(sNameSyncIntentService);
    }

    public HistorySyncService(String name) {
        super(name);
    }

    /**
     * Fetches one page with a blocking Retrofit execute on the worker thread. Returns true only
     * when the response names a next page, and false when there is no API key or the response is
     * not successful. An IOException reaches onHandleIntent.
     */
    private boolean startLoadingHistory(int limit, int offset) throws IOException {
        ApiKey apiKey = AppSettings.getInstance().getApiKey();
        if (apiKey != null) {
            Call<HistoryPageResponse> getHistoryCall = RetrofitHelper.getAuthSyncRestInterface(apiKey)
                    .getHistoryPaginated(limit, offset);
            Response<HistoryPageResponse> getHistoryResponse = getHistoryCall.execute();
            if (getHistoryResponse.isSuccessful()) {
                // Only the request at offset 0 calls remove(null) on the cache adapter before its
                // records are stored; later offsets add to what is already there.
                if (offset == DEFAULT_OFFSET) {
                    sLastConnectionCacheDBAdapter.remove(null);
                }
                HistoryPageResponse historyPageResponse = getHistoryResponse.body();
                // Each record is guarded on its own, so one bad record does not lose the rest of
                // the page.
                for (HistoryRemote historyRemote : historyPageResponse.getObjects()) {
                    try {
                        parseRemoteHistoryModel(historyRemote);
                    } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                        // A record that does not decode to a versioned JSON object is skipped.
                    }
                }
                // The value becomes hasNext in the HistoryUpdatedEvent that onHandleIntent posts.
                return historyPageResponse.getPageModel().getNext() != null;
            }
        }
        return false;
    }

    /**
     * Turns one server record into a cache row only when it decrypts to a non-empty version-1
     * object that is not yet known by remote id. The row gets the server id, the device id, the
     * UTC creation time and status 0.
     */
    private void parseRemoteHistoryModel(HistoryRemote remoteModel) {
        long remoteId = (long) remoteModel.getId();
        String remoteHistoryEncData = remoteModel.getCommand();
        String decryptedData = sRemoteCryptor.decrypt(remoteHistoryEncData);
        if (TextUtils.isEmpty(decryptedData)) {
            return;
        }
        // Malformed or non-object JSON and a non-numeric version throw; the page loop skips the
        // record.
        JsonObject jsonHistoryObj = sJsonParser.parse(decryptedData).getAsJsonObject();
        // Only versioned API models are supported
        if (!jsonHistoryObj.has(API_MODEL_VERSION_CODE))
            return;

        // Stays null for other versions, for a null Gson result or for a known remote id, and that
        // skips the store step below.
        LastConnectionDbModel lastConnectionDbModel = null;
        if (jsonHistoryObj.get(API_MODEL_VERSION_CODE).getAsInt() == 1) {
            HistoryApiModel historyApiModel =
                    sGson.fromJson(jsonHistoryObj, HistoryApiModel.class);
            // The remote id is checked in both tables, so a record that was already downloaded or
            // is held locally is not added twice.
            if (historyApiModel != null &&
                    sLastConnectionCacheDBAdapter.getItemByRemoteId(remoteId) == null &&
                    sLastConnectionDbAdapter.getItemByRemoteId(remoteId) == null) {
                lastConnectionDbModel = new LastConnectionDbModel(historyApiModel);
            }
        }
        if (lastConnectionDbModel != null) {
            lastConnectionDbModel.setIdOnServer(remoteId);
            lastConnectionDbModel.setDeviceId(remoteModel.getDevice().getId());
            // Timestamp parsing
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date d = sdf.parse(remoteModel.getTimestamp());
                lastConnectionDbModel.setCreatedAt(DateUtils2.fromDate(d));
            } catch (ParseException ignore) {
            }
            lastConnectionDbModel.setStatus(0);
            sLastConnectionCacheDBAdapter.add(lastConnectionDbModel);
        }
    }

    /**
     * Once all three keys are removed, the count reads as 0, so checkLastHistorySendWithoutErrors
     * allows the next upload at once.
     */
    private void clearHistorySendError(SharedPreferences prefs) {
        prefs.edit()
            .remove(LAST_HISTORY_SEND_NETWORK_ERROR)
            .remove(LAST_HISTORY_SEND_NETWORK_ERROR_TIME)
            .remove(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT).apply();
    }

    /**
     * Stores the raw response, the current time and a failure count that grows with each
     * consecutive failure, so every failure lengthens the backoff; apply writes asynchronously.
     */
    private void saveHistorySendError(SharedPreferences prefs, retrofit2.Call<HistoryBulkResponse> call, retrofit2.Response<HistoryBulkResponse> response) {
        new HistorySendException("code " + response.code() + "; " + call.request().toString());

        // A missing count reads as 0, so the first failure stores 1.
        int historySendNetworkErrorsCount = prefs.getInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, 0);
        prefs.edit()
            .putString(LAST_HISTORY_SEND_NETWORK_ERROR, response.raw().toString())
            .putLong(LAST_HISTORY_SEND_NETWORK_ERROR_TIME, System.currentTimeMillis())
            .putInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, historySendNetworkErrorsCount + 1)
            .apply();
    }

    // Waits TIMEOUT per recorded error, capped at MAX_TIMEOUT, since the last failed send
    private boolean checkLastHistorySendWithoutErrors() {
        SharedPreferences prefs = AppComponent.getInstance().getPreferences();
        int historySendNetworkErrorsCount = prefs.getInt(LAST_HISTORY_SEND_NETWORK_ERRORS_COUNT, 0);
        if (historySendNetworkErrorsCount > 0) {
            // A missing error time reads as 0, which gives a very large difference.
            long timeDifference = System.currentTimeMillis() - prefs.getLong(LAST_HISTORY_SEND_NETWORK_ERROR_TIME, 0);
            // Example: with 3 errors the wait is 3 × 60000 = 180000 ms; with 7 errors it would be
            // 420000, so it is capped at 300000. Returns true only when more time than that has
            // passed since the last failure.
            long runTimeout = TIMEOUT * historySendNetworkErrorsCount > MAX_TIMEOUT ? MAX_TIMEOUT : TIMEOUT * historySendNetworkErrorsCount;
            return timeDifference > runTimeout;
        }else{
            return true;
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Each of the three guards ends the run without any network call.
        if (!NetworkUtils.isNetworkAvailable(this))
            return;

        if (AppComponent.getInstance().getPreferences().getBoolean("unauthorized_request", false))
            return;

        if (!AppSettings.getInstance().isLoggedIn())
            return;

        // Only the download path uses these.
        int limit = intent.getIntExtra(HISTORY_LIMIT, DEFAULT_LIMIT);
        int offset = intent.getIntExtra(HISTORY_OFFSET, DEFAULT_OFFSET);
        try {
            LastConnectionDBAdapter lastConnectionDBAdapter =
                AppComponent.getInstance().getLastConnectionDBAdapter();
            // A send-action intent uploads whenever local rows exist and ignores the backoff. Any
            // other intent uploads only once the backoff has passed, then always downloads.
            if (HISTORY_SEND_ACTION.equals(intent.getAction())) {
                if (lastConnectionDBAdapter.getItemCount(null) > 0)
                    startHistorySendSync();
            } else {
                if (lastConnectionDBAdapter.getItemCount(null) > 0 && checkLastHistorySendWithoutErrors()) {
                    startHistorySendSync();
                }
                // If the upload throws an IOException, the download, the event and the re-queue
                // are all skipped.
                boolean hasNext = startLoadingHistory(limit, offset);

                BusProvider.getInstance().post(new HistoryUpdatedEvent(hasNext));
                // Refreshes the stored host count from the non-deleted rows in the hosts table.
                AppSettings.getInstance().updateHostsCount(AppComponent.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted().size());
            }
            // Rows left after a batch queue another send-only run, unless the send failed: then
            // the backoff waits for the next regular run.
            if (lastConnectionDBAdapter.getItemCount(null) > 0 && checkLastHistorySendWithoutErrors()) {
                Intent historySyncIntent = new Intent(HistorySyncService.this, HistorySyncService.class);
                historySyncIntent.setAction(HISTORY_SEND_ACTION);
                startService(historySyncIntent);
            }
        } catch (IOException e) {
            if (NetworkUtils.isNetworkAvailable(this)) {
            }
        }
        catch (IllegalStateException ignore) {}
    }

    /**
     * Sends one bulk request that carries a batch of local rows and every deleted remote id. It
     * does nothing without an API key and passes network IOExceptions on to the caller.
     */
    public void startHistorySendSync() throws IOException {
        ApiKey apiKey = AppSettings.getInstance().getApiKey();
        if (apiKey != null) {
            SyncRestInterface syncRestInterface = RetrofitHelper.getAuthSyncRestInterface(apiKey);
            List<LastConnectionDbModel> lastConnectionDbModels = sLastConnectionDbAdapter.getItemListWhichNotDeleted();
            // Each non-deleted local row becomes a HistoryBaseModel made of its local id, a UTC
            // created_at string and the encrypted JSON of its HistoryApiModel.
            List<HistoryBaseModel> historyBaseModels = new ArrayList<>(lastConnectionDbModels.size());

            int counter = 0;
            HistoryApiModel historyApiModel;
            SimpleDateFormat sdf;
            String createdAt; //created_at=YYYY-MM-DDTHH:mm:ss
            String jsonData;
            String encryptedData;
            for (LastConnectionDbModel lastConnectionDbModel : lastConnectionDbModels) {
                // The counter is checked before each add, so a batch holds counters 0 through 50,
                // which is up to 51 rows; the rest wait for the queued send-only runs.
                if (counter > HISTORY_SEND_MAX_COUNT)
                    break;
                historyApiModel = new HistoryApiModel(lastConnectionDbModel);
                // The stored createdAt is parsed back to a Date and then formatted in UTC in the
                // server's timestamp form.
                Date date = DateUtils2.parseDate(lastConnectionDbModel.getCreatedAt());

                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                createdAt = sdf.format(date);

                jsonData = new Gson().toJson(historyApiModel);
                encryptedData = sRemoteCryptor.encrypt(jsonData);
                // The local id, cast to int, is what the success branch uses to delete the row
                // afterwards.
                historyBaseModels.add(new HistoryBaseModel(
                        (int) lastConnectionDbModel.getId(), createdAt, encryptedData));
                counter++;
            }

            // Remote ids of locally deleted rows travel in the same request and are removed
            // locally only after it succeeds.
            List<Long> remoteIds = sLastConnectionDbAdapter.getDeletedRemoteId();
            SharedPreferences prefs = AppComponent.getInstance().getPreferences();
            // With nothing to add or delete, no request is made and the stored error state is left
            // untouched.
            if (historyBaseModels.size() > 0 || remoteIds.size() > 0) {
                retrofit2.Call<HistoryBulkResponse> historyBulkResponseCall =
                    syncRestInterface.postMultipleHistoryBulk(
                        new HistoryBulkRequest(historyBaseModels, remoteIds));

                retrofit2.Response<HistoryBulkResponse> historyBulkResponseResponse =
                    historyBulkResponseCall.execute();

                // Only a successful response removes the sent rows and the deleted ids and resets
                // the backoff; otherwise everything stays and is sent again in a later batch.
                if (historyBulkResponseResponse.isSuccessful()) {
                    for (Long remoteId : remoteIds) {
                        sLastConnectionDbAdapter.removeItemByRemoteId(remoteId);
                    }
                    for (HistoryBaseModel historyBaseModel : historyBaseModels) {
                        sLastConnectionDbAdapter.removeItemByLocalId(historyBaseModel.getLocalId());
                    }
                    clearHistorySendError(prefs);
                } else {
                    saveHistorySendError(prefs, historyBulkResponseCall, historyBulkResponseResponse);
                }
            }
        }
    }
}
