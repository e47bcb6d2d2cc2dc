package com.server.auditor.ssh.client.fragments.layout;

/**
 * Base of the detail screens (history details, user profile, cloud import) that wrap their content
 * in the shared scrolling page.
 */
public abstract class HostBaseFragment extends BaseLayoutFragment {
}
