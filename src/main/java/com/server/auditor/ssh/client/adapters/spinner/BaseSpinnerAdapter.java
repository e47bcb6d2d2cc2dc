/*
 * Generic spinner adapter over its own item list that inflates a card row and keeps a view holder
 * in the row's tag. getView reuses a recycled row only when it carries a tag, then asks bindHolder
 * for the holder; subclasses override bindHolder to fill the card and itemId to supply ids.
 */
package com.server.auditor.ssh.client.adapters.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.viewholders.CardViewHolder;
import com.server.auditor.ssh.client.models.viewholders.SpinnerCardViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BaseSpinnerAdapter<T> extends BaseAdapter {

    /**
     * Holds its own copy of the items; setItems replaces the contents rather than the list.
     */
    private List<T> items;
    protected final LayoutInflater inflater;

    public BaseSpinnerAdapter(Context context){
        this.items = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Every item has id 0 unless a subclass overrides this.
     */
    protected long itemId(T item){
        return 0;
    }

    /**
     * Stores the holder in the row's tag so bindHolder can get it back without looking the views
     * up again.
     */
    protected View createView(LayoutInflater inflater, ViewGroup parent){
        View view = inflater.inflate(R.layout.spinner_card_item, parent, false);
        SpinnerCardViewHolder cardViewHolder = new SpinnerCardViewHolder();
        cardViewHolder.headerText = (TextView) view.findViewById(R.id.header_text);
        cardViewHolder.footerText = (TextView) view.findViewById(R.id.footer_text);
        cardViewHolder.additionalInfoText = (TextView) view.findViewById(R.id.additional_clickable_info);
        cardViewHolder.iconImage = (ImageView) view.findViewById(R.id.icon_image);
        view.setTag(cardViewHolder);
        return view;
    }

    /**
     * The base version only returns the tagged holder; subclasses call it and then fill the
     * holder's views.
     */
    protected CardViewHolder bindHolder(int position, View convertView){
        return (CardViewHolder) convertView.getTag();
    }

    /**
     * Clears and copies, so later changes to the caller's list do not reach the adapter; a null
     * list throws from addAll.
     */
    public void setItems(List<? extends T> items){
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return itemId(items.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View currentView = convertView;
        // A recycled row without a tag has no holder to bind, so a new row is inflated instead.
        if(currentView==null || currentView.getTag()==null){
            currentView = createView(inflater, parent);
        }

        CardViewHolder cardViewHolder = bindHolder(position, currentView);
        // Stores whatever bindHolder returned, in case an override gave back a different holder.
        currentView.setTag(cardViewHolder);
        return currentView;
    }
}
