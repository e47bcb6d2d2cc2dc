/*
 * Binds a list of FileModel entries to rows and tracks the selection as a set of file names rather
 * than positions. Positions are derived from the names on demand by scanning the listing, so the
 * count and the position list include only names present in it, and updateData trims names no
 * longer listed. Rows fade in on bind when animation is on with a positive duration. release drops
 * the listener for rows created later and clears the selection.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.holders.CheckableHolder;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.valmenex.terminal.transport.stub.files.FileModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of one directory listing: icon, name, permissions, date and size. Selection is kept by
 * file name, so it survives a reload of the same directory.
 */
public class SftpFilesAdapter extends RecyclerView.Adapter<SftpFilesAdapter.FileHolder> {

    private final Context context;
    /**
     * The caller's list, kept by reference; the adapter reads whatever it holds at bind time.
     */
    private final List<FileModel> entries;
    private ItemActionListener listener;
    /**
     * Entries with equal names share one selection state.
     */
    private final Set<String> selectedNames = new HashSet<>();
    private int animationDuration;
    private boolean animationEnabled;

    public SftpFilesAdapter(Context context, List<FileModel> entries, ItemActionListener listener) {
        this.context = context;
        this.entries = entries;
        this.listener = listener;
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);
        return new FileHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        // Selection comes from the name, so after a reload the same file stays checked at its new
        // position.
        holder.bind(entries.get(position), isSelected(position));
        // Needs both the flag and a duration above zero; otherwise alpha is reset to 1, so a
        // recycled row left part-faded by an earlier bind shows fully.
        if (animationEnabled && animationDuration > 0) {
            holder.itemView.setAlpha(0f);
            holder.itemView.animate().alpha(1f).setDuration(animationDuration).start();
        } else {
            holder.itemView.setAlpha(1f);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public FileModel getItem(int position) {
        return entries.get(position);
    }

    public void toggleSelection(int position) {
        String name = entries.get(position).getName();
        // remove returns false when the name was absent, so one call toggles: an absent name is
        // added and a present one removed.
        if (!selectedNames.remove(name)) {
            selectedNames.add(name);
        }
    }

    public boolean isSelected(int position) {
        return selectedNames.contains(entries.get(position).getName());
    }

    public int getSelectedCount() {
        // Counts only selected names found in the current listing, which can be fewer than the set
        // holds until updateData runs.
        return getSelectedPositions().size();
    }

    /**
     * Positions of the selected files in the current listing, ascending.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (selectedNames.contains(entries.get(i).getName())) {
                positions.add(i);
            }
        }
        return positions;
    }

    public void clearSelection() {
        selectedNames.clear();
    }

    /**
     * Called after the listing changed: files that are gone leave the selection.
     */
    public void updateData() {
        Set<String> present = new HashSet<>();
        for (FileModel entry : entries) {
            present.add(entry.getName());
        }
        // Example: with {a, b} selected and a new listing holding a and c, the selection becomes
        // {a}.
        selectedNames.retainAll(present);
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * When on, bound rows fade in over the animation duration.
     */
    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    /**
     * Drops the listener and the selection once the screen is gone.
     */
    public void release() {
        // Holders already created keep the listener they were given; only holders made later get
        // none.
        listener = null;
        selectedNames.clear();
    }

    class FileHolder extends CheckableHolder<FileModel> {
        private final TextView dateView;
        private final TextView sizeView;

        FileHolder(View view, ItemActionListener listener) {
            super(view, listener);
            dateView = (TextView) view.findViewById(R.id.text_date);
            sizeView = (TextView) view.findViewById(R.id.text_time);
        }

        @Override
        protected void bindContent(FileModel file, boolean enabled) {
            getHeader().setText(file.getName());
            getFooter().setText(file.getColumn(0));
            dateView.setText(file.getColumn(3));
            // Directories, symlinks and the ".." entry get the folder icon and no size.
            if (file.isDirectory() || file.isSymlink() || "..".equals(file.getName())) {
                sizeView.setText("");
                getIcon().setImageResource(R.drawable.ic_folder);
            } else {
                // The size is formatted in short form, such as 1.5 kB, using the context's
                // resources.
                sizeView.setText(Formatter.formatShortFileSize(context, file.getSize()));
                getIcon().setImageResource(R.drawable.ic_file);
            }
        }
    }
}
