/*
 * Shows F1 to F12 in a six-column grid of two rows above the pressed key. The popup is seven key
 * widths wide and three key heights tall, clipped to the screen width measured by the base class.
 * Every cell is tagged with its index and label and passed the caller's touch listener, so the
 * caller decides what each key sends.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.List;

public class FunctionKeysPopup extends BasePopup {

    private View.OnTouchListener touchListener;

    public FunctionKeysPopup(Context context) {
        super(context);
        // At density 3 this gives 1050 x 342 px; at density 3.5 the width of 1225 would be cut to
        // a 1080 px screen.
        int w = (int) (50*density * 7);
        int h = (int) (38*density * 3);
        if(w > screenWidth) {
            w = screenWidth;
        }
        initPopup(w, h, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    /**
     * Read when each cell is bound, so it should be set before the popup is first shown.
     */
    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void showAtKey(View v) {
        // Set on every show, replacing the INPUT_METHOD_FROM_FOCUSABLE mode that initPopup chose.
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        super.showAtKey(v);
    }

    @Override
    protected void populateKeys() {
        // Labels run F1 to F12; a cell's grid position is its label number minus one.
        for(int i=1;i<=12;i++) {
            keys.add(String.format("F%d", i));
        }
        // The adapter gets the inherited keys list, and getView also reads that same list
        // directly.
        FunctionKeyAdapter adapter = new FunctionKeyAdapter(context, keys);
        gridView.setVerticalSpacing((int) (3.4f*density));
        gridView.setHorizontalSpacing((int) (3.4f*density));
        gridView.setNumColumns(6);
        gridView.setAdapter(adapter);
    }

    private class FunctionKeyAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;
        private LayoutInflater inflater;

        FunctionKeyAdapter(Context context, List<String> items) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.more_keyboard_textview, null);
            }
            KeyTextView textView = (KeyTextView) v.findViewById(R.id.more_key);
            textView.setText(keys.get(position));
            textView.setWidth((int) (50 * density));
            textView.setHeight((int) (38 * density));

            // Styles other than "Material Light" use the dark colours and key background.
            if (terminalStyle.equals("Material Light")) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                textView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            }
            else {
                textView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_dark));
                textView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }
            // The KeyTag pairs the position with the label, such as (0, "F1"), for the shared
            // touch listener.
            textView.setTag(new KeyTag(position,keys.get(position)));
            textView.setOnTouchListener(touchListener);
            return v;
        }
    }
}
