/*
 * Edits the tag list of the host being edited through a chip input with a chooser. A click
 * anywhere on the row or the button first converts the current chips into stored tags, puts them
 * in the HostEditModel, and opens TagSelectionFragment with them. The dialog's callbacks then
 * replace the model's list with the selected tags or remove deleted ones from it. getTagsList is
 * where typed tags without a database row are looked up by title or created, so calling it can
 * write to the database. setFragmentManager and setHostEditModel must be set before a click.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.fragments.connection.HostEditModel;
import com.server.auditor.ssh.client.fragments.tags.TagSelectionFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.widget.TagChipsCompletionView;
import com.server.auditor.ssh.client.widget.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagsEditorLayout extends LinearLayout {
    private LinearLayout container;
    private TagChipsCompletionView tagsView;
    private ImageButton chooserButton;
    private FragmentManager fragmentManager;

    private HostEditModel hostEditModel;

    private Context context;

    private TagDBAdapter tagDBAdapter;

    private ArrayAdapter<TagDBModel> adapter;

    public TagsEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public static List<TagDBModel> getTagsForConnection(Connection connection) {
        // Builds a selection such as host_id=5 AND status!=2 for connection id 5, skipping link
        // rows whose status is 2.
        List<TagHostDBModel> hostTagsList = AppComponent.getInstance().getTagHostDBAdapter().
                getItemList(
                        String.format("%s=%s AND %s!=%s",
                                "host_id", Long.valueOf(connection.getId()),
                                "status", Integer.valueOf(2)));
        List<TagDBModel> tagModels = new ArrayList<>();
        for (TagHostDBModel item : hostTagsList) {
            // Each link is resolved to its tag by local id, and the result is sorted by
            // TagDBModel's natural ordering.
            tagModels.add(AppComponent.getInstance().getTagDBAdapter().getItemByLocalId(item.getTagId()));
        }
        Collections.sort(tagModels);
        return  tagModels;
    }

    private void initViews() {
        // The attaching inflate returns this layout itself, so the container listener covers the
        // whole row.
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tags_editor_item_layout, this);
        chooserButton = (ImageButton) container.findViewById(R.id.tag_chooser_image_button);
        tagsView = (TagChipsCompletionView) container.findViewById(R.id.tags_chips_multi_auto_complete);
        tagDBAdapter = AppComponent.getInstance().getTagDBAdapter();
        // Starts with an empty suggestion list; nothing in this class fills it.
        adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_dropdown_item_1line,
                new ArrayList<TagDBModel>());

        tagsView.setAdapter(adapter);

        TagsClickListener clickListener = new TagsClickListener();
        container.setOnClickListener(clickListener);
        chooserButton.setOnClickListener(clickListener);
        // Repeated tags are refused, and clicking a chip uses the library's Delete click style.
        tagsView.allowDuplicates(false);
        tagsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        // The typed text uses the hint's default color.
        tagsView.setTextColor(tagsView.getHintTextColors().getDefaultColor());
    }

    private void showTagSelection() {
        TagSelectionFragment dialogFragment = new TagSelectionFragment();
        // Converting the chips here may create tag rows; the same list seeds the model and the
        // dialog.
        List<TagDBModel> tagModels = getTagsList();
        setTags(tagModels);
        dialogFragment.setSelectionSource(new TagSelectionFragment.TagSelectionListener() {
            @Override
            public void onTagsSelected(List<TagDBModel> tagModels) {
                // Only tags flagged as selected in the dialog are kept, and they replace the
                // model's list.
                List<TagDBModel> selectedTags = new ArrayList<>();
                for (TagDBModel tagModel : tagModels) {
                    if (tagModel.isSelected()) {
                        selectedTags.add(tagModel);
                    }
                }

                setTags(selectedTags);
            }

            @Override
            public void onTagsDeleted(List<TagDBModel> tags) {
                // Removes from whatever list the model holds, which after showTagSelection is the
                // list built by getTagsList.
                hostEditModel.tags.removeAll(tags);
            }
        }, tagModels);

        dialogFragment.show(fragmentManager);

    }

    private class TagsClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            showTagSelection();
        }
    }

    public void setFragmentManager(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public void fillChips(List<TagDBModel> tagModels) {
        // The chips are copied first so they can be removed without changing the list being
        // iterated.
        List<Object> currentTags = new ArrayList<>();
        currentTags.addAll(tagsView.getObjects());
        for (Object tag : currentTags) {
            tagsView.removeObject(tag);
        }

        if (tagModels != null) {
            for (TagDBModel tag : tagModels) {

                // A tag whose addObject call throws is skipped and the rest are still added.
                try {
                    tagsView.addObject(tag);
                } catch (Exception ex) {
                }
            }
        }
    }

    public List<TagDBModel> getTagsList() {
        // Commits any text still being typed as a chip before the chips are read.
        tagsView.performCompletion();
        List<Object> chips = tagsView.getObjects();
        List<TagDBModel> tags = new ArrayList<>();
        if (chips != null) {
            // The cast assumes every chip is a TagDBModel.
            for (TagDBModel tag : (List<TagDBModel>) (Object) chips) {
                // Chips carrying this placeholder title are left out of the result.
                if (!tag.getTitle().equals("default_empty_tag")) {
                    // An id of zero or below marks a chip typed by the user. It is flagged
                    // selected, looked up by title, posted through the API adapter if absent, and
                    // replaced by the stored row. For example, a new title is posted, and the
                    // returned local id is used to reload it.
                    if (tag.getIdInDatabase() <= 0) {
                        tag.setSelected(
                                true);
                        TagDBModel dbItem = AppComponent.getInstance().getTagDBAdapter().getDBItemByLabel(tag.getTitle());
                        if (dbItem == null) {

                            long id = AppComponent.getInstance().getTagApiAdapter().postItem(tag);
                            dbItem = AppComponent.getInstance().getTagDBAdapter().getItemByLocalId(id);
                        }

                        tag = dbItem;
                    }

                    tags.add(tag);
                }
            }
        }

        return tags;
    }

    public void setHostEditModel(HostEditModel hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    public void setTags(List<TagDBModel> tags) {
        // Stores the given list reference as is; hostEditModel must already be set.
        hostEditModel.tags = tags;
    }
}
