package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBaseModel;
import com.server.auditor.ssh.client.utils.DateUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryApiAdapter extends ApiAdapterAbstract<LastConnectionDbModel, HistoryBaseModel>{

    private LastConnectionDBAdapter mLastConnectionDBAdapter;
    private LastConnectionCacheDBAdapter mLastConnectionCacheDBAdapter;

    /**
     * The pattern has second precision and no zone offset, so createdAt is sent without a zone.
     */
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    public HistoryApiAdapter(LastConnectionCacheDBAdapter lastConnectionCacheDBAdapter, LastConnectionDBAdapter lastConnectionDBAdapter){
        ConverterToApi<LastConnectionDbModel, HistoryBaseModel> converter =
                new LastConnectionToApiConverter();
        setDBAdapter(lastConnectionDBAdapter);
        setToApiConverter(converter);
        mLastConnectionCacheDBAdapter = lastConnectionCacheDBAdapter;
        mLastConnectionDBAdapter = lastConnectionDBAdapter;
    }

    static public class LastConnectionToApiConverter implements ConverterToApi<LastConnectionDbModel, HistoryBaseModel>{

        @Override
        public HistoryBaseModel toApiModel(LastConnectionDbModel from) {
            Date date = DateUtils2.parseDate(from.getCreatedAt());
            String createdAt = SIMPLE_DATE_FORMAT.format(date);

            return new HistoryBaseModel(((int) from.getId()), createdAt, from.getStartupCommand());
        }
    }

    @Override
    public void deleteItem(LastConnectionDbModel model) {
        // With sync on, the entry is written to the main table as deleted and removed from the
        // cache by its server id. The shared delete below still runs on the main table either way.
        if(AppSettings.getInstance().isSyncEnabled()) {
            // status 2: marked as deleted
            model.setStatus(2);
            model.setIdInDatabase(mLastConnectionDBAdapter.add(model));
            mLastConnectionCacheDBAdapter.removeItemByRemoteId(model.getIdOnServer());
        }
        super.deleteItem(model);
    }
    public void deleteAllItems(){
        // Both tables are targeted so no history is left in either sync mode.
        mLastConnectionDBAdapter.remove(null);
        mLastConnectionCacheDBAdapter.remove(null);
    }
    public void deleteItemByLocalId(long id){
        LastConnectionDbModel model;
        // The source table follows the sync setting, matching getItemListWhichNotDeleted. An id
        // with no row yields null and is ignored.
        if (AppSettings.getInstance().isSyncEnabled()){
            model = mLastConnectionCacheDBAdapter.getItemByLocalId(id);
        }
        else {
            model = mLastConnectionDBAdapter.getItemByLocalId(id);
        }
        if (model != null) {
            deleteItem(model);
        }
    }

    public List<LastConnectionDbModel> getItemListWhichNotDeleted(){
        // With sync on, the list is the account's history loaded into the cache (this device's
        // entries join it once the history sync uploads them); with sync off, this device's.
        if(AppSettings.getInstance().isSyncEnabled()) {
            // Cache rows are returned unfiltered because deletes remove them from the cache
            // instead of marking them.
            return mLastConnectionCacheDBAdapter.getItemList(null);
        }else {
            return mLastConnectionDBAdapter.getItemListWhichNotDeleted();
        }
    }
}
