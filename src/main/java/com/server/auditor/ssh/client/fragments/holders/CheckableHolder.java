/*
 * Base holder for list or grid cards that toggle between an icon and a checker view through a card
 * flip. The constructor looks up the shared header, footer, icon, checker and progress views, and
 * wires click, long-click and flip-area clicks only when the layout has the flip area. Each click
 * hands the adapter position and a fresh OnCheckListener to the ItemActionListener. The listener
 * owner then decides whether to flip, and calls back with the selected state and a duration.
 * Subclasses supply only bindContent, while bind keeps the icon and checker visibility in step
 * with the checked state.
 */
package com.server.auditor.ssh.client.fragments.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.utils.animation.CardFlipAnimation;

public abstract class CheckableHolder<T> extends BaseViewHolder<T> {

    private TextView header;
    private TextView footer;
    private boolean checked;
    private ImageView icon;
    private View checkerView;
    private View progressView;
    private CardFlipAnimation flipAnimation;

    public CheckableHolder(final View v, final ItemActionListener itemActionListener) {
        super(v);
        TextView header = v.findViewById(R.id.header_text);
        setHeader(header);
        TextView footer = v.findViewById(R.id.footer_text);
        setFooter(footer);
        ImageView icon = v.findViewById(R.id.icon_image);
        setIcon(icon);
        View checkerView = v.findViewById(R.id.checkerImage);
        setCheckerView(checkerView);
        progressView = v.findViewById(R.id.gridProgressView);

        // Layouts without the flip area get no listeners at all, so this holder then ignores
        // touches; when the area exists, clickable_layout is expected to exist too.
        if (v.findViewById(R.id.checkLayoutFlipAnimation) != null) {

            v.findViewById(R.id.checkLayoutFlipAnimation).setOnClickListener(view -> handleFlipClick(itemActionListener, view));

            final View clickLayout = v.findViewById(R.id.clickable_layout);
            clickLayout.setOnClickListener(view -> handleItemClick(itemActionListener, view));


            clickLayout.setOnLongClickListener(view -> handleItemLongClick(itemActionListener, view));

        }
    }

    /**
     * Returning false when there is no listener or no position leaves the long press unconsumed,
     * so the view's default handling still runs.
     */
    private boolean handleItemLongClick(ItemActionListener itemActionListener, View view) {
        int position = getAdapterPosition();
        return itemActionListener != null && position != RecyclerView.NO_POSITION && itemActionListener.onItemLongClick(position, createCheckListener(getIcon(), getCheckerView()));
    }

    private void handleItemClick(ItemActionListener itemActionListener, View v) {
        int position = getAdapterPosition();
        // Unlike the other two handlers this tests position >= 0, which also rules out NO_POSITION
        // (-1); the position is then read again for the call.
        if (itemActionListener != null && position >= 0) {
            itemActionListener.onItemClick(getAdapterPosition(), createCheckListener(getIcon(), getCheckerView()));
        }
    }

    private void handleFlipClick(ItemActionListener itemActionListener, View view) {
        final int position = getAdapterPosition();
        if (itemActionListener != null && position != RecyclerView.NO_POSITION) {
            itemActionListener.onItemSelected(position, createCheckListener(getIcon(), getCheckerView()));
        }
    }

    public TextView getHeader() {
        return header;
    }


    /**
     * The icon is the front face and the checker view the back face, so a selected flip turns the
     * icon over to reveal the checker.
     */
    OnCheckListener createCheckListener(final View frontContent, final View flippedContent) {
        return (selected, timeout) -> startFlipAnimation(frontContent, flippedContent, selected, timeout);
    }

    /**
     * A new animation is built for every flip, replacing the stored one that setChecked can later
     * stop.
     */
    private void startFlipAnimation(final View frontContent, final View flippedContent, final boolean selected, long timeout) {
        flipAnimation = new CardFlipAnimation(frontContent, flippedContent);
        flipAnimation.setDuration(timeout);
        // Deselecting plays the same flip backwards, turning the checker back to the icon.
        if (!selected) flipAnimation.reverse();
        setChecked(selected);
        ((ViewGroup) frontContent.getParent()).startAnimation(flipAnimation);

    }


    public void setCheckerView(View checkerView) {
        this.checkerView = checkerView;
    }

    public void setIcon(ImageView imageView) {
        this.icon = imageView;
    }

    public void setHeader(TextView header) {
        this.header = header;
    }

    @Override
    public final void bind(T item, boolean enabled) {
        bindContent(item, enabled);
        // The enabled flag doubles as the checked state: enabled shows the checker and hides the
        // icon, disabled does the reverse.
        setChecked(enabled);
        if (!enabled) {
            getIcon().setVisibility(View.VISIBLE);
            getCheckerView().setVisibility(View.GONE);
        } else {
            getIcon().setVisibility(View.GONE);
            getCheckerView().setVisibility(View.VISIBLE);
        }
    }

    protected abstract void bindContent(T item, boolean enabled);

    public void setChecked(boolean checked) {
        // Unchecking stops any flip still in progress so a recycled holder does not finish an old
        // animation.
        if (!checked && flipAnimation != null) {
            flipAnimation.stopFlip();
        }
        this.checked = checked;
    }

    public TextView getFooter() {
        return footer;
    }

    public void setFooter(TextView footer) {
        this.footer = footer;
    }

    public ImageView getIcon() {
        return icon;
    }

    public View getCheckerView() {
        return checkerView;
    }

    public View getProgressView() {
        return progressView;
    }
}
