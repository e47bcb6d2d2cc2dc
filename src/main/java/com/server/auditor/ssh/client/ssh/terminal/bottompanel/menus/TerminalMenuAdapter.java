/*
 * Supplies a four-entry popup menu for a terminal tab and sends taps straight to an
 * ItemClickListener. The labels are loaded once from string resources in the constructor. Their
 * order fixes the position each tap reports: clone tab 0, color scheme 1, page title 2, close 3.
 * Each row is styled for the theme name given at construction. Rows are reused through
 * convertView.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.util.ArrayList;
import java.util.List;

public class TerminalMenuAdapter extends BaseAdapter {
    private Context context;
    private ItemClickListener listener;
    private List<String> menuItems;
    private LayoutInflater inflater;
    private String themeName;

    /**
     * The callback gets only the row position, so its receiver must know the label order set in
     * the constructor.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public TerminalMenuAdapter(Context context, String themeName, ItemClickListener clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.themeName = themeName;
        this.listener = clickListener;
        menuItems = new ArrayList<>();
        // The add order sets the reported positions; reordering these lines changes which action
        // each tap triggers.
        menuItems.add(context.getString(R.string.clone_tab));
        menuItems.add(context.getString(R.string.chooseColorScheme));
        menuItems.add(context.getString(R.string.change_page_title_menu_item));
        menuItems.add(context.getString(R.string.close));
    }


    // Light theme keeps the default text color; other themes get a dark background and light text.
    private void styleItem(TextView itemView) {

        // The match is exact and case-sensitive, so any other name, including other spellings of
        // this one, takes the dark branch. themeName must not be null, or equals throws.
        if (themeName.equals("Material Light")) {
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.additional_keyboard_background_color_light));
        } else {
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark));
            itemView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_background_color_light));
        }
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int i) {
        return menuItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, which stays stable because the list is never changed after
        // construction.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView itemView = (TextView) convertView;
        // Styling happens only on fresh inflation. Recycled rows keep their earlier styling, which
        // is correct because themeName does not change for the adapter's lifetime.
        if (itemView == null) {
            itemView = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            styleItem(itemView);
        }
        // The listener is attached again on every call, even for a recycled row. Otherwise a
        // reused row would still report the position it was first built for.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });
        // The text is set after the listener is attached; a recycled row with old text is
        // overwritten here.
        itemView.setText(menuItems.get(position));
        return itemView;
    }

}
