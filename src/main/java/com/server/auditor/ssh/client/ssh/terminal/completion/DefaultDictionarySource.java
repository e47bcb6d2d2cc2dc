/*
 * Loads the built-in command dictionary once and serves it as a completion source. The single
 * instance is created on the first getInstance call. Its constructor parses a raw JSON resource
 * with Gson into DictionaryItem objects and turns each one into a SearchMatch of command and
 * rating. getItems returns that same list object on every call.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import com.valmenex.terminal.completion.CompletionSource;
import com.valmenex.terminal.completion.SearchMatch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.api.models.autocomplete.DictionaryItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class DefaultDictionarySource implements CompletionSource {

    private final List<SearchMatch> items = new ArrayList<>();
    private static DefaultDictionarySource instance;

    private DefaultDictionarySource() {
        loadDictionary();
    }

    public static DefaultDictionarySource getInstance() {
        if (instance == null) {
            instance = new DefaultDictionarySource();
        }
        return instance;
    }

    /**
     * If the resource reports nothing available, parses to null or an empty array, or reading
     * throws IOException, the list stays empty. The stream is closed whenever it was opened, and
     * errors from close are ignored.
     */
    private void loadDictionary() {
        Gson gson = new Gson();
        InputStream is = null;
        try {
            is = TermiusApplication.getContext().getResources().openRawResource(R.raw.default_dictionary);
            if (is != null && is.available() > 0) {
                Type dictionaryType = new TypeToken<ArrayList<DictionaryItem>>() {
                }.getType();
                List<DictionaryItem> dictionaryItemList = gson.fromJson(new InputStreamReader(is), dictionaryType);
                if (dictionaryItemList != null && dictionaryItemList.size() > 0) {
                    for (DictionaryItem item : dictionaryItemList) {
                        items.add(new SearchMatch(item.getCommand(), item.getRating()));
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public List<SearchMatch> getItems() {
        return items;
    }
}
