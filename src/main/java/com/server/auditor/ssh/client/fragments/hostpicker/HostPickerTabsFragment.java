/*
 * Two-tab picker that pairs a host list with an S3 bucket fragment in a ViewPager, wired to the
 * activity's tab layout. onCreateView rebuilds both child fragments with the listeners passed to
 * newInstance and hands them to a state pager adapter. onResume shows the tab layout and registers
 * a page listener that onPause removes, so options menus follow the selected page only while
 * resumed. getItemType reports the choose-host title string.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsBucketContainerFragment;

import java.util.ArrayList;
import java.util.List;

public class HostPickerTabsFragment extends Fragment implements ItemTyped {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabsAdapter adapter;
    /**
     * Holds the two tab fragments in tab order, index 0 hosts and index 1 buckets, matching
     * getPageTitle.
     */
    private List<Fragment> fragments;
    private HostListFragment.OnHostChosenListener hostListener;
    private HostListFragment.HostBucketListener bucketListener;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public HostPickerTabsFragment() {
        fragments = new ArrayList<>(2);
    }

    /**
     * The listeners are kept in fields, not in the arguments bundle, which stays empty.
     */
    public static HostPickerTabsFragment newInstance(@NonNull HostListFragment.OnHostChosenListener hostListener,
                                                     HostListFragment.HostBucketListener bucketListener) {
        Bundle args = new Bundle();
        HostPickerTabsFragment fragment = new HostPickerTabsFragment();
        fragment.setArguments(args);
        fragment.hostListener = hostListener;
        fragment.bucketListener = bucketListener;
        return fragment;
    }


    private void updatePageMenus(int currentPage) {
        // Only the fragment at currentPage keeps an options menu. For example, selecting page 1
        // turns it off for the host list and on for the bucket fragment, then the activity menu is
        // rebuilt.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).setHasOptionsMenu(i == currentPage);
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public int getItemType() {
        return R.string.choose_host;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_pager_host_picker_fragment, container, false);

        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        // Cleared first because onCreateView can run again on the same instance; without this the
        // list would grow past two entries.
        fragments.clear();
        HostListFragment hostListFragment = HostListFragment.newInstance(hostListener);
        fragments.add(hostListFragment);

        Fragment fragment = AwsBucketContainerFragment.Companion.newInstance(bucketListener);
        fragments.add(fragment);
        // The child fragment manager keeps the tab pages owned by this fragment rather than by the
        // activity.
        adapter = new TabsAdapter(getChildFragmentManager(), fragments);

        viewPager.setAdapter(adapter);

        // The tab layout lives in the activity, not in this fragment's own layout, so it must
        // already exist there.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the add in onResume, so listener instances never stack on the pager across
        // resume cycles.
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        View toolbarView = getActivity().findViewById(R.id.tabLayout);
        toolbarView.setVisibility(View.VISIBLE);
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageMenus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Serves the shared fragment list. FragmentStatePagerAdapter may destroy and restore pages,
     * but getItem always returns the stored instances.
     */
    private static class TabsAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public TabsAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the bucket tab title.
            if (position == 0) {
                return "Hosts";
            } else {
                return "S3 Buckets";
            }
        }
    }
}
