/*
 * Background loader for snippet lists. It caches the last delivered list and redelivers it on each
 * start, loading again only when nothing is cached or the content has changed. Subclasses change
 * the source by overriding loadSnippets, which by default reads every snippet from the database.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

class SnippetLoaderBase extends AsyncTaskLoader {
    private List<SnippetItem> snippets;

    SnippetLoaderBase(Context context) {
        super(context);
    }

    public void deliverResult(List<SnippetItem> data) {
        // Results arriving after a reset are dropped and not cached.
        if (isReset()) {
            return;
        }
        snippets = data;
        // While stopped, the list is only cached and is delivered at the next onStartLoading.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void deliverResult(Object data) {
        // The raw AsyncTaskLoader type delivers Object, so this routes it to the typed overload.
        deliverResult((List<SnippetItem>) data);
    }

    @Override
    protected void onStartLoading() {
        if (snippets != null) {
            deliverResult(snippets);
        }
        // A cached list is shown at once and then reloaded only if content changed.
        if (takeContentChanged() || snippets == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (snippets != null)
            snippets = null;
    }

    @Override
    public Object loadInBackground() {
        return loadSnippets();
    }

    public List<SnippetItem> loadSnippets() {
        return AppComponent.getInstance().getSnippetDBAdapter().getAllSnippetItems();
    }

}
