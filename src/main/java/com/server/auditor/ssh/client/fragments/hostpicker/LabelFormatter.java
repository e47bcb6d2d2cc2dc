package com.server.auditor.ssh.client.fragments.hostpicker;

/**
 * Text a host picker shows for the chosen item.
 */
public interface LabelFormatter<T> {
    String formatLabel(T item);
}
