/*
 * Displays a static team price plan layout with no data or listeners bound; onCreateView only
 * inflates it.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class TeamPricePlanFragment extends Fragment {
    /**
     * Id-keyed view cache, emptied by _$_clearFindViewByIdCache.
     */
    private HashMap _$_findViewCache;

    public void _$_clearFindViewByIdCache() {
        if (this._$_findViewCache != null) {
            this._$_findViewCache.clear();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.team_price_plan_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the view cache so its entries do not outlive the destroyed view hierarchy.
        this._$_clearFindViewByIdCache();
    }
}
