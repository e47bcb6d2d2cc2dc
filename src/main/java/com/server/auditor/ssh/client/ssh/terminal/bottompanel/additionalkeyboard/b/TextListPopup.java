/*
 * Shows a one-column list of text entries under a touch point and reports the chosen entry's
 * position to a listener. The constructor takes the given list as the popup's keys, then sizes the
 * popup from the longest entry and the entry count before the grid is built. Tapping an entry
 * closes the popup first and then calls OnKeyClickListener with that entry's index in the list.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

public class TextListPopup extends BasePopup{
    private OnKeyClickListener clickListener;

    /**
     * Receives the index of the tapped entry in the list passed to the constructor.
     */
    public interface OnKeyClickListener {
        void onClick(int position);
    }

    /**
     * keys must hold at least one entry, since the first one seeds the longest length, and context
     * must be a TerminalActivity for the display lookup below.
     */
    public TextListPopup(Context context, ArrayList<String> keys) {
        super(context);
        // The caller's list is used directly, so later changes to it show up in the adapter.
        this.keys = keys;
        int longest = keys.get(0).length();
        int w = 0;
        for (String key : keys) {
            if(longest < key.length()) {
                longest = key.length();
            }
        }
        // Width follows the longest entry, capped at the screen width
        w = (int) (9*density * longest);
        // One key height per entry plus one spare: three entries at density 2 give 38 * 2 * 4 =
        // 304 px.
        int h = (int) (38*density * (keys.size() + 1));
        // The cap uses the real display size, not the shared screenWidth: 20 characters at density
        // 2 ask for 9 * 2 * 20 = 360 px.
        Display display = ((TerminalActivity) context).getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        if(w > width) {
            w = width;
        }
        initPopup(w, h, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    /**
     * Unlike showAtKey, this leaves anchorKey as it is, so dismissing resets a key only if one was
     * set by an earlier showAtKey.
     */
    public void showAtTouch(View v, MotionEvent event) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // x is 100dp left of the touch point. With density 2, v at screen x 0 and a touch x of 500,
        // the result is 300. Touch coordinates are relative to v, so v's screen location is added.
        offset.x = (int) (location[0] + event.getX() - 100 * density);
        offset.y = (int) (location[1] + event.getY());
        popup.showAtLocation(v, Gravity.NO_GRAVITY, offset.x, offset.y);
    }

    public void setClickListener(OnKeyClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected void populateKeys() {
        // Built on the keys list the constructor just set, with one entry per row.
        TextAdapter adapter = new TextAdapter(context, keys);
        gridView.setVerticalSpacing((int) (3.4f * density));
        gridView.setHorizontalSpacing((int) (3.4f * density));
        gridView.setNumColumns(1);
        gridView.setAdapter(adapter);
    }

    private class TextAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;
        private LayoutInflater inflater;

        public TextAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(this.context);
        }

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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.more_keyboard_textview, null);
            }
            KeyTextView textView = (KeyTextView) v.findViewById(R.id.more_key);
            textView.setText(keys.get(position));
            textView.setWidth((int) (50 * density));
            textView.setHeight((int) (38 * density));
            // Long entries wrap to at most two lines and end in an ellipsis when cut.
            textView.setSingleLine(false);
            textView.setMaxLines(2);
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);

            if (terminalStyle.equals("Material Light")) {
                textView.setTextColor(context.getResources().getColor(R.color.additional_keyboard_btn_text_color_light));
                textView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            }
            else {
                textView.setTextColor(context.getResources().getColor(R.color.additional_keyboard_btn_text_color_dark));
                textView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is closed before the listener runs, so the listener may open
                    // another popup without this one still showing.
                    dismiss();
                    if(clickListener != null) {
                        clickListener.onClick(position);
                    }
                }
            });
            return v;
        }
    }
}
