/*
 * Shows the arrow and navigation keys in a five-column, two-row grid that the user can drag
 * anywhere on screen. On first use the popup opens above the pressed key. Once it has been
 * dragged, the last position is kept in shared preferences and each later showAtKey opens it
 * there. Each key view carries a KeyTag and the touch listener supplied through setTouchListener,
 * so key presses go to the caller while drags on the grid itself move the popup.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.AdditionalKeyboardConstants;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewUtils;

import java.util.List;

public class DraggableKeysPopup extends BasePopup {

    private Context context;
    private View.OnTouchListener touchListener;
    private String style;
    private SharedPreferences preferences;

    public DraggableKeysPopup(Context context) {
        super(context);

        this.context = context;
        // Six key widths by three key heights; at density 2 this is 600 x 228 px, computed after
        // super() has set density.
        int w = (int) (50*density * 6);
        int h = (int) (38*density * 3);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The style is read before initPopup and populateKeys, so the adapter can use it when it
        // binds views.
        style = preferences.getString("terminal_style_setting", "Material Light");

        initPopup(w, h, R.layout.popup_additional_grid_view);
        populateKeys();
    }

    /**
     * The adapter reads this field each time it binds a view, so a listener set after construction
     * applies to every key bound afterwards.
     */
    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void showAtKey(View v) {
        int x = preferences.getInt("arrow_keys_x_position_popup", 0);
        int y = preferences.getInt("arrow_keys_y_position_popup", 0);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // No saved position yet: show above the key
        if (x == 0 && y == 0) {
            super.showAtKey(v);
        } else {
            // anchorKey is still set here so that dismissing resets the key, just as the base
            // showAtKey would.
            anchorKey = (KeyTextView) v;
            popup.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
        }
    }

    @Override
    protected void populateKeys() {
        // Ten keys in two rows of five, in the order the grid shows them; the array indexes choose
        // which constant appears in each cell.
        keys.add(AdditionalKeyboardConstants.arrowKeys[4]);
        keys.add(AdditionalKeyboardConstants.arrowKeys[2]);
        keys.add(AdditionalKeyboardConstants.arrowKeys[5]);
        keys.add(AdditionalKeyboardConstants.arrowKeys[6]);
        keys.add(AdditionalKeyboardConstants.specialKeys[7]);

        keys.add(AdditionalKeyboardConstants.arrowKeys[0]);
        keys.add(AdditionalKeyboardConstants.arrowKeys[3]);
        keys.add(AdditionalKeyboardConstants.arrowKeys[1]);
        keys.add(AdditionalKeyboardConstants.arrowKeys[7]);
        keys.add(AdditionalKeyboardConstants.specialKeys[5]);

        KeyAdapter adapter = new KeyAdapter(context, keys);

        gridView.setVerticalSpacing((int) (3.4f * density));
        gridView.setHorizontalSpacing((int) (3.4f * density));
        gridView.setNumColumns(5);
        gridView.setAdapter(adapter);
        // Dragging the grid moves the popup and stores its new position
        gridView.setOnTouchListener(new View.OnTouchListener() {
            int touchOffsetX = 0;
            int touchOffsetY = 0;
            int popupX = 0;
            int popupY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN records where inside the grid the finger landed, so the popup moves
                // with the finger and does not jump to put its corner under it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchOffsetX = (int) event.getX();
                    touchOffsetY = (int) event.getY();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // When no DOWN offset was recorded (both still 0), the first MOVE takes the
                    // grabbing point instead.
                    if (touchOffsetX == 0 && touchOffsetY == 0) {
                        touchOffsetX = (int) event.getX();
                        touchOffsetY = (int) event.getY();
                    }
                    // Raw coordinates are screen-based: a grab at (40, 20) and a finger at (300,
                    // 500) puts the popup at (260, 480).
                    popupX = (int) event.getRawX() - touchOffsetX;
                    popupY = (int) event.getRawY() - touchOffsetY;
                    // -1 keeps the current width and height; only the position changes.
                    popup.update(popupX, popupY, -1, -1, true);
                    // Each move event saves the position, so the last one before release is what
                    // showAtKey reads next time; apply() writes it without blocking the touch
                    // thread.
                    preferences.edit()
                            .putInt("arrow_keys_x_position_popup", popupX)
                            .putInt("arrow_keys_y_position_popup", popupY)
                            .apply();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Resetting lets the next drag capture a fresh grab offset.
                    touchOffsetX = 0;
                    touchOffsetY = 0;
                }
                return false;
            }
        });
    }

    /**
     * Binds the ten key strings to KeyTextView cells; cells are reused through convertView, so
     * every property is set again on each bind.
     */
    private class KeyAdapter extends BaseAdapter {
        private Context context;
        private List<String> items;
        private LayoutInflater inflater;

        KeyAdapter(Context context, List<String> items) {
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

            String keyText = items.get(position);
            KeyTextView textView = (KeyTextView) v.findViewById(R.id.more_key);
            // Style is applied before the key is bound, and the colours and background below are
            // set after it, so the theme choice made here is what the cell finally shows.
            KeyTextViewUtils.applyStyle(style, textView);
            KeyTextViewUtils.bindKey(style, textView, keyText, position);
            textView.setWidth((int) (50 * density));
            textView.setHeight((int) (38 * density));

            if (style.equals("Material Light")) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                textView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_light);
            }
            else {
                textView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_dark));
                textView.setBackgroundResource(R.drawable.additional_keyboard_key_selector_dark);
            }
            // The tag carries the grid position and key text, and the shared touch listener uses
            // it to tell keys apart.
            textView.setTag(new KeyTag(position,items.get(position)));
            textView.setOnTouchListener(touchListener);
            return v;
        }
    }
}
