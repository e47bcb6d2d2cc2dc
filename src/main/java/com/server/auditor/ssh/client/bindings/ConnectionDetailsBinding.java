/*
 * Declares the bindable state for the connection details screen. It holds seven nullable values
 * that the setters store and a subclass turns into view text and visibility, plus the one view,
 * container, that callers can reach directly.
 */
package com.server.auditor.ssh.client.bindings;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;

/**
 * ConnectionDetailsBindingImpl implements each setter by storing the value in the matching
 * protected field below, which its executeBindings then reads.
 */
public abstract class ConnectionDetailsBinding extends ViewDataBinding {
    /**
     * The mosh section of the layout; ConnectionDetailsBindingImpl shows it only when the
     * connection's SSH properties enable mosh.
     */
    @NonNull
    public final LinearLayout container;
    @Bindable
    protected Boolean visible;
    @Bindable
    protected HistoryDetailsFragment.DetailsModel item;
    @Bindable
    protected ConnectionRemoteProperties remoteProperties;
    @Bindable
    protected String title;
    @Bindable
    protected String subtitle;
    @Bindable
    protected ConnectionProperties properties;
    @Bindable
    protected Connection connection;
    /**
     * localFieldCount is how many observable slots the base class tracks; the implementation
     * passes 1, the slot used for item.
     */
    protected ConnectionDetailsBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, LinearLayout container) {
        super(bindingComponent, root, localFieldCount);
        this.container = container;
    }
    public abstract void setVisible(@Nullable Boolean visible);
    public abstract void setItem(@Nullable HistoryDetailsFragment.DetailsModel item);
    public abstract void setRemoteProperties(@Nullable ConnectionRemoteProperties remoteProperties);
    public abstract void setTitle(@Nullable String title);
    public abstract void setSubtitle(@Nullable String subtitle);
    public abstract void setProperties(@Nullable ConnectionProperties properties);
    public abstract void setConnection(@Nullable Connection connection);
}
