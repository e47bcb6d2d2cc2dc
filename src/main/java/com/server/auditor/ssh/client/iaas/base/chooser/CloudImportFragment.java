/*
 * Base form for a cloud import where the user picks a parent group and tags before provider data
 * is loaded. Subclasses supply loadData, their own widgets through setupContent, and mapToHosts to
 * turn provider records of type T into CloudHost values. The group and tag editors share
 * editModel, which holds the choices made there.
 */
package com.server.auditor.ssh.client.iaas.base.chooser;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connection.HostEditModel;
import com.server.auditor.ssh.client.fragments.layout.HostBaseFragment;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

import java.util.List;

public abstract class CloudImportFragment<T> extends HostBaseFragment implements ItemTyped {
    protected HostEditModel editModel = new HostEditModel();

    protected String defaultGroupName = "Default group";
    protected String defaultTags = "Default tags";

    private ParentGroupEditorLayout parentGroupEditor;
    private TagsEditorLayout tagsEditor;

    /**
     * A parent group whose database id is 0 is passed as null, which means no current group.
     */
    private void bindEditors(View content) {
        parentGroupEditor = (ParentGroupEditorLayout)
                content.findViewById(R.id.parent_group_editor_layout);

        parentGroupEditor.setFragments(getFragmentManager(), null, null);
        parentGroupEditor.setCurrentGroupId(editModel.parentGroup != null && editModel.parentGroup.getIdInDatabase() != 0 ? editModel.parentGroup.getIdInDatabase() : null);

        tagsEditor = (TagsEditorLayout) content
                .findViewById(R.id.tags_editor_layout);
        tagsEditor.setFragmentManager(getFragmentManager());
        tagsEditor.setHostEditModel(editModel);
    }

    /**
     * Looks up the view in the activity rather than the fragment, so the host activity's layout
     * must contain R.id.progress.
     */
    protected void showProgress(boolean show) {
        getActivity().findViewById(R.id.progress).setVisibility(show
                ? View.VISIBLE
                : View.GONE);
    }

    protected abstract void loadData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(
                R.layout.cloud_import_fragment,
                container,
                false
        );

        bindEditors(v);
        // Runs after bindEditors, so a subclass gets a view whose editors are already set up.
        setupContent(inflater, v);

        // The return value of super.onCreateView above is discarded; the fragment's view is this
        // layout passed through wrapContent.
        return wrapContent(v);
    }

    protected abstract void setupContent(LayoutInflater inflater, View v);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Copies the model's current group and tags into the editors once the view exists.
        parentGroupEditor.setHostEditModel(editModel);
        parentGroupEditor.setParentGroup(editModel.parentGroup);
        tagsEditor.setTags(editModel.tags);
    }

    protected abstract List<CloudHost> mapToHosts(List<T> data);
}
