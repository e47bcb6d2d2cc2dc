/*
 * Pager adapter for SFTP file-system panes. The pane fragments come from setFragments, and each
 * tab title is taken from that pane's SFTP manager when it has one.
 */
package com.server.auditor.ssh.client.adapters.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;

import java.util.ArrayList;
import java.util.List;

public class SftpTabsAdapter extends FragmentStatePagerAdapter {

    /**
     * Replaced wholesale by setFragments.
     */
    private List<Fragment> fragments = new ArrayList<>(2);

    public SftpTabsAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change the pages too.
     */
    public void setFragments(List<Fragment> fragments){
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Tabs 0 and 1 must be SftpFileSystemFragment; the title comes from the connection alias, else
     * its host, else the bucket name when there is no connection, else "LOCAL" with no manager.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String title;

        switch (position) {
            case 0:
            case 1:
                SftpFileSystemFragment fragment = (SftpFileSystemFragment) fragments.get(position);
                AbstractSftpManager sftpManager = fragment.getSftpManager();
                if (sftpManager != null && sftpManager.getSshConnection() != null) {
                    if (!TextUtils.isEmpty(sftpManager.getSshConnection().getAlias())) {
                        title = sftpManager.getSshConnection().getAlias();
                    } else {
                        title = sftpManager.getSshConnection().getHost();
                    }
                } else if (sftpManager != null) {
                    title = sftpManager.getBucketName();
                } else {
                    title = "LOCAL";
                }
                break;
            // Any position beyond the first two is titled "LOCAL" without looking at its fragment.
            default:
                title = "LOCAL";
        }
        return title;
    }
}
