package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * List of tags, sorted, filtered by a title query. Checkable rows show each tag's selected flag.
 * Positions refer to the filtered list; getItems is the list given to the constructor, which the
 * adapter shares and sorts.
 */
public class TagAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<TagDBModel> items;
    private final List<TagDBModel> visibleItems = new ArrayList<>();
    private final boolean checkable;
    private String query = "";

    public TagAdapter(Context context, List<TagDBModel> items, boolean checkable) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.checkable = checkable;
        applyFilter();
    }

    public void addItem(TagDBModel tag) {
        items.add(tag);
        applyFilter();
    }

    public void removeItem(TagDBModel tag) {
        items.remove(tag);
        applyFilter();
    }

    /**
     * Keeps the tags whose title contains the query, ignoring case.
     */
    public void filter(String query) {
        this.query = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        notifyDataSetChanged();
    }

    /**
     * The filter is applied again, since the shared list may have changed.
     */
    @Override
    public void notifyDataSetChanged() {
        applyFilter();
        super.notifyDataSetChanged();
    }

    public List<TagDBModel> getItems() {
        return items;
    }

    /**
     * Position of the tag with the same title in the filtered list, or -1.
     */
    public int indexOf(TagDBModel tag) {
        for (int i = 0; i < visibleItems.size(); i++) {
            String title = visibleItems.get(i).getTitle();
            if (title != null && title.equals(tag.getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private void applyFilter() {
        Collections.sort(items);
        visibleItems.clear();
        for (TagDBModel tag : items) {
            String title = tag.getTitle() == null ? "" : tag.getTitle().toLowerCase(Locale.getDefault());
            if (query.isEmpty() || title.contains(query)) {
                visibleItems.add(tag);
            }
        }
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return visibleItems.get(position).getIdInDatabase();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(checkable
                    ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_1, parent, false);
        }
        TagDBModel tag = visibleItems.get(position);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        title.setText(tag.getTitle());
        if (checkable) {
            ((CheckedTextView) title).setChecked(tag.isSelected());
        }
        return view;
    }
}
