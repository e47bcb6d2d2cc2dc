/*
 * Builds a flat list of shortcut key strings, split into groups by divider sentinels, and shows it
 * in a RecyclerView. reloadItems fills the list. getItemViewType marks each entry as a key or a
 * divider by comparing it with the sentinel. onCreateViewHolder builds a KeyTextView or an
 * inflated divider for that type, and onBindViewHolder styles each key and wires its clicks to the
 * three constructor callbacks. Keys listed in DISABLED_FOR_FREE are dimmed and sent to
 * onProItemClick when the account lacks pro features. The list starts empty, so reloadItems must
 * run before anything shows.
 */
package com.server.auditor.ssh.client.fragments.shortcuts

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppSettings
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.AdditionalKeyboardConstants
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewUtils

/**
 * Adapter class for list of shortcuts.
 *
 * @param onItemClick Listener for Click for each item.
 * @param onItemLongClick Listener for LongClick for each item.
 * @param onProItemClick Listener for Click for each Pro item.
 */
class ShortcutsAdapter(
        private val onItemClick: (key: String) -> Unit,
        private val onItemLongClick: (view: View, key: String) -> Unit,
        private val onProItemClick: (key: String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * List of shortcuts. Also may contains divider between each row.
     */
    private val items = ArrayList<String>()

    private fun addItem(item: String) {
        items.add(item)
    }

    /**
     * Appends the sentinel string, so any entry equal to it is drawn as a divider and not as a
     * key.
     */
    private fun addDivider() {
        addItem(DIVIDER_SHORTCUT)
    }

    private fun performItemClick(item: String) = onItemClick(item)

    /**
     * Returns true so the long click counts as handled and the view does not also deliver a plain
     * click afterward.
     */
    private fun performItemLongClick(view: View, item: String): Boolean {
        onItemLongClick(view, item)
        return true
    }

    /**
     * Fills the list with the shortcut groups from [AdditionalKeyboardConstants],
     * separated by dividers. One more group is added when [AppSettings.isPro] is set.
     */
    fun reloadItems() {
        // Clearing first makes the method safe to call again. It changes the list without
        // notifying the adapter, so the caller must refresh the view afterward.
        items.clear()

        items.addAll(AdditionalKeyboardConstants.FIRST_KEY_GROUP)
        addDivider()
        items.addAll(AdditionalKeyboardConstants.SECOND_KEY_GROUP)
        addDivider()
        items.addAll(AdditionalKeyboardConstants.THIRD_KEY_GROUP)
        addDivider()
        items.addAll(AdditionalKeyboardConstants.FOURTH_KEY_GROUP)
        addDivider()
        items.addAll(AdditionalKeyboardConstants.FIFTH_KEY_GROUP)
        addDivider()
        items.addAll(AdditionalKeyboardConstants.SIXTH_KEY_GROUP)
        addDivider()
        items.addAll(AdditionalKeyboardConstants.SEVENTH_KEY_GROUP)
        addDivider()
        items.addAll(AdditionalKeyboardConstants.EIGHTH_KEY_GROUP)

        // The extra group is gated by isProAccount here, while onBindViewHolder dims keys using
        // hasProFeatures instead.
        if (AppSettings.getInstance().isProAccount) {
            addDivider()
            items.addAll(AdditionalKeyboardConstants.PRO_KEY_GROUP)
        }

        // Drop consecutive duplicate entries.
        var i = 1
        // On a removal, i stays in place so a whole run of equal entries collapses to one; for
        // example, [a, a, a, b] becomes [a, b]. This also merges two adjacent dividers, as an
        // empty group would leave, into a single divider.
        while (i < items.size) {
            if (items[i] == items[i - 1]) {
                items.removeAt(i)
            } else {
                i++
            }
        }
    }

    override fun getItemCount() = items.size

    /**
     * A key whose text equals the sentinel string would also be treated as a divider.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        DIVIDER_SHORTCUT -> TYPE_DIVIDER_ITEM
        else -> TYPE_SHORTCUT_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_DIVIDER_ITEM -> { /* Dividers contain no dynamic data. */ }

            TYPE_SHORTCUT_ITEM -> {
                val keyTextView = holder.itemView as KeyTextView

                val key = items[position]
                KeyTextViewUtils.applyStyle("Non Terminal Light", keyTextView)
                KeyTextViewUtils.bindKey("Non Terminal Light", keyTextView, key, position)

                val appSettings = AppSettings.getInstance()

                if (!appSettings.hasProFeatures() && key in AdditionalKeyboardConstants.DISABLED_FOR_FREE) {
                    // Both branches set alpha and a click listener because holders are recycled.
                    // Without this, a dimmed view reused for a free key would stay faded and keep
                    // the pro callback.
                    holder.itemView.alpha = 0.25f

                    keyTextView.setOnClickListener {
                        onProItemClick(key)
                    }
                } else {
                    holder.itemView.alpha = 1f

                    keyTextView.setOnClickListener {
                        performItemClick(key)
                    }
                }

                // The long-click listener is set on every key, including the dimmed ones.
                keyTextView.setOnLongClickListener { v -> performItemLongClick(v, key) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val view = when (viewType) {
            TYPE_SHORTCUT_ITEM -> {
                KeyTextView(parent.context).apply {
                    // getDimension returns a float, which toInt truncates to whole pixels. The
                    // divider below uses getDimensionPixelOffset, which also truncates.
                    layoutParams = AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            context.resources.getDimension(R.dimen.key_text_view_height).toInt()
                    )
                    gravity = Gravity.CENTER
                    setPadding(0, 0, 0, 0)
                    maxLines = 1
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f)
                    setState(KeyTextView.KeyTextViewState.Initial)
                }
            }
            else -> {
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.divider, parent, false)
                        .apply {
                            // Inflating with attachToRoot false gives a detached view. Its layout
                            // params are then replaced with full width and the divider height.
                            layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    context.resources.getDimensionPixelOffset(R.dimen.divider_view_height)
                            )
                        }
            }
        }

        return ShortcutViewHolder(view)
    }

    companion object {
        /**
         * Any view type other than TYPE_SHORTCUT_ITEM gets a divider view in onCreateViewHolder.
         */
        private const val TYPE_SHORTCUT_ITEM: Int = 1
        private const val TYPE_DIVIDER_ITEM: Int = -1
        private const val DIVIDER_SHORTCUT = "divider_shortcut"
    }
}
