/*
 * Abstract data-binding class for a layout with thirteen TextView rows. The constructor passes the
 * binding component, root view and local field count to ViewDataBinding and keeps each row as a
 * public final field, so callers reach the views directly. The bound item is held in mItem and
 * replaced through setItem, whose implementation in a concrete subclass decides how the rows show
 * it.
 */
package com.server.auditor.ssh.client.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

/**
 * Binding of the hotkeys hint dialog: thirteen hint rows that all show the modifier text of one
 * ToastMessageEvent.
 */
public abstract class HintTextBinding extends ViewDataBinding {
    /**
     * The fields and the constructor parameters both run in string order (hint1, hint10 … hint13,
     * hint2 … hint9), not numeric order, so a caller must pass the views in that same order or
     * rows get bound to the wrong fields.
     */
    public final TextView hint1;
    public final TextView hint10;
    public final TextView hint11;
    public final TextView hint12;
    public final TextView hint13;
    public final TextView hint2;
    public final TextView hint3;
    public final TextView hint4;
    public final TextView hint5;
    public final TextView hint6;
    public final TextView hint7;
    public final TextView hint8;
    public final TextView hint9;

    protected SshNavigationDrawerActivity.ToastMessageEvent mItem;

    protected HintTextBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                              TextView hint1, TextView hint10, TextView hint11, TextView hint12, TextView hint13,
                              TextView hint2, TextView hint3, TextView hint4, TextView hint5, TextView hint6,
                              TextView hint7, TextView hint8, TextView hint9) {
        // Java requires the superclass constructor to run before any field is assigned, so the
        // root view is registered with ViewDataBinding before the rows are stored.
        super(bindingComponent, root, localFieldCount);
        this.hint1 = hint1;
        this.hint10 = hint10;
        this.hint11 = hint11;
        this.hint12 = hint12;
        this.hint13 = hint13;
        this.hint2 = hint2;
        this.hint3 = hint3;
        this.hint4 = hint4;
        this.hint5 = hint5;
        this.hint6 = hint6;
        this.hint7 = hint7;
        this.hint8 = hint8;
        this.hint9 = hint9;
    }

    public abstract void setItem(SshNavigationDrawerActivity.ToastMessageEvent item);
}
