/*
 * A fragment that inflates a fixed price-plan layout and empties its view cache each time its view
 * is torn down.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;

import java.util.HashMap;

public final class BasicPricePlanFragment extends Fragment {
    /**
     * Raw map that this class only clears; it stays null until something assigns it, and
     * clearViewCache tolerates that.
     */
    private HashMap viewCache;

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.basic_price_plan_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }
}
