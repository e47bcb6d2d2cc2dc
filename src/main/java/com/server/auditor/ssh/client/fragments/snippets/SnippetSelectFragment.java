/*
 * Loads every snippet once in onCreate, sorts it with NameComparator and passes it to the
 * SingleChoiceFragment base through setItems. The adapter then reads the inherited items list for
 * the count, ids and rows. dismiss is overridden to do nothing, so picking a snippet leaves the
 * picker open for its caller to close.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.tags.SingleChoiceFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.Collections;
import java.util.List;

/**
 * Picker of one snippet, sorted by name: a tap hands the SnippetItem to the choice listener.
 */
public class SnippetSelectFragment extends SingleChoiceFragment<SnippetItem> {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation; snippets added while the picker is open show up only after it is
        // made again.
        List<SnippetItem> snippets = AppComponent.getInstance().getSnippetDBAdapter().getAllSnippetItems();
        Collections.sort(snippets, new NameComparator());
        setItems(snippets);
    }

    /** The snippet editor that opened the picker closes it once a snippet is chosen. */
    @Override
    public void dismiss(FragmentManager fragmentManager) {
    }

    @Override
    public int getItemType() {
        return R.string.snippets_title;
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The adapter reads the inherited items list, which onCreate has filled before any view
        // asks for rows.
        return new SnippetsAdapter();
    }

    private class SnippetsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the snippet itself, not from its position, so they do not change when
            // sorting moves a row.
            return items.get(position).getId();
        }

        /**
         * Title above the script; a snippet without a title shows only its script.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled, so every field below is set on each call, including the script
            // line's visibility.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            SnippetItem snippet = items.get(position);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            TextView script = (TextView) view.findViewById(android.R.id.text2);
            // An empty or null title puts the script in the first line and hides the second.
            if (TextUtils.isEmpty(snippet.getTitle())) {
                title.setText(snippet.getScript());
                script.setVisibility(View.GONE);
            } else {
                title.setText(snippet.getTitle());
                script.setText(snippet.getScript());
                // Set back to VISIBLE because a recycled row may come from an untitled snippet
                // whose script line was hidden.
                script.setVisibility(View.VISIBLE);
            }
            // Keeps a long script to one line under its title; on untitled rows this line is
            // hidden anyway.
            script.setSingleLine(true);
            return view;
        }
    }
}
