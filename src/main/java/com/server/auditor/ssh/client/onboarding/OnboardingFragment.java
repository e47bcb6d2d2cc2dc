package com.server.auditor.ssh.client.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of the onboarding and feedback flows whose content is the layout given under the
 * "LAYOUT" argument. Without that argument the page has no view.
 */
public abstract class OnboardingFragment extends Fragment {

    protected static final String LAYOUT_KEY = "LAYOUT";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey(LAYOUT_KEY)) {
            return null;
        }
        return inflater.inflate(arguments.getInt(LAYOUT_KEY), container, false);
    }
}
