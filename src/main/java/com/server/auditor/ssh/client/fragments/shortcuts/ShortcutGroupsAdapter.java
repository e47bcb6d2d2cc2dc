/*
 * RecyclerView adapter for the shortcut groups screen, where each row shows a group of four keys
 * that can be dragged to reorder or deleted. It keeps its own copy of the KeyGroup list. A drag
 * anchor touch asks the DragStartListener to start a drag, and the resulting moves arrive through
 * onItemMove. That method gives the moved group a new sort order lying between its new neighbours
 * and then shifts it in the list. The delete button reports the current position to the
 * DeleteListener, which owns the actual removal.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ShortcutGroupsAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {
    private List<KeyGroup> items = new ArrayList<>();
    private DragStartListener dragListener;
    private DeleteListener deleteListener;


    ShortcutGroupsAdapter(DragStartListener dragListener, DeleteListener deleteListener) {
        this.dragListener = dragListener;
        this.deleteListener = deleteListener;
        // Stable ids come from each KeyGroup's id in getItemId, which lets RecyclerView animate
        // moves and deletions by identity.
        setHasStableIds(true);
    }

    public ShortcutGroupHolder createGroupHolder(ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.shortcuts_group, parent, false);
        final ShortcutGroupHolder holder = new ShortcutGroupHolder(inflate);
        attachListeners(holder);
        return holder;
    }

    private void attachListeners(final ShortcutGroupHolder holder) {
        holder.dragAnchor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-down event starts a drag, so pressing the anchor begins dragging
                // at once without a long press.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (dragListener != null) {
                        dragListener.onStartDrag(holder);
                    }
                }
                // Returning false leaves the touch unconsumed so the anchor's normal touch
                // handling still proceeds.
                return false;
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    final int adapterPosition = holder.getAdapterPosition();
                    // A holder that is being removed or not yet laid out reports NO_POSITION, and
                    // clicks on it are dropped.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        deleteListener.onDelete(adapterPosition);
                    }
                }
            }
        });
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public List<KeyGroup> getItems() {
        return items;
    }

    public void bindGroupHolder(ShortcutGroupHolder holder, int position) {
        final KeyGroup keyGroup = items.get(position);

        // The loop runs over the holder's four key views, so every KeyGroup is expected to hold at
        // least four keys.
        for (int keyIndex = 0; keyIndex < holder.keys.length; keyIndex++) {
            String key = keyGroup.getKeys()[keyIndex];
            // Each key is reset to its initial state and restyled because recycled holders may
            // still show a previous group's keys.
            holder.keys[keyIndex].setState(KeyTextView.KeyTextViewState.Initial);
            KeyTextViewUtils.applyStyle("Non Terminal Light", holder.keys[keyIndex]);
            KeyTextViewUtils.bindKey("Non Terminal Light", holder.keys[keyIndex], key, 0);
            // Clearing the background removes the key styling's background so keys appear flat in
            // this list.
            holder.keys[keyIndex].setBackgroundResource(0);

        }

    }

    public void setItems(List<KeyGroup> items) {
        // Copies into the owned list rather than keeping the caller's list, so later moves do not
        // reorder the caller's data.
        this.items.clear();
        this.items.addAll(items);
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        if (toPosition == 0) {
            // Place before the first item
            items.get(fromPosition).setSortOrder(items.get(0).getSortOrder() - 100);

        } else if (toPosition == items.size() - 1) {
            // Place after the last item
            items.get(fromPosition).setSortOrder(items.get(toPosition).getSortOrder() + 100);

        } else if (fromPosition < toPosition) {
            // Place halfway between the target item and the one after it

            double swapPointItem = items.get(toPosition).getSortOrder();
            // Example with sort orders 0, 100, 200, 300 and a move from 1 to 2: the target is 200,
            // the next is 300, the half gap is 50, so the moved group gets 250.
            double displacement = (items.get(toPosition + 1).getSortOrder() - swapPointItem) / 2;

            items.get(fromPosition).setSortOrder(swapPointItem + displacement);

        } else if (toPosition < fromPosition) {
            // Moving up, the gap is between the item above the target and the target; with orders
            // 0, 100, 200, 300 and a move from 3 to 1, it is 0 + (100 - 0) / 2 = 50.
            double swapPointItem = items.get(toPosition - 1).getSortOrder();
            double displacement = (items.get(toPosition).getSortOrder() - swapPointItem) / 2;

            items.get(fromPosition).setSortOrder(swapPointItem + displacement);

        }


        // Swapping one step at a time slides the moved group to its new index while every other
        // group keeps its relative order.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        // Only the moved row is reported, which matches a single drag step from the item touch
        // helper.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGroupHolder((ShortcutGroupHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupHolder(parent, viewType);
    }


    /**
     * Holds the drag anchor, the delete button and the four key views, looked up once per inflated
     * row.
     */
    static class ShortcutGroupHolder extends RecyclerView.ViewHolder {
        KeyTextView[] keys;
        View dragAnchor;
        View deleteButton;

        ShortcutGroupHolder(View itemView) {
            super(itemView);
            dragAnchor = itemView.findViewById(R.id.drag_anchor_view);
            deleteButton = itemView.findViewById(R.id.delete_group);
            keys = new KeyTextView[]{
                    (KeyTextView) itemView.findViewById(R.id.key1),
                    (KeyTextView) itemView.findViewById(R.id.key2),
                    (KeyTextView) itemView.findViewById(R.id.key3),
                    (KeyTextView) itemView.findViewById(R.id.key4)
            };

        }


    }
}
