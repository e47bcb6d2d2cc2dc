/*
 * Collects an AWS access key, secret key and region, loads EC2 instances for them, and opens a
 * follow-up screen listing them as importable hosts. The two key editors and the activity-scoped
 * credentials view model update each other: text watchers write typed text into the model, and
 * observers write model values back into the editors only when they differ, which stops the echo.
 * The import button calls loadData, which optionally saves the keys and starts loader 1;
 * onCreateLoader shows progress, and onInstancesLoaded destroys the loader, hides progress, and
 * either marks both fields as wrong or posts openHostsList. onActivityCreated must call
 * addImportAction before updateSaveSwitchVisibility because the save switch is created there.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.iaas.aws.AwsRegionPicker;
import com.server.auditor.ssh.client.iaas.aws.loaders.AwsInstanceLoader;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.iaas.base.ImportableHost;
import com.server.auditor.ssh.client.iaas.base.chooser.CloudImportFragment;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.util.ArrayList;
import java.util.List;

public class AwsImportFragment extends CloudImportFragment<Instance> implements LoaderManager.LoaderCallbacks {

    private MaterialEditText accessKeyInput;
    private MaterialEditText secretKeyInput;
    /**
     * Shows the chosen region name, or the choose_region label when the view model's region is
     * empty.
     */
    private TextView regionText;
    /**
     * Starts as "us-east-1". Every onRegionChanged call then overwrites it with the view model's
     * region.
     */
    private String region = "us-east-1";
    private AwsCredentialsViewModel credentialsViewModel;
    /**
     * Looked up only when the activity has an import_action_container; updateSaveSwitchVisibility
     * uses it afterwards.
     */
    private SwitchCompat saveCredentialsSwitch;
    /**
     * Stores key_access_s3 and key_secret_s3, which lock the editors in setupContent and are
     * removed by the forget menu item.
     */
    private SharedPreferences prefs;

    /**
     * Shows the required_field error on its editor when validateFields finds the field empty.
     */
    private FieldValidator accessKeyHelper;
    private FieldValidator secretKeyHelper;

    /**
     * The flag goes into the arguments under manage_credentials; onCreate uses it to enable the
     * options menu and onPrepareOptionsMenu to show the forget item.
     */
    public static AwsImportFragment newInstance(boolean enableOptionsMenu) {
        Bundle args = new Bundle();
        args.putBoolean("manage_credentials", enableOptionsMenu);

        AwsImportFragment fragment = new AwsImportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Records the user's choice only; loadData reads isEnabled to decide whether to save the keys
     * before loading.
     */
    private void onSaveCheckedChanged(CompoundButton v, boolean state) {
        credentialsViewModel.setEnabled(state);
    }

    /**
     * setText would fire the secret editor's text watcher, which writes back into the view model;
     * the equality check ends that round trip. A null value is not equal to any text, so it sets
     * null, the watcher writes an empty string, and the next call finds them equal.
     */
    private void onSecretChanged(String text) {
        timber.log.Timber.d("onChange secret");
        if (!secretKeyInput.getText().toString().equals(text)) {
            secretKeyInput.setText(text);
        }
    }

    /**
     * Looks up the container in the activity, not in this fragment's view; removeAllViews keeps
     * repeated calls from stacking a second action bar.
     */
    private void addImportAction() {
        ViewGroup host = (ViewGroup) getActivity().findViewById(R.id.import_action_container);
        if (host != null) {
            LayoutInflater inflater = LayoutInflater.from(host.getContext());
            host.removeAllViews();
            ViewGroup container = (ViewGroup) inflater
                    .inflate(R.layout.aws_import_action_layout, host, true);

            saveCredentialsSwitch =
                    (SwitchCompat) container.findViewById(R.id.save_credentials_switch);
            saveCredentialsSwitch.setChecked(credentialsViewModel.isEnabled());
            saveCredentialsSwitch.setOnCheckedChangeListener(this::onSaveCheckedChanged);
            // The import button starts the load through bindEditors, which just calls loadData.
            container.findViewById(R.id.import_button).setOnClickListener(this::bindEditors);
        }
    }

    private void bindEditors(View v) {
        loadData();
    }

    /**
     * Same round-trip guard as onSecretChanged, for the access key editor.
     */
    private void onAccessKeyChanged(String text) {
        timber.log.Timber.d("onChange access=%s", text);
        if (!accessKeyInput.getText().toString().equals(text)) {
            accessKeyInput.setText(text);
        }
    }

    /**
     * Hands the mapped hosts, the default group and tags, and their label texts to the next
     * screen, which replaces content_frame.
     */
    private void openHostsList(List<Instance> hosts) {
        AwsImportMessages amazonImportMessages;
        Bundle args = new Bundle();

        args.putString("group_chosen_label", defaultGroupName);
        args.putString("tags_chosen_label", defaultTags);
        // editModel.tags must be non-null here, since its size is read before the messages
        // fragment is built.
        args.putInt("count_of_tags", editModel.tags.size());

        amazonImportMessages = new AwsImportMessages();
        amazonImportMessages.setArguments(args);
        amazonImportMessages.setHosts(mapToHosts(hosts));
        amazonImportMessages.setGroup(editModel.group);
        amazonImportMessages.setTags(editModel.tags);

        try {
            // Uses the platform action bar; when the activity has none, getActionBar returns null
            // and the resulting exception is caught below.
            getActivity().getActionBar().setTitle(amazonImportMessages.getTitle());
        } catch (NullPointerException e) {
            // The activity may have no action bar.
        }

        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, amazonImportMessages);
        // Added to the back stack so Back returns to this credentials form.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void onRegionClicked(View v) {
        showRegionPicker();
    }

    /**
     * Called with true when no access key is stored in prefs; the disabled branch sets TYPE_NULL
     * and clears focusability so no keyboard can open on the field.
     */
    private void setAccessKeyEditable(boolean editable) {
        if (editable) {
            accessKeyInput.setEnabled(true);
            accessKeyInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            accessKeyInput.setFocusable(true);
            accessKeyInput.postInvalidate();
        } else {
            accessKeyInput.setEnabled(false);
            accessKeyInput.setInputType(InputType.TYPE_NULL);
            accessKeyInput.setFocusable(false);
        }
    }

    /**
     * Predicate for the secret key's required check; true for any non-null, non-empty string.
     */
    private static boolean isNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * Opens the region picker over the current activity.
     */
    private void showRegionPicker() {
        new AwsRegionPicker(getActivity()).show();
    }

    /**
     * Mirrors setAccessKeyEditable for the secret key field, using the key_secret_s3 preference.
     */
    private void setSecretKeyEditable(boolean editable) {
        if (editable) {
            secretKeyInput.setEnabled(true);
            secretKeyInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            secretKeyInput.setFocusable(true);
            secretKeyInput.postInvalidate();
        } else {
            secretKeyInput.setEnabled(false);
            secretKeyInput.setInputType(InputType.TYPE_NULL);
            secretKeyInput.setFocusable(false);
        }
    }

    /**
     * Predicate for the access key's required check; same test as isNotEmpty.
     */
    private static boolean isTextPresent(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * An empty region shows the choose_region label instead. Afterwards region always holds the
     * view model's value, whichever branch ran.
     */
    private void onRegionChanged(String text) {
        timber.log.Timber.d("onChange region=%s", text);
        String defaultText = getString(R.string.choose_region);
        // Only writes text that differs from what the label shows, so repeated equal values do no
        // work.
        if (TextUtils.isEmpty(text) && !defaultText.equals(regionText.getText().toString())) {
            regionText.setText(R.string.choose_region);
        } else if (!regionText.getText().toString().equals(text)) {
            regionText.setText(text);
        }
        // An empty value is kept too; loadData sends it as the regions argument, and
        // validateFields raises the incorrect_region toast when it runs.
        region = text;
    }

    /**
     * Hides the save switch when both keys are already in the view model and shows it otherwise;
     * it runs only from onActivityCreated, so later edits do not change it.
     */
    private void updateSaveSwitchVisibility() {
        String accessKey = credentialsViewModel.getAccessKey().getValue();
        String secretKey = credentialsViewModel.getSecretKey().getValue();

        if (!TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey)) {
            saveCredentialsSwitch.setVisibility(View.GONE);
        } else {
            saveCredentialsSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only when loadData finds a key missing; each validator marks its own empty field, and
     * an empty region adds a toast.
     */
    private void validateFields() {
        accessKeyHelper.validate(R.string.required_field, AwsImportFragment::isTextPresent);
        secretKeyHelper.validate(R.string.required_field, AwsImportFragment::isNotEmpty);

        if (TextUtils.isEmpty(region)) {
            Toast.makeText(getActivity(), R.string.incorrect_region, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * For each instance, collects non-empty type, availability zone, platform and architecture, in
     * that order, as extra lines, and takes the availability zone again as the last argument.
     */
    @Override
    protected List<CloudHost> mapToHosts(List<Instance> source) {
        List<CloudHost> importableHosts = new ArrayList<>();
        for (Instance currentInstance : source) {
            List<String> additional = new ArrayList<>();
            String instanceType = currentInstance.getInstanceType();
            String availabilityZone = currentInstance.getPlacement().getAvailabilityZone();
            String platform = currentInstance.getPlatform();
            String architecture = currentInstance.getArchitecture();

            if (!TextUtils.isEmpty(instanceType)) {
                additional.add(instanceType);
            }
            if (!TextUtils.isEmpty(availabilityZone)) {
                additional.add(availabilityZone);
            }
            if (!TextUtils.isEmpty(platform)) {
                additional.add(platform);
            }
            if (!TextUtils.isEmpty(architecture)) {
                additional.add(architecture);
            }

            // The public DNS name wins when present; otherwise the private IP is used, which may
            // itself be null.
            String address = currentInstance.getPrivateIpAddress();
            String name = "";
            if (!TextUtils.isEmpty(currentInstance.getPublicDnsName())) {
                address = currentInstance.getPublicDnsName();
            }
            // Takes the value of the first tag whose key is exactly Name.
            for (Tag currentTag : currentInstance.getTags()) {
                if ("Name".equals(currentTag.getKey())) {
                    name = currentTag.getValue();
                    break;
                }
            }
            // Falls back to the first tag's value when no Name tag exists or its value is empty.
            // Example: tags [env=prod, Name=""] match Name, get an empty name, and so end up named
            // prod; with no tags the name stays empty.
            if (TextUtils.isEmpty(name) && !currentInstance.getTags().isEmpty()) {
                Tag alternative = currentInstance.getTags().get(0);
                name = alternative.getValue();
            }

            importableHosts.add(
                    new ImportableHost(name, address, additional, availabilityZone)
            );
        }

        return importableHosts;
    }

    /**
     * Both keys must be non-empty to load; otherwise nothing is loaded and the fields are only
     * validated.
     */
    @Override
    protected void loadData() {
        String accessKey = credentialsViewModel.getAccessKey().getValue();
        String secretKey = credentialsViewModel.getSecretKey().getValue();
        if (!TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey)) {
            if (credentialsViewModel.isEnabled()) {
                // Keys are saved only when the save switch was left on, and always before the load
                // starts.
                credentialsViewModel.saveCredentials(accessKey, secretKey);
            }
            Bundle args = new Bundle();
            args.putString("access_key", accessKey);
            args.putString("secret_key", secretKey);
            // The single chosen region is passed under the regions key.
            args.putString("regions", this.region);
            // Works because onInstancesLoaded destroys loader 1, so this initLoader creates a new
            // loader with the current keys and region instead of reusing an old bundle.
            getLoaderManager().initLoader(1, args, this)
                    .forceLoad();
        } else {
            validateFields();
        }
    }

    /**
     * Null data is treated as rejected credentials and the same error goes on both fields; any
     * non-null list, even an empty one, opens the host list.
     */
    public void onInstancesLoaded(final Loader<List<Instance>> loader, final List<Instance> data) {
        // Destroyed at once so the next import builds a fresh loader with fresh arguments.
        getLoaderManager().destroyLoader(1);
        // Undoes the showProgress(true) from onCreateLoader.
        showProgress(false);
        if (data == null) {
            accessKeyInput.setError(getString(R.string.error_wrong_access_secret));
            secretKeyInput.setError(getString(R.string.error_wrong_access_secret));
        } else {
            // Open the list outside of the loader callback.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openHostsList(data);
                    handler.removeCallbacks(this);
                }
            });
        }
    }

    @Override
    protected void setupContent(final LayoutInflater inflater, final View v) {
        // Inflates the form into the container of the base view; the region row and its text view
        // are looked up on that same base view.
        ViewGroup content = (ViewGroup) v.findViewById(R.id.container);
        View res = inflater.inflate(R.layout.aws_import_layout, content, true);

        accessKeyInput = (MaterialEditText) res.findViewById(R.id.editForAccessKey);
        secretKeyInput = (MaterialEditText) res.findViewById(R.id.editForSecretKey);

        accessKeyHelper = new FieldValidator(accessKeyInput);
        secretKeyHelper = new FieldValidator(secretKeyInput);
        v.findViewById(R.id.regionLayout).setOnClickListener(this::onRegionClicked);

        regionText = (TextView) v.findViewById(R.id.regionTextView);

        // Text is filled before the watcher is attached, so this initial copy from the model is
        // not written back into it.
        accessKeyInput.setText(credentialsViewModel.getAccessKey().getValue());
        accessKeyInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                super.afterTextChanged(text);
                // Any edit clears an error set by validation or by a failed load.
                accessKeyInput.setError(null);
                credentialsViewModel.getAccessKey().setValue(text.toString());
            }
        });

        secretKeyInput.setText(credentialsViewModel.getSecretKey().getValue());
        secretKeyInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                super.afterTextChanged(text);
                secretKeyInput.setError(null);
                credentialsViewModel.getSecretKey().setValue(text.toString());
            }
        });

        // Observing with this fragment as lifecycle owner delivers the current value once started;
        // since the editor already holds it, the equality check in onAccessKeyChanged makes that
        // first call a no-op.
        credentialsViewModel.getAccessKey()
                .observe(this, this::onAccessKeyChanged);

        credentialsViewModel.getSecretKey()
                .observe(this, this::onSecretChanged);

        // The region has no editor; its only path to the screen is this observer.
        credentialsViewModel.getRegion()
                .observe(this, this::onRegionChanged);

        // A stored access key locks the field; an empty or missing preference leaves it editable.
        setAccessKeyEditable(
                TextUtils.isEmpty(prefs.getString("key_access_s3", "")));

        setSecretKeyEditable(
                TextUtils.isEmpty(prefs.getString("key_secret_s3", "")));
    }

    @Override
    public int getItemType() {
        // Returns a string resource id, the import_aws_hosts label.
        return R.string.import_aws_hosts;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Creates the save switch first, because updateSaveSwitchVisibility uses it right after.
        addImportAction();
        updateSaveSwitchVisibility();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credentialsViewModel =
                ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);

        // Every import from this screen starts with a new group named from the aws string.
        editModel.group = new GroupDBModel(
                TermiusApplication.getInstance().getString(R.string.aws)
        );

        prefs = AppComponent.getInstance().getPreferences();

        // The menu is enabled only when newInstance was given true.
        setHasOptionsMenu(getArguments().getBoolean("manage_credentials", false));
    }

    @Override
    public Loader<List<Instance>> onCreateLoader(int i, Bundle bundle) {
        // Progress is shown only when a new loader is created, which loadData ensures by the
        // destroy in onInstancesLoaded.
        showProgress(true);
        return new AwsInstanceLoader(getActivity(), bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before super, unlike the order used in AwsBucketsFragment.
        inflater.inflate(R.menu.aws_import_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked cast of the raw callback data to the list AwsInstanceLoader returns.
        onInstancesLoaded(loader, (List<Instance>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clearing the editors also fires their text watchers, which write empty strings into the
        // shared view model.
        accessKeyInput.setText(null);
        secretKeyInput.setText(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class's result is what gets returned, including for the forget item.
        boolean result = super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.forget_aws_credentials) {
            // Removes only the stored preferences; the view model's keys are not touched here, and
            // the activity is then closed.
            prefs.edit()
                    .remove("key_access_s3")
                    .remove("key_secret_s3")
                    .apply();

            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Shown only when the argument exists and is true, matching the flag passed to
        // newInstance.
        menu.findItem(R.id.forget_aws_credentials).setVisible(
                getArguments().containsKey("manage_credentials")
                        && getArguments().getBoolean("manage_credentials", false));
    }
}
