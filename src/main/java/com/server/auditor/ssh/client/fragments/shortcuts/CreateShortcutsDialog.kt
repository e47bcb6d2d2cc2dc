/*
 * A dialog fragment where the user builds a group of exactly four commands by tapping keys in a
 * grid, then saves the group as a new row through ShortcutsTrainDBAdapter. The first adapter
 * callback adds a tapped command to selectedCommands and draws it into the next of the four
 * editKeys slots. The second callback shows the command in a toast placed above the tapped view,
 * and the third opens OnboardingActivity. Backspace clears the last filled slot, and the save
 * button stays dimmed until four non-empty commands are present. A successful save sets the shared
 * view model's shortcutsCreate flag and closes the dialog.
 */
package com.server.auditor.ssh.client.fragments.shortcuts

import android.app.Dialog
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponent
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel
import com.server.auditor.ssh.client.fragments.HostGridController
import com.server.auditor.ssh.client.onboarding.OnboardingActivity
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewUtils

class CreateShortcutsDialog : android.support.v4.app.DialogFragment() {

    /**
     * Fetched from AppComponent when the fragment object is constructed, not in a lifecycle
     * callback.
     */
    private val shortcutsTrainDBAdapter: ShortcutsTrainDBAdapter = AppComponent.getInstance().getShortcutsTrainDBAdapter()

    /**
     * Slot i shows the (i+1)th entry of selectedCommands, so selectedCommands.size - 1 is always
     * the index of the last filled slot.
     */
    private lateinit var editKeys: Array<KeyTextView>
    private lateinit var gridLayoutManagerComponent: HostGridController
    private lateinit var createShortcutsViewModel: CreateShortcutsViewModel

    private lateinit var keysRecyclerAdapter: ShortcutsAdapter

    /**
     * Kept so that each new tap can cancel the hint toast that is still showing.
     */
    private var toast: Toast? = null

    // Places the toast horizontally centered just above the given view.
    private fun positionToast(toast: Toast, view: View, window: Window) {
        val viewRect = Rect()

        window.decorView.getWindowVisibleDisplayFrame(viewRect)

        val xy = IntArray(2)
        view.getLocationInWindow(xy)
        val x = xy[0] - viewRect.left
        val y = xy[1] - viewRect.top

        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)

