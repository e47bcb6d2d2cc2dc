/*
 * Drives a reorderable RecyclerView list of port knocking steps built from three row kinds:
 * headers, editable rules and an add-line row, chosen per row by PortKnockingRow.getViewType. Each
 * editable row lets the user pick TCP, UDP or pause in a spinner and enter a value through a
 * validating dialog. Every edit, removal or add request is forwarded by adapter position to a
 * PortKnockingListener; the rule objects themselves are not changed here. Dragging starts when the
 * row's anchor is touched and is reported to the ItemDragStartListener, and the resulting moves
 * come back through onItemMove, which reorders the shared row list. Stable ids are handed out
 * lazily so rows keep their identity while moving.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.knocking.HostPortKnockingRule;
import com.server.auditor.ssh.client.knocking.PortKnockingRule;
import com.server.auditor.ssh.client.knocking.TransportType;

import java.util.Collections;
import java.util.List;

public class PortKnockingAdapter extends RecyclerView.Adapter implements ItemMoveCallback {

    /**
     * Spinner labels indexed like TransportType ordinals: a picked position i is read back as
     * TransportType.values()[i], and a rule's type is shown with setSelection(ordinal), so this
     * order has to follow the enum's declaration order. Index 2 is the pause entry that the
     * editable row checks for.
     */
    private static final String[] KNOCK_LABELS;

    static {
        KNOCK_LABELS = new String[3];
        KNOCK_LABELS[0] = TransportType.TCP.name() + " Packet";
        KNOCK_LABELS[1] = TransportType.UDP.name() + " Packet";
        KNOCK_LABELS[2] = TransportType.Pause.name();
    }

    /**
     * One list entry of which exactly one kind applies, picked by getViewType; stableId stays -1
     * until getItemId first asks for it.
     */
    static class PortKnockingRow {
        HostPortKnockingRule rule;
        String header;

        int stableId = -1;

        public PortKnockingRow() {
        }

        public PortKnockingRow(HostPortKnockingRule rule) {
            this.rule = rule;
        }

        public PortKnockingRow(String header) {
            this.header = header;
        }

        // -1: header, 0: editable rule, 2: "add line" row
        int getViewType() {
            // A non-empty header wins even when a rule is also set, and a row with neither, such
            // as one made by the no-argument constructor, becomes the add-line row.
            if (!TextUtils.isEmpty(header)) {
                return -1;
            }
            if (rule != null) {
                return 0;
            }
            return 2;
        }

        public void setStableId(int stableId) {
            this.stableId = stableId;
        }

        public int getStableId() {
            return stableId;
        }
    }

    /**
     * Base holder used as is for header and add-line rows; only EditablePortViewHolder fills the
     * spinner, input and remove fields, so they stay null here.
     */
    static class PortKnockingViewHolder extends RecyclerView.ViewHolder {
        AppCompatSpinner typeSpinner;
        MaterialEditText portInput;
        View removeButton;
        PortKnockingAdapter.PortKnockingListener listener;
        ArrayAdapter<String> typeAdapter;

        PortKnockingViewHolder(View view, PortKnockingAdapter.PortKnockingListener listener) {
            super(view);
            // Layouts without an add_line_button view get no click handler; the handler forwards
            // the click to the listener's onAddLine.
            View addLineButton = view.findViewById(R.id.add_line_button);
            if (addLineButton != null) {
                addLineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddLineClicked(listener, v);
                    }
                });
            }
            this.listener = listener;
        }

        private static void onAddLineClicked(PortKnockingAdapter.PortKnockingListener listener, View v) {
            listener.onAddLine();
        }
    }

    /**
     * Holder for an editable rule row that wires the type spinner, the value field, the remove
     * button and the drag anchor, and reports each change by adapter position.
     */
    static class EditablePortViewHolder extends PortKnockingViewHolder {
        View dragAnchor;

        EditablePortViewHolder(View view, PortKnockingAdapter.PortKnockingListener listener) {
            super(view, listener);

            typeSpinner = (AppCompatSpinner) view.findViewById(R.id.typeSpinner);
            portInput = (MaterialEditText) view.findViewById(R.id.portValue);
            removeButton = view.findViewById(R.id.removeRule);
            typeAdapter = new ArrayAdapter<>(view.getContext(),
                    R.layout.port_knocking_type_spinner_item, KNOCK_LABELS);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dragAnchor = view.findViewById(R.id.drag_anchor_view);

            typeSpinner.setAdapter(typeAdapter);

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position is NO_POSITION while the holder is detached from a data
                    // position; the listener is skipped then, but the label update below still
                    // runs.
                    int adapterPosition = getAdapterPosition();
                    if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onTypeChanged(adapterPosition, TransportType.values()[i]);
                    }
                    // Pause rows reuse the same field for a duration, so the floating label and
                    // hint switch between port wording and time wording.
                    if (typeSpinner.getSelectedItemPosition() != 2) {
                        portInput.setFloatingLabelText(portInput.getContext()
                                .getString(R.string.port_knocking_port_title));
                        portInput.setHint(portInput.getContext()
                                .getString(R.string.port_knocking_port_title));
                    } else {
                        portInput.setFloatingLabelText(portInput.getContext()
                                .getString(R.string.port_knocking_time_title));
                        portInput.setHint(portInput.getContext()
                                .getString(R.string.port_knocking_duration_text));
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            removeButton.setOnClickListener(this::onRemoveClicked);
            // Tapping the value field opens the edit dialog; the row view is passed so the dialog
            // is built with its context.
            portInput.setOnClickListener(view1 -> showEditDialog(view, view1));
        }

        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private void onRemoveClicked(View view) {
            int adapterPosition = getAdapterPosition();
            if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                listener.onRemoveLine(getAdapterPosition());
            }
        }

        private void showEditDialog(final View itemView, View view) {
            // Captured once when the dialog opens; applyPort later reports the edited value for
            // this index.
            int adapterPosition = getAdapterPosition();
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());

            LinearLayout editFieldLayout = (LinearLayout) LayoutInflater.from(itemView.getContext())
                    .inflate(R.layout.port_knocking_edit_field, null);
            final MaterialEditText text = (MaterialEditText) editFieldLayout.findViewById(R.id.text1);
            text.setText(portInput.getText());

            // The positive button gets no listener here and its click handler is replaced after
            // show() below, because a stock AlertDialog button handler closes the dialog, while
            // this one must stay open while the input is invalid.
            final AlertDialog alertDialog = builder.setTitle(portInput.getContext().getString(R.string.set_value))
                    .setView(editFieldLayout)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> dismissDialog(dialog, which))
                    .show();
            // applyPort sets an error on bad input, and the dialog is dismissed only when no error
            // was set.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                applyPort(text, adapterPosition, alertDialog, DialogInterface.BUTTON_POSITIVE);
                if (text.getError() == null) {
                    alertDialog.dismiss();
                }
            });

            // Focuses the dialog field and forces the soft keyboard open so the value can be typed
            // at once.
            text.requestFocus();
            InputMethodManager imm = (InputMethodManager) itemView.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }

        private void applyPort(MaterialEditText text, int adapterPosition, DialogInterface dialog, int which) {
            // Clears the previous error first so the caller's getError check reflects only this
            // attempt.
            text.setError(null);
            String input = text.getText().toString();
            // Three outcomes: empty input gets a required-field error; up to five digits with
            // value at most 65535 is accepted for ports and pause values alike; anything else gets
            // the format error. For example "8080" and "0" pass, "70000" fails the range check,
            // and "123456" fails on length before Integer.valueOf runs.
            if (TextUtils.isEmpty(input)) {
                text.setError(text.getContext().getString(R.string.required_field));
            }
            else if (input.length() <= 5 && TextUtils.isDigitsOnly(input)
                    && Integer.valueOf(input) <= 65535) {
                // Updates the visible field and reports the parsed number to the listener.
                portInput.setText(text.getText());
                listener.onPortChanged(adapterPosition, Integer.valueOf(text.getText().toString()));
            }
            else {
                text.setError(text.getContext().getString(R.string.port_knocking_item_error_text));
            }
        }
    }

    /**
     * The caller's list, kept by reference, so moves made in onItemMove reorder it for the caller
     * too.
     */
    private List<PortKnockingRow> rows;
    private PortKnockingListener listener;
    private ItemDragStartListener dragListener;
    /**
     * Last stable id handed out; the first row asked for gets 1.
     */
    private int stableIdCounter = 0;
    /**
     * When true, bindRow marks empty rule values as required.
     */
    private boolean showValidation = false;


    public PortKnockingAdapter(@NonNull List<PortKnockingRow> rules, PortKnockingAdapter.PortKnockingListener listener,
                               ItemDragStartListener dragListener) {
        this.rows = rules;
        this.listener = listener;
        this.dragListener = dragListener;
        // Relies on getItemId returning an id that stays with each row object.
        setHasStableIds(true);
    }

    /**
     * A drag begins as soon as a finger goes down on the anchor, with no long press; returning
     * false leaves the event to other touch handling.
     */
    private void attachDragHandle(EditablePortViewHolder holder) {
        holder.dragAnchor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (dragListener != null) dragListener.onDragStart(holder);
                }
                return false;
            }
        });
    }

    /**
     * viewType follows PortKnockingRow.getViewType: 0 is an editable rule with a drag handle, -1 a
     * header, and any other value the add-line row.
     */
    public PortKnockingViewHolder createRowHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.port_knocking_editable_item_layout, parent,
                    false);
            EditablePortViewHolder holder = new EditablePortViewHolder(view, listener);
            attachDragHandle(holder);
            return holder;
        }
        else if (viewType == -1) {
            return new PortKnockingViewHolder(inflater.inflate(R.layout.port_knocking_header_layout, parent,
                    false), listener);
        }
        else {
           View v = inflater.inflate(R.layout.add_port_knocking_item_layout, parent, false);
           return new PortKnockingViewHolder(v, listener);
        }
    }

    /**
     * Only editable rule rows carry data to bind; header and add-line rows show their fixed
     * layouts.
     */
    public void bindRow(PortKnockingViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == 0) {
            PortKnockingRule rule = rows.get(position).rule;
            // Clears an error left from the previous row this recycled holder showed.
            holder.portInput.setError(null);

            // A value of 0 is shown as an empty field, and with validation on it is marked
            // required unless the row is the last one in the list.
            if (rule.getValue() != 0) {
                holder.portInput.setText(String.valueOf(rule.getValue()));
            }
            else {
                holder.portInput.setText("");
                if (showValidation && position < rows.size() - 1) {
                    holder.portInput.setError(holder.itemView.getContext().getString(R.string.required_field));
                }
            }

            // The same label switch the spinner listener makes, applied here so a recycled holder
            // matches this rule's type.
            holder.typeSpinner.setSelection(rule.getType().ordinal());
            if (rule.getType() != TransportType.Pause) {
                holder.portInput.setFloatingLabelText(holder.portInput.getContext()
                        .getString(R.string.port_knocking_port_title));
                holder.portInput.setHint(holder.portInput.getContext()
                        .getString(R.string.port_knocking_port_title));
            }
            else {
                holder.portInput.setFloatingLabelText(holder.portInput.getContext()
                        .getString(R.string.port_knocking_time_title));
                holder.portInput.setHint(holder.portInput.getContext()
                        .getString(R.string.port_knocking_duration_text));
            }
        }
    }

    /**
     * Takes effect on the next bind; it does not refresh any rows itself.
     */
    public void setShowValidation(boolean showValidation) {
        this.showValidation = showValidation;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Index 0 and the last index are fixed, so a target there is refused with false. The row
        // is carried by adjacent swaps: with six rows, moving 1 to 4 swaps (1,2), (2,3), (3,4), so
        // the row lands at 4 and the former rows 2 to 4 each move up one.
        if (toPosition > 0 && toPosition < rows.size() - 1) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(rows, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(rows, i, i - 1);
                }
            }
            // A single move notification matches the net result of the swaps.
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are assigned on first request and then stay with the row object, so they follow it
        // through swaps; each new row gets the next counter value.
        if (rows.get(position).getStableId() < 0) {
            stableIdCounter++;
            rows.get(position).setStableId(stableIdCounter);
        }
        return rows.get(position).getStableId();
    }

    @Override
    public int getItemViewType(int position) {
        PortKnockingRow row = rows.get(position);
        return row.getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((PortKnockingViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    /**
     * Receives every user change by adapter position; the adapter itself never edits rules or adds
     * and removes rows.
     */
    public interface PortKnockingListener {
        void onAddLine();

        void onRemoveLine(int position);

        void onPortChanged(int position, int port);

        void onTypeChanged(int position, TransportType type);
    }
}
