/*
 * Fills a fixed three-row table with completion matches and moves keyboard focus among its rows.
 * attach must run first: it looks up the rows and their text views and picks colours from the
 * style set by setTerminalStyle. refresh hides every row and binds one row per item from the list
 * given to the constructor. That list is read on each refresh, so changes to it show on the next
 * call. Row clicks, whether by touch or through clickFocusedRow, reach the OnRowClickListener with
 * the row's index.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valmenex.terminal.completion.SearchMatch;
import com.server.auditor.ssh.client.R;

import java.util.List;

public class CompletionTable {
    private List<SearchMatch> items;
    private TableLayout tableLayout;
    private TableRow[] rows;
    private TextView[] rowTexts;
    /**
     * Number of leading characters of each match that are drawn bold and in the highlight colour.
     */
    private int matchLength = 0;
    private OnRowClickListener rowClickListener;
    private String terminalStyle = "Material Light";
    private int textColor = 0;
    private int highlightColor = 0;

    public CompletionTable(List<SearchMatch> items) {
        this.items = items;
    }

    public interface OnRowClickListener {
        void onRowClick(int index);
    }

    private void handleRowClick(final int index, View clickView) {
        if (rowClickListener != null) {
            rowClickListener.onRowClick(index);
        }
    }

    /**
     * The highlight covers characters 0 to matchLength only when the text is at least that long:
     * for "ls -la" with matchLength 2, "ls" is highlighted. Snippet matches then replace that text
     * with a "Snippet: " prefix and no highlight.
     */
    private void bindRow(final int index) {
        SearchMatch searchMatch = getItem(index);

        Spannable splitText = new SpannableString(searchMatch.toString());
        if (splitText.length() >= matchLength) {
            ForegroundColorSpan highlightColorSpan = new ForegroundColorSpan(highlightColor);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            splitText.setSpan(highlightColorSpan, 0, matchLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            splitText.setSpan(boldSpan, 0, matchLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        rows[index].setVisibility(View.VISIBLE);
        rowTexts[index].setText(splitText);
        rowTexts[index].setTextColor(textColor);

        if (searchMatch.isSnippet()) {
            rowTexts[index].setText(String.format("Snippet: %s", searchMatch.toString()));
        }

        rows[index].setOnClickListener((v) -> handleRowClick(index, v));
    }

    public SearchMatch getItem(int index) {
        return items.get(index);
    }

    /**
     * Does nothing when no row has focus; otherwise fires the same click handler that a touch
     * would.
     */
    public void clickFocusedRow() {
        View view = tableLayout.getFocusedChild();

        if (view != null) {
            view.performClick();
        }
    }

    public void attach(TableLayout root) {
        if (terminalStyle.equals("Material Light")) {
            highlightColor = ContextCompat.getColor(root.getContext(), R.color.additional_keyboard_btn_text_color_light);
            textColor = ContextCompat.getColor(root.getContext(), R.color.label_like_hint_text_color);
        } else {
            highlightColor = ContextCompat.getColor(root.getContext(), R.color.additional_keyboard_btn_text_color_dark);
            textColor = ContextCompat.getColor(root.getContext(), R.color.label_like_hint_text_color);
        }

        tableLayout = root;

        // The layout has exactly three rows, so there are slots for at most three items.
        rows = new TableRow[3];
        rowTexts = new TextView[3];

        rows[0] = (TableRow) tableLayout.findViewById(R.id.row1);
        rows[1] = (TableRow) tableLayout.findViewById(R.id.row2);
        rows[2] = (TableRow) tableLayout.findViewById(R.id.row3);

        rowTexts[0] = (TextView) tableLayout.findViewById(R.id.row1_text1);
        rowTexts[1] = (TextView) tableLayout.findViewById(R.id.row2_text1);
        rowTexts[2] = (TextView) tableLayout.findViewById(R.id.row3_text1);

        tableLayout.requestFocus();
    }

    public void setRowClickListener(OnRowClickListener onRowClickListener) {
        rowClickListener = onRowClickListener;
    }

    public void setTerminalStyle(String terminalStyle) {
        this.terminalStyle = terminalStyle;
    }

    /**
     * With no focused row, focus goes to the table's first child. When focusSearch returns null,
     * focus stays where it is.
     */
    public void moveFocusUp() {
        View view = tableLayout.getFocusedChild();
        if (view == null) {
            tableLayout.getChildAt(0).requestFocus();
        } else {
            View next = view.focusSearch(View.FOCUS_UP);
            if (next != null) {
                next.requestFocus();
            }
        }
    }

    public void setMatchLength(int matchLength) {
        this.matchLength = matchLength;
    }

    public boolean hasFocusedRow() {
        return tableLayout.getFocusedChild() != null;
    }

    public void requestTableFocus() {
        tableLayout.requestFocus();
    }

    /**
     * Same steps as moveFocusUp, searching downward.
     */
    public void moveFocusDown() {
        View view = tableLayout.getFocusedChild();
        if (view == null) {
            tableLayout.getChildAt(0).requestFocus();
        } else {
            View next = view.focusSearch(View.FOCUS_DOWN);
            if (next != null) {
                next.requestFocus();
            }
        }
    }

    /**
     * items must hold no more than three entries, because bindRow indexes the three row arrays by
     * item position. Focus is requested again only if a row already had it.
     */
    public void refresh() {
        for (TableRow row : rows) {
            row.setVisibility(View.GONE);
        }

        for (int i = 0; i < items.size(); i++) {
            bindRow(i);
        }

        View view = tableLayout.getFocusedChild();
        if (view != null) {
            tableLayout.requestFocus();
        }
    }
}
