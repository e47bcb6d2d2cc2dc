/*
 * Records newly typed commands as completion history, as a Runnable meant to run off the caller's
 * thread. It counts the commands that are not yet stored and adds them to the in-memory history
 * source. It then bulk inserts them with their counts and the current time, and prunes old rows
 * once the table holds more than 5000.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CompletionSaveTask implements Runnable {

    private CompletionDBAdapter database;
    private List<String> commands;

    public CompletionSaveTask(List<String> items) {
        this.commands = items;
        database = AppComponent.getInstance().getCompletionDBAdapter();
    }

    @NonNull
    private Map<CompletionDBModel, Integer> buildCounts() {
        Set<CompletionDBModel> dbItems = new HashSet<>(database.getItemList(null));
        final Map<CompletionDBModel, Integer> counts = new HashMap<>();
        for (String cmd : commands) {
            final CompletionDBModel model = new CompletionDBModel(cmd, 0L);
            if (!dbItems.contains(model)) {
                if (counts.containsKey(model)) {
                    counts.put(model, counts.get(model) + 1);
                } else {
                    counts.put(model, 1);
                }
            }
        }
        return counts;
    }

    /**
     * Writes every counted model as one row carrying its count and the shared timestamp, in a
     * single bulk insert. An empty map gives an empty array.
     */
    private void saveCounts(Map<CompletionDBModel, Integer> counts, long updateTime) {
        ContentValues[] values = new ContentValues[counts.size()];
        int valuesCount = 0;
        for (CompletionDBModel model : counts.keySet()) {
            model.setUseCounter(counts.get(model));
            model.setUpdated(updateTime);
            values[valuesCount] = model.toContentValues();
            valuesCount++;
        }
        database.bulkInsert(values);
    }

    // Removes entries older than 9, 8, ... 1 months until something is deleted
    private void trimOldEntries() {
        // The size is checked again before each pass, so nothing is removed while 5000 or fewer
        // rows exist. The loop also ends after the one-month cutoff, even if no row matched.
        for (int i = 9; countEntries() > 5000 && i >= 1; i--) {
            Calendar oldDate = Calendar.getInstance();
            oldDate.add(Calendar.MONTH, -i);
            int rowsRemoved =
                    database.remove(String.format(Locale.US, "%s < %d",
                            "updated_at",
                            oldDate.getTimeInMillis()));
            if (rowsRemoved > 0) {
                timber.log.Timber.d("completion removed %d", rowsRemoved);
                break;
            }
        }
    }

    private int countEntries() {
        return database.getItemCount(null);
    }

    @Override
    public void run() {
        Map<CompletionDBModel, Integer> counts = buildCounts();
        List<CompletionDBModel> models = new ArrayList<>(counts.size());
        models.addAll(counts.keySet());
        HistoryCompletionSource.getInstance().loadModels(models);
        long now = System.currentTimeMillis();
        saveCounts(counts, now);
        trimOldEntries();
    }
}