        // UNSPECIFIED lets the toast view measure to its natural size before it is shown, which is
        // needed to centre it.
        val screenWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED)
        val screenHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED)

        toast.view!!.measure(screenWidthMeasureSpec, screenHeightMeasureSpec)
        val toastWidth = toast.view!!.measuredWidth
        val toastHeight = toast.view!!.measuredHeight

        // Example: a view at x=200 with width 100 and a toast 60 wide gives finalX = 200 + 20 =
        // 220; at density 2 the toast sits 20 px above the view's top.
        val finalX = x + (view.width - toastWidth) / 2
        val finalY = (y - toastHeight - 10 * metrics.density).toInt()

        toast.setGravity(Gravity.TOP or Gravity.START, finalX, finalY)
    }

    private fun setupKeysGrid() {
        keysRecyclerAdapter = ShortcutsAdapter(
                { command: String ->
                    toast?.cancel()

                    // Duplicates get a warning toast, but a fifth distinct command is silently
                    // ignored. After the add, the first command gives size 1, so it fills
                    // editKeys[0] with position 1.
                    if (!selectedCommands.contains(command)) {
                        if (selectedCommands.size < 4) {
                            selectedCommands.add(command)

                            KeyTextViewUtils.applyStyle("Non Terminal Light",
                                    editKeys[selectedCommands.size - 1] as TextView)
                            KeyTextViewUtils.bindKey("Non Terminal Light",
                                    editKeys[selectedCommands.size - 1] as TextView,
                                    command,
                                    selectedCommands.size)

                        }
                    } else {
                        Toast.makeText(activity, R.string.shortcut_already_in_group,
                                Toast.LENGTH_SHORT).show()
                    }

                    // Runs on every tap, including ignored ones, so the save button's alpha always
                    // matches hasAllCommands().
                    updateSaveButton()
                },
                { view: View, command: String ->
                    toast?.cancel()

                    // The hint toast's text is the command string itself.
                    toast = Toast.makeText(view.context, command, Toast.LENGTH_SHORT)

                    // Custom placement needs the activity's window; when the fragment is detached,
                    // the toast shows at its default position.
                    activity?.let {
                        toast?.let { toast ->
                            positionToast(toast, view, it.window)
                        }
                    }

                    toast?.show()
                },
                { _: String ->
                    activity?.let {
                        OnboardingActivity.start(it, 116)
                    }
                })
        // Items are loaded before the adapter is attached to the grid.
        keysRecyclerAdapter.reloadItems()
        view!!.findViewById<RecyclerView>(R.id.grid_view_keys)!!.adapter = keysRecyclerAdapter

    }

    /**
     * Holds the chosen commands in slot order; the tap handler keeps it at four entries or fewer.
     */
    private val selectedCommands = ArrayList<String>(4)

    // New groups are placed before all existing ones.
    private fun saveShortcut(): Boolean {
        if (!hasAllCommands()) return false

        // Example: if the smallest existing order is 0, the new group gets -100.0.
        shortcutsTrainDBAdapter.add(ShortcutsTrainDBModel(selectedCommands.toTypedArray(),
                shortcutsTrainDBAdapter.minOrder - 100.0))

        // Observers of the activity-scoped view model learn that a group was created.
        createShortcutsViewModel.shortcutsCreate.setValue(true)
        return true
    }

    private fun hasAllCommands(): Boolean {
        // An empty string counts as a missing command, so four entries alone are not enough.
        if (selectedCommands.size != 4) return false

        selectedCommands.forEach {
            if (TextUtils.isEmpty(it)) return false
        }
        return true
    }

    private fun updateSaveButton() {
        if (hasAllCommands()) {
            // Only the look changes; the button stays clickable, and an incomplete save shows the
            // error toast instead.
            view!!.findViewById<ImageView>(R.id.save)!!.alpha = 1.0f
        } else {
            view!!.findViewById<ImageView>(R.id.save)!!.alpha = 0.5f
        }
    }

    private fun closeDialog() {
        // Tablets show this as a floating dialog, while phones host it on the back stack, so each
        // case is closed its own way.
        if (resources.getBoolean(R.bool.isTablet)) {
            dismiss()
        } else {
            fragmentManager!!.popBackStack()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.create_shortcuts_dialog_fullscreen, container, false).apply {
            // Only the phone layout reserves space for system bars.
            fitsSystemWindows = !this@CreateShortcutsDialog.resources.getBoolean(R.bool.isTablet)
        }
    }

    override fun onDestroyView() {
        // The grid controller is reset while the RecyclerView still exists.
        gridLayoutManagerComponent.reset()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The grid is reloaded on each resume so it reflects any data changes made while the
        // dialog was paused.
        keysRecyclerAdapter.reloadItems()
        keysRecyclerAdapter.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        // The window fills the screen with a transparent background, and the visible margins come
        // from decor-view padding taken from dimension resources.
        if (dialog != null && dialog.window != null) {
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val padding = resources.getDimension(R.dimen.create_shortcut_dialog_paddings).toInt()
            val paddingTop = resources.getDimension(R.dimen.create_shortcut_dialog_padding_top).toInt()
            dialog.window!!.decorView.setPadding(padding, paddingTop, padding, padding)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity!!
        // Scoped to the activity so that the activity and other fragments share the same
        // shortcutsCreate value.
        createShortcutsViewModel = ViewModelProviders.of(activity).get(CreateShortcutsViewModel::class.java)
        setupKeysGrid()

        // The slots are looked up after setupKeysGrid, but before any tap can reach the callbacks
        // that index into them.
        editKeys = arrayOf(view.findViewById<KeyTextView>(R.id.key_edit1)!!,
                view.findViewById<KeyTextView>(R.id.key_edit2)!!,
                view.findViewById<KeyTextView>(R.id.key_edit3)!!,
                view.findViewById<KeyTextView>(R.id.key_edit4)!!)

        for (keyView in editKeys) {
            keyView.setState(KeyTextView.KeyTextViewState.Initial)
        }

        (view.findViewById<View>(R.id.key_backspace) as TextView).let {
            KeyTextViewUtils.applyStyle("Non Terminal Light", it)
            KeyTextViewUtils.setKeyIcon(it, R.drawable.ic_backspace_black)
            it.setOnClickListener {
                // The slot is cleared before removeAt because its index uses the size before
                // removal. Example: with three commands, editKeys[2] is bound to "" at position 3,
                // and the size then drops to 2.
                if (selectedCommands.size > 0) {
                    KeyTextViewUtils.applyStyle("Non Terminal Light",
                            editKeys[selectedCommands.size - 1] as TextView)
                    KeyTextViewUtils.bindKey("Non Terminal Light",
                            editKeys[selectedCommands.size - 1] as TextView,
                            "",
                            selectedCommands.size)
                    selectedCommands.removeAt(selectedCommands.size - 1)
                    updateSaveButton()
                }
            }
        }

        view.findViewById<View>(R.id.cancel)?.setOnClickListener {
            closeDialog()
        }

        view.findViewById<ImageView>(R.id.save)!!.setOnClickListener {
            if (saveShortcut()) {
                closeDialog()
            } else {
                Toast.makeText(context, R.string.shortcuts_edit_empty_error_toast, Toast.LENGTH_SHORT).show()
            }
        }

        // Sets the initial dimmed state, since selectedCommands starts empty.
        updateSaveButton()

        // The controller lays out the key grid with columns of key_column_width, and onDestroyView
        // resets it.
        gridLayoutManagerComponent = HostGridController()
        gridLayoutManagerComponent.attachWithColumnWidth(activity,
                view.findViewById<RecyclerView>(R.id.grid_view_keys)!!,
                activity.resources.getDimensionPixelSize(R.dimen.key_column_width)
        )
    }

}
