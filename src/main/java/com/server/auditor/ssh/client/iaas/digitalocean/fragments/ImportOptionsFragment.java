package com.server.auditor.ssh.client.iaas.digitalocean.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsImportMessages;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.iaas.base.ImportableHost;
import com.server.auditor.ssh.client.iaas.base.chooser.CloudImportFragment;
import com.server.auditor.ssh.client.iaas.digitalocean.loaders.DropletLoader;
import com.server.auditor.ssh.client.iaas.digitalocean.models.Droplet;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Form for a DigitalOcean API token. The import button runs loader id 2 for the account's
 * droplets, and the mapped hosts then open in the same chooser as the AWS import.
 */
public class ImportOptionsFragment extends CloudImportFragment<Droplet> implements LoaderManager.LoaderCallbacks<List<Droplet>> {

    private MaterialEditText tokenInput;
    private FieldValidator tokenHelper;

    /**
     * The import button goes into the activity's action container, as for the AWS form.
     */
    private void addImportAction() {
        ViewGroup host = (ViewGroup) getActivity().findViewById(R.id.import_action_container);
        if (host != null) {
            host.removeAllViews();
            LayoutInflater.from(host.getContext())
                    .inflate(R.layout.aws_add_action_layout, host, true)
                    .findViewById(R.id.import_button).setOnClickListener(v -> loadData());
        }
    }

    private static boolean isNotBlank(String str) {
        return !TextUtils.isEmpty(str.trim());
    }

    private void openHostsList(List<Droplet> droplets) {
        Bundle args = new Bundle();
        args.putString("group_chosen_label", defaultGroupName);
        args.putString("tags_chosen_label", defaultTags);
        args.putInt("count_of_tags", editModel.tags.size());

        AwsImportMessages chooser = new AwsImportMessages();
        chooser.setArguments(args);
        chooser.setHosts(mapToHosts(droplets));
        chooser.setGroup(editModel.group);
        chooser.setTags(editModel.tags);

        FragmentTransaction transaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, chooser);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Each droplet becomes a host named after it at its public IPv4 address, with its tags.
     */
    @Override
    protected List<CloudHost> mapToHosts(List<Droplet> source) {
        List<CloudHost> hosts = new ArrayList<>();
        for (Droplet droplet : source) {
            hosts.add(new ImportableHost(droplet.getName(), droplet.getPublicIpv4(), droplet.getTags(), null));
        }
        return hosts;
    }

    /**
     * An empty token is marked required_field and nothing is loaded.
     */
    @Override
    protected void loadData() {
        if (tokenHelper.validate(R.string.required_field, ImportOptionsFragment::isNotBlank)) {
            Bundle args = new Bundle();
            args.putString("token", tokenInput.getText().toString().trim());
            getLoaderManager().initLoader(2, args, this).forceLoad();
        }
    }

    @Override
    protected void setupContent(LayoutInflater inflater, View v) {
        ViewGroup content = (ViewGroup) v.findViewById(R.id.container);
        View res = inflater.inflate(R.layout.digital_ocean_import_layout, content, true);
        tokenInput = (MaterialEditText) res.findViewById(R.id.editForToken);
        tokenHelper = new FieldValidator(tokenInput);
    }

    @Override
    public int getItemType() {
        return R.string.import_digital_ocean_hosts;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addImportAction();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editModel.group = new GroupDBModel(
                TermiusApplication.getInstance().getString(R.string.digital_ocean)
        );
    }

    @Override
    public Loader<List<Droplet>> onCreateLoader(int id, Bundle args) {
        showProgress(true);
        return new DropletLoader(getActivity(), args.getString("token"));
    }

    /**
     * A null result is taken as a rejected token. As for AWS, loader 2 is destroyed so the next
     * import loads with the token then entered, and the list opens outside the loader callback.
     */
    @Override
    public void onLoadFinished(Loader<List<Droplet>> loader, final List<Droplet> data) {
        getLoaderManager().destroyLoader(2);
        showProgress(false);
        if (data == null) {
            tokenInput.setError(getString(R.string.error_wrong_token));
        } else {
            new Handler().post(() -> openHostsList(data));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Droplet>> loader) {
    }
}
