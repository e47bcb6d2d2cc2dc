/*
 * Builds one terminal page around a session id kept in the fragment arguments. newInstance stores
 * the id, and every later lookup of the connection or the session goes through SessionManager with
 * that id. onCreateView creates the TerminalView, styles it from the default shared preferences
 * and the connection, and links it to the session if that session still exists. It then wraps the
 * view in a layout that reports finished touches to a hosting TerminalActivity. onResume and
 * onPause mark the view attached or detached only while it has a session, and onDestroyView swaps
 * the bell listener so the emulator stops calling into the activity.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.settings.TerminalSettings;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalStatusListener;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

/**
 * One page of the terminal screen: a TerminalView showing one terminal session, styled from the
 * settings and the connection's font size and colour scheme.
 */
public class TerminalFragment extends Fragment {

    private static final String ARG_SESSION_ID = "session_id";

    private TerminalView terminalView;

    public static TerminalFragment newInstance(int sessionId) {
        TerminalFragment fragment = new TerminalFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SESSION_ID, sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The session shown here, or -1 for a page without one.
     */
    public int getSessionId() {
        // getArguments is null when the fragment was not made through newInstance; that case and a
        // missing key both give -1.
        return getArguments() != null ? getArguments().getInt(ARG_SESSION_ID, -1) : -1;
    }

    /**
     * The session's connection, or null once the session is gone.
     */
    public Connection getConnection() {
        return SessionManager.getInstance().getActiveConnection(getSessionId());
    }

    public TerminalView getTerminalView() {
        return terminalView;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = getContext();
        // A new view is built on every onCreateView and replaces the field.
        terminalView = new TerminalView(context);
        terminalView.setFocusableInTouchMode(true);
        terminalView.setDensityScreen(getResources().getDisplayMetrics().density);

        Connection connection = getConnection();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The connection passed here is null once the session has ended, so the settings are built
        // without it.
        TerminalSettings settings = new TerminalSettings(preferences, context.getAssets(), connection,
                getResources().getDisplayMetrics().scaledDensity);
        terminalView.setTerminalSettings(settings.getTerminalStyle());
        terminalView.setSwipeDetectorTimerTick(settings.getSwipeTimer());
        // Pinch to zoom stays on unless the user turned the preference off.
        terminalView.setPinchIsEnabled(preferences.getBoolean(getString(R.string.settings_key_pinch_to_zoom), true));
        if (getActivity() instanceof TerminalStatusListener) {
            terminalView.setOnTerminalStatusChangedListener((TerminalStatusListener) getActivity());
        }

        // If the session has ended, the view is left without one, and the lifecycle methods below
        // then skip setAttachedView.
        TerminalSession session = SessionManager.getInstance().getTerminalSession(getSessionId());
        if (session != null) {
            terminalView.setTerminalSession(session);
            // The colour scheme is set on the session's emulator, not on the view.
            session.getEmulator().setColorScheme(ColorSchemes.getColorScheme(settings.getColorScheme()));
            if (getActivity() instanceof TerminalActivity) {
                TerminalActivity activity = (TerminalActivity) getActivity();
                // runOnUiThread makes ringBell run on the main thread, whatever thread the
                // emulator rings from; the lambda holds the activity until onDestroyView replaces
                // it.
                session.getEmulator().setBellListener(() -> activity.runOnUiThread(activity::ringBell));
            }
        }

        // This wrapper is what onCreateView returns, so getView gives the wrapper; use
        // getTerminalView to reach the terminal.
        TouchObservingLayout layout = new TouchObservingLayout(context);
        layout.addView(terminalView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (terminalView != null && terminalView.getTerminalSession() != null) {
            terminalView.setAttachedView(true);
        }
    }

    @Override
    public void onPause() {
        if (terminalView != null && terminalView.getTerminalSession() != null) {
            terminalView.setAttachedView(false);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (terminalView != null && terminalView.getTerminalSession() != null) {
            // An empty listener replaces the one set in onCreateView, so a bell after the view is
            // gone no longer reaches the activity.
            terminalView.getTerminalSession().getEmulator().setBellListener(() -> {});
        }
        super.onDestroyView();
    }

    /**
     * Posted when the title the terminal reports changes.
     */
    public static class TitleChangedEvent {
        private final String title;

        public TitleChangedEvent(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Tells the terminal screen when a touch on the terminal ended, so it can offer the selection
     * menu once a selection is active.
     */
    private class TouchObservingLayout extends FrameLayout {
        TouchObservingLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The terminal view handles the touch first, and only then is the activity told on
            // ACTION_UP, so it sees the selection that touch produced; the handled result is
            // passed on unchanged.
            boolean handled = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP && getActivity() instanceof TerminalActivity) {
                ((TerminalActivity) getActivity()).onTerminalTouchEnded(TerminalFragment.this);
            }
            return handled;
        }
    }
}
