package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Identity;

import java.util.List;

/**
 * Picker of one SSH key: the keychain list without identities and without the floating menu. A
 * tap hands the key (SshKeyInfo) to the choice listener.
 */
public class KeySelectFragment extends FabMenuButtons {

    @Override
    protected void addIdentityItems(List<Identity> identityList) {
    }

    @Override
    protected void setupFloatingMenu() {
    }

    @Override
    protected void hideFloatingMenu() {
    }

    @Override
    protected void showFloatingMenu() {
    }

    @Override
    public int getItemType() {
        return R.string.select_key;
    }
}
