/*
 * Tag picker list. setSelectionSource loads the non-deleted tags and records the preselected ones,
 * and onCreateView marks those selected and wires taps, long presses and the filter field, so
 * setSelectionSource must run first. Selection lives on each TagDBModel's selected flag inside
 * adapter2, and every change calls invalidateOptionsMenu so onPrepareOptionsMenu shows the delete
 * action only while something is selected. New tags come from the create dialog and renames from
 * the edit dialog, both writing through AppComponent adapters. Deleted tags leave the list at once
 * but are removed from storage only when their snackbar closes without an undo, after which the
 * listener is told.
 */
package com.server.auditor.ssh.client.fragments.tags;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.TagAdapter;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TagSelectionFragment extends SingleChoiceFragment<TagDBModel> {
    // Rejects any input that contains characters other than letters and digits.
    private static final InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i <  end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    // Returning an empty string drops the whole inserted range, so pasting "ab-c"
                    // inserts nothing rather than "abc".
                    return "";
                }
            }
            // Null keeps the inserted text exactly as typed.
            return null;
        }
    };
    /**
     * Caller's preselected tags, copied in setSelectionSource and applied to the adapter in
     * onCreateView.
     */
    private final List<TagDBModel> selectedTags = new ArrayList<TagDBModel>();
    /**
     * Created by createAdapter and used by every handler below; it holds the per-tag selected
     * flags.
     */
    private TagAdapter adapter2;
    /**
     * Filter field; its text seeds the create dialog and is cleared once a tag is added.
     */
    private EditText filterText;

    private boolean undoPending;
    /**
     * May be null; both callbacks check before calling it.
     */
    private TagSelectionListener listener;

    /**
     * Looks through the tags whose deletion failed for one with the same title; if several match
     * the last one wins, and each match gets status 1. Returns that tag or, with no match, the
     * argument, so the result is never null.
     */
    private TagDBModel findDeleteFailedTag(TagDBModel tagDBModel) {
        TagDBModel failedTag = null;
        List<TagDBModel> deleteFailedTags = AppComponent.getInstance().getTagDBAdapter().getItemListDeleteFailed();
        for (TagDBModel deletedTag : deleteFailedTags) {
            if (tagDBModel.getTitle().equals(deletedTag.getTitle())) {
                deletedTag.setStatus(1);
                failedTag = deletedTag;
            }
        }
        return (failedTag != null)? failedTag : tagDBModel;
    }

    private TagDBModel createTag(String tagTitle) {
        TagDBModel tag = new TagDBModel(tagTitle);
        try {
            // On success the database id is stored on the new tag; if add throws, a delete-failed
            // tag with the same title is returned instead, or else the new tag with no id set.
            tag.setIdInDatabase(AppComponent.getInstance().getTagDBAdapter().add(tag));
        } catch (Exception e) {
            TagDBModel failedTag = findDeleteFailedTag(tag);
            if (failedTag != null) {
                tag = failedTag;
            }
        }
        return tag;
    }

    private void showCreateTagDialog(Context context, final TagAdapter adapter, final EditText input) {
        View layout = View.inflate(context, R.layout.edit_text_dialog, null);
        final EditText editText = (EditText) layout.findViewById(R.id.editTextDialog);
        editText.setHint(R.string.new_tag);
        editText.setFilters(new InputFilter[] { alphanumericFilter });
        // Prefills with the filter text and moves the cursor to its end, so a title typed into the
        // filter carries over.
        editText.setText(input.getText());
        editText.setSelection(editText.getText().length());
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setTitle(R.string.create_new_tag)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Asks for the soft keyboard as soon as the dialog shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // The button exists only after show, and replacing its click listener stops the dialog's
        // automatic dismiss, so it stays open while the input is rejected.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addTagFromInput(editText, adapter)) {
                    dialog.dismiss();
                    // Clearing the filter text also re-filters the list through the panel's text
                    // watcher.
                    input.getText().clear();
                }
            }
        });
    }

    private void showEditTagDialog(Context context, final TagDBModel tag, final TagAdapter adapter) {
        View layout = View.inflate(context, R.layout.edit_text_dialog, null);
        final EditText editText = (EditText) layout.findViewById(R.id.editTextDialog);
        editText.setHint(R.string.new_tag);
        editText.setFilters(new InputFilter[]{alphanumericFilter});
        editText.setText(tag.getTitle());
        editText.setSelection(editText.getText().length());
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setTitle(R.string.edit_tag)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open when renameTag rejects the title, showing its error.
                if (renameTag(editText, tag, adapter)) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void deleteSelectedTags(View view, final TagAdapter adapter) {
        final ArrayList<TagDBModel> selected = new ArrayList<TagDBModel>();
        // Selected tags are gathered first and removed afterwards, so removal never shifts the
        // indices of this loop.
        for (int i = 0; i < adapter.getCount(); i++) {
            TagDBModel tag = (TagDBModel) adapter.getItem(i);
            if (tag.isSelected()) {
                selected.add(tag);
            }
        }
        for (TagDBModel tagDBModel : selected) {
            adapter.removeItem(tagDBModel);
        }
        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
        // Each snackbar tracks its own undo, so an undo from an earlier deletion does not cancel
        // this one.
        undoPending = false;
        final boolean[] undone = new boolean[] { false };
        // Shows the empty view once the last tag is removed.
        if (adapter.getCount() == 0) {
            getEmptyView().setVisibility(View.VISIBLE);
        }
        Snackbar.make(view
                , view.getContext()
                        .getString(R.string.snack_delete_tags, selected.size())
                , Snackbar.LENGTH_SHORT)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo puts the same tag objects back, still flagged selected, and sets
                        // this snackbar's flag so the dismiss callback skips the storage deletion.
                        for (TagDBModel tagDBModel : selected) {
                            adapter.addItem(tagDBModel);
                        }
                        adapter.notifyDataSetChanged();
                        undoPending = true;
                        undone[0] = true;
                        getActivity().invalidateOptionsMenu();
                    }
                })
                .setCallback(new Snackbar.Callback() {
                       // The tags are removed from storage only once the snackbar is gone without an undo.
                       @Override
                       public void onDismissed(Snackbar snackbar, int event) {
                           super.onDismissed(snackbar, event);
                           // Dismissal also follows an undo tap, so only a dismissal without undo
                           // deletes from storage.
                           if (!undone[0]) {
                               // Every link between a deleted tag and a host, matched by tag
                               // database id, is deleted through the tag-host API adapter before
                               // the tag itself; all links are scanned once per tag.
                               List<TagHostDBModel> tagHosts = AppComponent.getInstance()
                                       .getTagHostDBAdapter()
                                       .getItemListWhichNotDeleted();
                               for (TagDBModel tagDBModel : selected) {
                                   for (TagHostDBModel tagHost : tagHosts) {
                                       if (tagHost.getTagId() == tagDBModel.getIdInDatabase()) {
                                           AppComponent.getInstance().getTagHostApiAdapter().deleteItem(tagHost);
                                       }
                                   }
                                   AppComponent.getInstance().getTagApiAdapter().deleteItem(tagDBModel);
                               }
                               if (listener != null) {
                                   // The listener gets the full list of tags removed by this
                                   // snackbar.
                                   listener.onTagsDeleted(selected);
                               }
                           }
                       }
                   }
                ).show();
    }

    private void selectTags(List<TagDBModel> tags, TagAdapter adapter) {
        for (TagDBModel tag : tags) {
            // A tag not found in the adapter gives -1 and is skipped, so a preselected tag missing
            // from the loaded list is ignored.
            int position = adapter.indexOf(tag);
            if (position != -1) {
                ((TagDBModel) adapter.getItem(position)).setSelected(true);
            }
        }
        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
    }

    private boolean addTagFromInput(EditText editText, TagAdapter adapter) {
        // Input is trimmed, so a title of only spaces counts as empty and keeps the dialog open
        // with an error.
        String newTag = editText.getText().toString().trim();
        if (TextUtils.isEmpty(newTag)) {
            editText.setError(editText.getContext().getString(R.string.error_empty_tag_name));
            return false;
        }
        TagDBModel tag = null;
        // A tag whose title equals the input exactly (case-sensitive) is reused and just selected;
        // for example, entering "prod" when "prod" exists adds nothing to the database.
        for (TagDBModel existingTag : adapter.getItems()) {
            if (existingTag.getTitle().equals(newTag)) {
                tag = existingTag;
                break;
            }
        }
        if (tag == null) {
            tag = createTag(newTag);
            adapter.addItem(tag);
        }
        tag.setSelected(true);
        getActivity().invalidateOptionsMenu();
        adapter.notifyDataSetChanged();
        // The list now holds at least this tag, so the empty view is hidden.
        getEmptyView().setVisibility(View.GONE);
        return true;
    }

    private boolean renameTag(EditText editText, TagDBModel tag, TagAdapter adapter) {
        String newTag = editText.getText().toString().trim();
        if (TextUtils.isEmpty(newTag)) {
            editText.setError(editText.getContext().getString(R.string.error_empty_tag_name));
            return false;
        }
        // Every adapter item is compared, including the tag being renamed, so submitting its
        // unchanged title also shows the duplicate error.
        for (TagDBModel existingTag : adapter.getItems()) {
            if (existingTag.getTitle().equals(newTag)) {
                editText.setError(
                        editText.getContext().getString(R.string.error_duplicate_tag_name)
                );
                return false;
            }
        }
        if (tag != null) {
            tag.setTitle(editText.getText().toString());
            // The rename is sent through the tag API adapter's putItem; the list shows the same
            // object, so a redraw picks up the new title.
            AppComponent.getInstance().getTagApiAdapter().putItem(tag);
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    @NonNull
    private EditText createFilterPanel() {
        // Inflated into the additional panel; the filter field takes the same letters-and-digits
        // filter as the dialogs.
        View filterPanel = View.inflate(getActivity(), R.layout.tag_search_panel, getAdditionalPanel());
        EditText editText = (EditText) filterPanel.findViewById(R.id.editTextTagsFilter);
        editText.setFilters(new InputFilter[]{alphanumericFilter});
        editText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit re-filters the list and refreshes the menu so the delete
                        // action follows what is visible and selected.
                        adapter2.filter(editable.toString());
                        getActivity().invalidateOptionsMenu();
                    }
                });
        return editText;
    }

    @Override
    protected BaseAdapter createAdapter() {
        // Stores the adapter in adapter2 and returns it to the base class, built over the items
        // set by setSelectionSource.
        return adapter2 = new TagAdapter(getActivity(), items, true);
    }

    public void setSelectionSource(TagSelectionListener list, Collection<TagDBModel> src) {
        listener = list;
        // Reloads the non-deleted tags on each call and replaces the preselection with a copy of
        // src, so later changes to src have no effect here.
        setItems(AppComponent.getInstance().getTagDBAdapter().getItemListWhichNotDeleted());
        selectedTags.clear();
        selectedTags.addAll(src);
    }

    @Override
    public int getItemType() {
        return R.string.select_tags;
    }

    @Override
    protected void initFloatingActions() {
        super.initFloatingActions();
        showFloatingButton();
        FloatingActionButton fab = getFloatingActionButton();
        // The base class may provide no button, in which case no create action is wired.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCreateTagDialog(getActivity(), adapter2, filterText);
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tags_manager_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                TagDBModel tag = (TagDBModel) adapter2.getItem(i);
                showEditTagDialog(getActivity(), tag, adapter2);
                // Returning true consumes the long press, so it does not also toggle the tag.
                return true;
            }
        });
        filterText = createFilterPanel();
        // Preselection is applied before the adapter is attached, so the list starts with the
        // preselected tags checked.
        selectTags(selectedTags, adapter2);
        getListView().setAdapter(adapter2);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TagDBModel tag = (TagDBModel) adapter2.getItem(i);
                // A tap flips the tag's selected flag; the menu refresh then shows or hides
                // delete.
                tag.setSelected(!tag.isSelected());
                getActivity().invalidateOptionsMenu();
                adapter2.notifyDataSetChanged();
            }
        });
        if (adapter2.getCount() == 0) {
            getEmptyView().setVisibility(View.VISIBLE);
        } else {
            getEmptyView().setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // The undo snackbar is anchored to the additional panel.
                deleteSelectedTags(getAdditionalPanel(), adapter2);
                return true;
            case R.id.add:
                if (null != listener) {
                    // The listener receives the adapter's item list, whose entries carry their own
                    // selected flags, and the fragment then closes.
                    listener.onTagsSelected(adapter2.getItems());
                }
                dismiss(getFragmentManager());
                return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A local list that shadows the field; only whether it is empty matters, so with no
        // selected tag delete is hidden.
        List<TagDBModel> selectedTags = new ArrayList<TagDBModel>();
        for (int i = 0; i < adapter2.getCount(); i++) {
            TagDBModel tag = (TagDBModel) adapter2.getItem(i);
            if (tag.isSelected()) {
                selectedTags.add(tag);
            }
        }
        if (selectedTags.isEmpty()) {
            menu.findItem(R.id.delete).setVisible(false);
        } else {
            menu.findItem(R.id.delete).setVisible(true);
        }
    }

    /**
     * Callbacks to the owner: the tags when the add action is used, and the tags finally deleted
     * after a snackbar closes without undo.
     */
    public interface TagSelectionListener {

        void onTagsSelected(List<TagDBModel> selectedTags);

        void onTagsDeleted(List<TagDBModel> deletedTags);
    }
}
