/*
 * Shows the S3 buckets reachable with the access and secret keys held in an activity-scoped
 * credentials view model, as a grid with a region header row placed before the first bucket of
 * each region. onResume copies both keys into a bundle, starts loader 1 and forces a load while
 * the refresh spinner runs. onLoadFinished hands the result to onBucketsLoaded, which rebuilds the
 * list that the adapter also holds, refreshes the adapter and the empty hint, and stops the
 * spinner. Tapping a bucket row passes its bucket to the selection listener. Confirming the forget
 * menu item blanks both keys in the view model and swaps this fragment for the credentials entry
 * fragment.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hosts.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.sftp.aws.BucketLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AwsBucketsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, ItemActionListener {

    /**
     * Set only by newInstance, so a fragment built any other way keeps null here and onItemClick
     * then ignores taps.
     */
    private HostListFragment.HostBucketListener selectionListener;
    private AwsCredentialsViewModel credentialsViewModel;
    /**
     * Gets a view only when getEmptyLayoutId returns non-zero; onBucketsLoaded still calls
     * updateState after every load.
     */
    private EmptyHintHelper emptyStateFragment = new EmptyHintHelper();
    private HostGridController recyclerHelper = new HostGridController();
    private BucketsAdapter adapter;
    /**
     * The adapter is given this same list object, so it must be cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<BucketsAdapter.BucketItem> buckets = new ArrayList<>();

    private MultiSwipeRefreshLayout swipeRefresh;

    /**
     * The listener is stored on the instance rather than in the arguments bundle.
     */
    public static AwsBucketsFragment newInstance(HostListFragment.HostBucketListener listener) {
        AwsBucketsFragment awsBucketsFragment = new AwsBucketsFragment();
        awsBucketsFragment.selectionListener = listener;
        return awsBucketsFragment;
    }

    /**
     * Dismisses the dialog, then writes empty strings for both keys into the shared view model so
     * other readers of that model see no credentials, and only then replaces this screen.
     */
    private void onForgetConfirmed(DialogInterface dialog, int which) {
        CredentialsDialogs.onForgetConfirmed();
        dialog.dismiss();
        credentialsViewModel.getAccessKey().setValue("");
        credentialsViewModel.getSecretKey().setValue("");
        showBucketsView();
    }

    private SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return this::reloadBuckets;
    }

    /**
     * Replaces the content of R.id.container with the credentials fragment, handing on the same
     * selection listener, with a fade transition.
     */
    private void showBucketsView() {
        Fragment empty = AwsCredentialsFragment.Companion.newInstance(selectionListener);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, empty)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * Runs on a swipe; getLoader(1) returns null until onResume has called initLoader, and
     * forceLoad reuses that loader and the bundle it was created with.
     */
    private void reloadBuckets() {
        getLoaderManager().getLoader(1).forceLoad();
    }

    /**
     * Zero means onCreateView inflates no empty layout and the hint helper never gets a view.
     */
    protected int getEmptyLayoutId() {
        return 0;
    }

    @Override
    public void onItemClick(int position, OnCheckListener model) {
        // position indexes buckets directly, so header rows take positions too and the item at
        // position must be a bucket row for item.bucket to be set.
        if (selectionListener != null) {
            BucketsAdapter.BucketItem item = buckets.get(position);
            selectionListener.onBucketSelected(item.bucket);
        }
    }

    public void onBucketsLoaded(
            Loader<List<HostBucketWrapper>> loader,
            List<HostBucketWrapper> data) {
        // Holds the regions that already have a header. Example: data [a in us-east-1, b in
        // eu-west-1, c in us-east-1] gives [us-east-1 header, a, eu-west-1 header, b, c]; no
        // sorting happens, so grouping follows the order of the input.
        HashSet<String> regions = new HashSet<>();
        // Null data leaves the list empty, which then turns the empty hint on.
        buckets.clear();

        if (data != null) {
            for (HostBucketWrapper bucket : data) {
                String currentRegion = bucket.getS3Connection().getRegionName();
                if (!regions.contains(currentRegion)) {
                    buckets.add(new BucketsAdapter.BucketItem(currentRegion));
                    regions.add(currentRegion);
                }
                buckets.add(new BucketsAdapter.BucketItem(bucket));
            }
        }

        // The whole list was rebuilt, so a full change notification is used instead of ranged
        // ones.
        adapter.notifyDataSetChanged();
        // Passes true exactly when no rows, headers included, were produced.
        emptyStateFragment.updateState(buckets.size() == 0, null);

        // Stops the spinner that onResume, a swipe or onLoaderReset turned on.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Must run before any load result arrives, because onBucketsLoaded calls notifyDataSetChanged
     * on the adapter created here.
     */
    protected void setupRecycler(View parent) {
        RecyclerView recyclerView = (RecyclerView) parent.findViewById(R.id.recycler_view);
        int widthSpacingBetweenItems = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int heightSpacingBetweenItems = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(widthSpacingBetweenItems, heightSpacingBetweenItems));
        int horizontalPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        // The single left/right padding value is applied to all four sides, top and bottom
        // included.
        recyclerView.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
        adapter = new BucketsAdapter(buckets, this);
        // recyclerHelper.reset in onDestroyView undoes this attachment when the view goes away.
        recyclerHelper.attach(getActivity(), recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onItemLongClick(int position, OnCheckListener model) {
        return false;
    }

    @Override
    public boolean onItemSelected(int position, OnCheckListener model) {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the forget-credentials item from aws_import_menu to appear.
        setHasOptionsMenu(true);
        // Scoped to the activity, so the keys are shared with every fragment of that activity that
        // asks for the same view model class.
        credentialsViewModel =
                ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);
    }

    @Override
    public Loader<List<HostBucketWrapper>> onCreateLoader(int i, Bundle bundle) {
        // The bundle is the one built in onResume, carrying access_key and secret_key.
        return new BucketLoader(getActivity(), bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.aws_import_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.grid_view_layout, container, false);
        FrameLayout frameLayout = (FrameLayout) parent.findViewById(R.id.content_frame);
        // The recycler layout is inflated and attached into content_frame; its
        // empty_view_container may be absent, hence the null check below.
        View content = inflater.inflate(R.layout.known_hosts_recycler_fragment, frameLayout);
        ViewGroup empty = (ViewGroup) content.findViewById(R.id.empty_view_container);

        if (getEmptyLayoutId() != 0 && empty != null) {
            View emptyContent = inflater.inflate(getEmptyLayoutId(), empty);
            emptyStateFragment.setView(emptyContent);
            emptyStateFragment.setHintRes(R.string.empty_hint_s3_buckets);
        }

        // Runs before the swipe layout is looked up, so the adapter exists even if a refresh
        // callback fires early.
        setupRecycler(parent);
        swipeRefresh = (MultiSwipeRefreshLayout) parent.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Limits the pull-to-refresh gesture to the recycler view child.
        swipeRefresh.setSwipeableChildren(R.id.recycler_view);
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        return parent;
    }

    @Override
    public void onDestroyView() {
        // Reset before super so the helper lets go of the recycler view while it still exists.
        recyclerHelper.reset();
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type delivers Object; it is cast unchecked to the list type that
        // BucketLoader produces.
        onBucketsLoaded(loader, (List<HostBucketWrapper>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset shows the spinner instead of clearing the list, so the old rows stay visible
        // until the next result.
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forget_aws_credentials) {
            // Nothing is cleared here; the keys are blanked only in onForgetConfirmed after the
            // user confirms.
            CredentialsDialogs.showForgetConfirmation(getActivity(), this::onForgetConfirmed);
            return true;
        }
        // Returning false leaves other menu items to other handlers.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so each return to this screen triggers a new load; the keys are
        // read from the view model at that moment.
        Bundle args = new Bundle();
        args.putString("access_key", credentialsViewModel.getAccessKey().getValue());
        args.putString("secret_key", credentialsViewModel.getSecretKey().getValue());

        // If loader 1 already exists, initLoader returns it and ignores the new bundle; forceLoad
        // then reloads it either way.
        getLoaderManager().initLoader(1, args, this).forceLoad();
        // swipeRefresh is non-null here because onCreateView has already run by the time the
        // fragment resumes.
        swipeRefresh.setRefreshing(true);
    }
}
