/*
 * Supplies the named terminal color schemes to an Android list widget, with one row per name in
 * ColorSchemes.schemeNames. Each row previews its scheme by drawing the text in the scheme's
 * foreground and background colors, using the terminal font from preferences. Only the row at the
 * selected position shows its selection layout. setSelectedPosition moves that mark but does not
 * refresh the list itself.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;

public class ColorSchemeAdapter extends BaseAdapter {

    private int selectedPosition;
    private Typeface typeface;

    public ColorSchemeAdapter(Context context, int selectedPosition) {
        this.selectedPosition = selectedPosition;
        String fontPath = AppComponent.getInstance().getPreferences().getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf");
        // The font is loaded once per adapter; the path defaults to the same font file
        // TerminalSettings uses.
        typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return ColorSchemes.schemeNames.size();
    }

    @Override
    public Object getItem(int position) {
        return ColorSchemes.schemeNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String colorSchemeName = ColorSchemes.schemeNames.get(position);
        ColorScheme cs = ColorSchemes.getColorScheme(colorSchemeName);
        // Rows may arrive recycled, so visibility, font and colors are set on every call rather
        // than only after inflating.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.color_scheme_dialog_item, null);
        }
        TextView text = convertView.findViewById(R.id.text);
        if (typeface != null) {
            text.setTypeface(typeface);
        }
        View selectedLayout = convertView.findViewById(R.id.selected_layout);
        if (selectedPosition == position) {
            selectedLayout.setVisibility(View.VISIBLE);
        } else {
            selectedLayout.setVisibility(View.GONE);
        }
        text.setTextColor(cs.getColor(Color.WHITE, false));
        text.setBackgroundColor(cs.getBackgroundColor(Color.WHITE));

        return convertView;
    }
}
