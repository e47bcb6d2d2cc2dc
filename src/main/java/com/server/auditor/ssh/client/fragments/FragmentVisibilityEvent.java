package com.server.auditor.ssh.client.fragments;

/**
 * Posted on the event bus when a screen takes over the whole window (search, selection) or gives
 * it back; the drawer may be opened only while drawerEnabled is true.
 */
public class FragmentVisibilityEvent {

    public final boolean drawerEnabled;

    public FragmentVisibilityEvent(boolean drawerEnabled) {
        this.drawerEnabled = drawerEnabled;
    }
}
