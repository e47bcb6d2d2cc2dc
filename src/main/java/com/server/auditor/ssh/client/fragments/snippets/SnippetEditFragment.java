/*
 * Edits a snippet's title, script, close-after-run default and its default hosts. onCreate reads
 * the snippet from the arguments and loads its current host links into selectedHosts. onCreateView
 * binds the fields and makes the hosts row open a SnippetTargetsFragment, whose callback replaces
 * selectedHosts; onStart fills the form once. saveItem requires a non-empty script, posts or puts
 * the snippet, then deletes and posts host links so the stored links match selectedHosts, before
 * popping the back stack and starting a sync.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.connection.BaseEditFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetHostApiAdapter;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.util.ArrayList;
import java.util.List;

public class SnippetEditFragment extends BaseEditFragment implements ItemTyped {

    private SnippetDBModel snippet;
    /**
     * Links currently chosen: filled from the database in onCreate, replaced by the picker
     * callback and emptied by the clear button; saveItem compares them with the stored links.
     */
    private List<SnippetHostDBModel> selectedHosts = new ArrayList<>();

    private EditText titleEditText;
    private MaterialEditText scriptEditText;
    private SwitchCompat closeAfterRunSwitch;
    private ViewGroup hostsPickerLayout;
    /**
     * Created on demand and added outside this fragment's own view, so onDestroyView has to take
     * it out of its parent.
     */
    private Button applyHostsButton;

    private FieldValidator validator;

    /**
     * Set from savedInstanceState in onCreate and after the first fillForm, so stored values never
     * overwrite restored or typed text.
     */
    private boolean formFilled;

    public static SnippetEditFragment newInstance(@Nullable final SnippetDBModel dbModel) {

        SnippetEditFragment fragment = new SnippetEditFragment();
        if (dbModel != null) {
            Bundle args = new Bundle();
            args.putParcelable("bundle_snippet_key", dbModel);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Hides the clear button row and empties the selection; the change is only stored on the next
     * save.
     */
    private void clearDefaultHosts(RelativeLayout container, TextView hostsTextView, View clearDefaultsImageButton) {
        container.setVisibility(View.GONE);
        selectedHosts.clear();
        hostsTextView.setText(null);
    }

    /**
     * The picker is added over content_frame on the back stack and gets the current selection; its
     * callback swaps in the chosen links, refreshes the summary and pops back. The apply button is
     * created once per view and reused on later openings.
     */
    private void openHostsPicker(View view) {
        SnippetTargetsFragment targets = new SnippetTargetsFragment();
        if (snippet != null) {
            targets.setSnippet(new SnippetItem(snippet));
        }
        targets.setSelectedHosts(selectedHosts);
        // The apply button sits below the picker and shows while hosts are selected.
        if (applyHostsButton == null) {
            applyHostsButton = new Button(getContext());
            ((ViewGroup) getActivity().findViewById(R.id.content_frame).getParent()).addView(applyHostsButton,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Starts hidden on each opening; the selection listener shows it while a selection is in
        // progress.
        applyHostsButton.setVisibility(View.GONE);
        targets.setActionButton(applyHostsButton);
        targets.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelectionStarted() {
                applyHostsButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSelectionEnded() {
                applyHostsButton.setVisibility(View.GONE);
            }
        });
        targets.setHostsCallback(new HostsSelectionListener() {
            @Override
            public void onHostsSelected(List<SnippetHostDBModel> list) {
                selectedHosts.clear();
                selectedHosts.addAll(list);
                updateHostsSummary();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, targets).addToBackStack((String) null).commit();
    }

    /**
     * Runs on every start; the fields are filled from the stored snippet only the first time.
     */
    private void fillForm() {
        if (snippet != null && !formFilled) {
            titleEditText.setText(snippet.getTitle());
            scriptEditText.setText(snippet.getExpression());
            closeAfterRunSwitch.setChecked(snippet.getCloseAfterRunDefault());
        }
        formFilled = true;

        // The summary is refreshed on every start, not only on the first fill.
        updateHostsSummary();
    }

    /**
     * Names each selected host by its alias, or by its host value when the alias is empty, and
     * skips links whose host isn't found. For example, a host with alias "web" and one with no
     * alias and host "db1" give "web, db1". The clear button row shows only while something is
     * selected.
     */
    private void updateHostsSummary() {
        TextView textView = (TextView) hostsPickerLayout.findViewById(R.id.default_hosts_picker);

        if (textView != null) {
            textView.setText(null);

            StringBuilder sb = new StringBuilder();
            HostsDBAdapter hostsAdapter = AppComponent.getInstance().getHostsDBAdapter();
            for (SnippetHostDBModel model : selectedHosts) {
                Host host = hostsAdapter.getApplicationModel(model.getHostId());
                if (host != null) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    if (!TextUtils.isEmpty(host.getAlias())) {
                        sb.append(host.getAlias());
                    } else {
                        sb.append(host.getHost());
                    }
                }
            }
            RelativeLayout clearDefaultsLayout = (RelativeLayout) hostsPickerLayout.findViewById(R.id.clear_defaults_button_layout);
            ImageButton clearDefaultsImageButton = (ImageButton) hostsPickerLayout.findViewById(R.id.clear_defaults_image_button);
            if (selectedHosts.size() != 0) {
                clearDefaultsLayout.setVisibility(View.VISIBLE);
                // The listener is bound again on each refresh so that it uses the current text
                // view and layout.
                clearDefaultsImageButton.setOnClickListener(view -> clearDefaultHosts(clearDefaultsLayout, textView, view));
            } else {
                clearDefaultsLayout.setVisibility(View.GONE);
            }

            textView.setText(sb.toString());
        }
    }

    private void setupValidator() {
        // The validator is tied to the script field, not the title field.
        validator = new FieldValidator(scriptEditText);
    }

    /**
     * Despite its name it checks only that the script field is non-empty, and shows required_field
     * on that field otherwise.
     */
    private boolean isTitleValid() {
        return validator.validate(R.string.required_field, new Validator<String>() {
            @Override
            public boolean validate(String input) {
                return !TextUtils.isEmpty(input);
            }
        });
    }

    /**
     * Carries over the server id, update time and database id of the loaded snippet so that an
     * edit updates the same record.
     */
    private SnippetDBModel buildModel() {
        SnippetDBModel model = new SnippetDBModel(
                titleEditText.getText().toString(),
                scriptEditText.getText().toString(),
                closeAfterRunSwitch.isChecked()
        );

        if (snippet != null) {
            model.setIdOnServer(snippet.getIdOnServer());
            model.setUpdatedAtTime(snippet.getUpdatedAtTime());
            model.setIdInDatabase(snippet.getIdInDatabase());
        }

        return model;
    }

    //region < flow particular methods >

    @Override
    public boolean isSaveDisabled() {
        // Save stays disabled while the script is empty; the watcher below invalidates the options
        // menu on each script change.
        return scriptEditText.getText().length() < 1;
    }

    @Override
    public void setupSaveStateWatcher() {
        scriptEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public int getItemType() {
        // The title resource is the new one when no snippet came in the arguments, and the edit
        // one otherwise.
        return snippet == null ? R.string.snippet_new : R.string.snippet_edit;
    }

    /**
     * A new snippet's returned id is written into every selected link before the links are synced.
     * Stored links are those for the snippet id with a status other than 2, for example
     * "snippet_id=7 and status!=2". Links that are stored but no longer selected are deleted, and
     * selected links that aren't stored are posted; matching is decided by the model's equals.
     */
    @Override
    protected void saveItem() {
        if (!isTitleValid())
            return;

        SnippetDBModel model = buildModel();

        long modelId;

        if (snippet == null) {
            modelId = AppComponent.getInstance().getSnippetApiAdapter().postItem(model);
            for (SnippetHostDBModel hostDBModel : selectedHosts) {
                hostDBModel.setSnippetId(modelId);
            }
        } else {
            AppComponent.getInstance().getSnippetApiAdapter().putItem(model);
        }

        SnippetHostApiAdapter apiAdapter = AppComponent.getInstance().getSnippetHostApiAdapter();

        SnippetItem snippetItem = new SnippetItem(model);

        List<SnippetHostDBModel> previouslySelectedHosts = AppComponent.getInstance().getSnippetHostDBAdapter().getItemList(
                String.format("%s=%s and %s!=%s", "snippet_id", String.valueOf(snippetItem.getId()), "status", 2)
        );

        List<SnippetHostDBModel> modelsToRemove = new ArrayList<>();
        modelsToRemove.addAll(previouslySelectedHosts);
        modelsToRemove.removeAll(selectedHosts);

        List<SnippetHostDBModel> modelsToAdd = new ArrayList<>();
        modelsToAdd.addAll(selectedHosts);
        modelsToAdd.removeAll(previouslySelectedHosts);

        for (SnippetHostDBModel hostDBModel : modelsToRemove) {
            apiAdapter.deleteItem(hostDBModel);
        }

        for (SnippetHostDBModel hostDBModel : modelsToAdd) {
            apiAdapter.postItem(hostDBModel);
        }

        getActivity().getSupportFragmentManager().popBackStack();

        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        BusProvider.getInstance().post(new SnippetCreatedEvent(new SnippetItem(model)));
    }

    //endregion

    //region < life cycle >

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment gets its fields back from the saved view state.
        formFilled = savedInstanceState != null;

        // Links are loaded only for a snippet already saved in the database (positive id); any
        // other snippet starts with an empty selection.
        if (getArguments() != null) {
            snippet = getArguments().getParcelable("bundle_snippet_key");

            if (snippet != null && snippet.getIdInDatabase() > 0) {
                SnippetItem snippetItem = new SnippetItem(snippet);
                List<SnippetHostDBModel> hosts = AppComponent.getInstance().getSnippetHostDBAdapter().getItemList(
                        String.format("%s=%s and %s!=%s", "snippet_id", String.valueOf(snippetItem.getId()), "status", 2)
                );
                selectedHosts.addAll(hosts);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.snippet_edit_fragment, container, false);

        titleEditText = (EditText) view.findViewById(R.id.editForTitleOfSnippet);
        scriptEditText = (MaterialEditText) view.findViewById(R.id.editForSnippetScript);
        closeAfterRunSwitch = (SwitchCompat) view.findViewById(R.id.close_after_run_default);
        hostsPickerLayout = (ViewGroup) view.findViewById(R.id.default_hosts_picker_layout);

        // Tapping anywhere on the hosts row opens the picker.
        hostsPickerLayout.setOnClickListener(view1 -> openHostsPicker(view1));

        // Has to run after scriptEditText is found, since the validator wraps it.
        setupValidator();

        return wrapContent(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        fillForm();
    }

    @Override
    public void onDestroyView() {
        // Removing the button from the parent it was added to in openHostsPicker and clearing the
        // field lets the next view create a new one.
        if (applyHostsButton != null) {
            ((ViewGroup) applyHostsButton.getParent()).removeView(applyHostsButton);
            applyHostsButton = null;
        }
        super.onDestroyView();
    }

    //endregion

    public interface HostsSelectionListener {
        /**
         * Receives the links chosen in the picker; the caller replaces selectedHosts with them.
         */
        void onHostsSelected(List<SnippetHostDBModel> list);
    }
}
