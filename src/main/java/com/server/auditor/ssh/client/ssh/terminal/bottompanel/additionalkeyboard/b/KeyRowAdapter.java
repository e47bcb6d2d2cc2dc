/*
 * Feeds a list of KeyGroup rows into a list view, where each row is a KeysLayout holding four
 * keys. For every row it sets fixed button sizes and spacing, gives the keys ids derived from the
 * group's index and applies the current on/off state of each state key from a shared map. The key
 * list and state map can be swapped through setters, and the next binding of each row uses them.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.AdditionalKeyboardConstants;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.widget.KeysLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KeyRowAdapter extends BaseAdapter {
    private Context context;
    private List<KeyGroup> groups = new ArrayList<>();
    private View.OnTouchListener clickListener;
    /**
     * Keyed by key text; bindRow looks up each entry of both state key arrays here, so a missing
     * entry is passed on as null.
     */
    private Map<String, KeyTextView.KeyTextViewState> buttonStates;
    private String buttonStyle;
    /**
     * Width of one key in pixels; spacing is the gap in pixels after each key.
     */
    private int buttonWidth;
    private float spacing;
    private final float density;

    /**
     * density is read from the default display here, and the key height of 38 dp depends on it.
     */
    public KeyRowAdapter(Context context,
                         List<KeyGroup> data,
                         int buttonWidth,
                         float spacing,
                         String style,
                         Map<String, KeyTextView.KeyTextViewState> buttonStates,
                         View.OnTouchListener clickListener) {
        this.context = context;
        this.groups = data;
        this.buttonWidth = buttonWidth;
        this.spacing = spacing;
        this.buttonStyle = style;
        this.buttonStates = buttonStates;
        this.clickListener = clickListener;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
    }

    private void bindRow(String[] item, int itemIndex, KeysLayout keysLayout) {
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                buttonWidth,
                (int) (38*density)
        );
        // Only a right margin is set, so each key is followed by a gap and the row width includes
        // four gaps.
        buttonParams.setMargins(0, 0, (int) spacing, 0);
        keysLayout.setButtonsStyle(buttonStyle);

        // Each row holds four keys with consecutive ids
        int[] ids = {
                itemIndex * 4,
                itemIndex * 4 + 1,
                itemIndex * 4 + 2, itemIndex * 4 + 3
        };
        keysLayout.setOnAdditionalKeysClickListener(clickListener);
        keysLayout.setKeys(item, ids);
        keysLayout.setKeysLayoutParams(buttonParams);

        // States are applied after setKeys, so they land on the keys just placed in this row.
        for (int k = 0; k < AdditionalKeyboardConstants.stateKeys.length; k++) {
            keysLayout.setButtonState(
                    AdditionalKeyboardConstants.stateKeys[k],
                    buttonStates.get(AdditionalKeyboardConstants.stateKeys[k])
            );
        }

        for (int k = 0; k < AdditionalKeyboardConstants.extraStateKeys.length; k++) {
            keysLayout.setButtonState(
                    AdditionalKeyboardConstants.extraStateKeys[k],
                    buttonStates.get(AdditionalKeyboardConstants.extraStateKeys[k])
            );
        }
    }

    /**
     * Replaces the list without calling notifyDataSetChanged; the caller must do that for the view
     * to show the change.
     */
    public void setItems(List<KeyGroup> items) {
        groups = items;
    }

    /**
     * Like setItems, this only affects rows bound after it, so the caller must trigger a refresh.
     */
    public void setButtonStates(Map<String, KeyTextView.KeyTextViewState> states) {
        buttonStates = states;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KeyGroup item = groups.get(position);
        // A recycled row is reused as is, and bindRow overwrites all of its keys, ids and states.
        KeysLayout keysLayout = (KeysLayout) convertView;

        if (keysLayout == null) {
            keysLayout = (KeysLayout) LayoutInflater.from(context).inflate(R.layout.terminal_key_group_layout, null);
            keysLayout.setGravity(Gravity.CENTER_VERTICAL);
            keysLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Row size is four keys plus four gaps by one key height: buttonWidth 100 and spacing
            // 6 give (100 + 6) * 4 = 424 px.
            keysLayout.setLayoutParams(new AbsListView.LayoutParams(
                    (int) ((buttonWidth + spacing)*4f),
                    (int) (38*density)
            ));
        }
        bindRow(item.getKeys(),(int) item.getIndex(), keysLayout);
        return keysLayout;
    }
}
