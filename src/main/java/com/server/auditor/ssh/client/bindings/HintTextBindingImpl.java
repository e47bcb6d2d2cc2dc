/*
 * Shows one toast message event's text in thirteen text views at once. setItem stores the event,
 * sets dirty bit 0x1 and schedules a rebind, and executeBindings copies getMessage() into every
 * view. Bit 0x2 is the full-rebind bit set by invalidateAll, which the constructor calls, so the
 * first pass fills all views. The event is held but not observed, so a later change inside the
 * same event object reaches the views only after setItem or invalidateAll.
 */
package com.server.auditor.ssh.client.bindings;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.server.auditor.ssh.client.R;

public class HintTextBindingImpl extends HintTextBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps the ids hint1 to hint13 to binding indices 15 to 27, so mapBindings can place those
     * views by id; indices 0 to 14 hold the other views.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.hint1, 15);
        sViewsWithIds.put(R.id.hint2, 16);
        sViewsWithIds.put(R.id.hint3, 17);
        sViewsWithIds.put(R.id.hint4, 18);
        sViewsWithIds.put(R.id.hint5, 19);
        sViewsWithIds.put(R.id.hint6, 20);
        sViewsWithIds.put(R.id.hint12, 21);
        sViewsWithIds.put(R.id.hint7, 22);
        sViewsWithIds.put(R.id.hint8, 23);
        sViewsWithIds.put(R.id.hint9, 24);
        sViewsWithIds.put(R.id.hint10, 25);
        sViewsWithIds.put(R.id.hint11, 26);
        sViewsWithIds.put(R.id.hint13, 27);
    }
    // bit 0: item, bit 1: full rebind
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final android.widget.ScrollView scrollView;
    @NonNull
    private final android.widget.LinearLayout contentLayout;
    @NonNull
    private final android.widget.TextView hintValue1;
    @NonNull
    private final android.widget.TextView hintValue10;
    @NonNull
    private final android.widget.TextView hintValue11;
    @NonNull
    private final android.widget.TextView hintValue12;
    @NonNull
    private final android.widget.TextView hintValue13;
    @NonNull
    private final android.widget.TextView hintValue2;
    @NonNull
    private final android.widget.TextView hintValue3;
    @NonNull
    private final android.widget.TextView hintValue4;
    @NonNull
    private final android.widget.TextView hintValue5;
    @NonNull
    private final android.widget.TextView hintValue6;
    @NonNull
    private final android.widget.TextView hintValue7;
    @NonNull
    private final android.widget.TextView hintValue8;
    @NonNull
    private final android.widget.TextView hintValue9;

    /**
     * 28 slots: indices 0 to 14 plus the 13 views listed in sViewsWithIds.
     */
    public HintTextBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
    }
    private HintTextBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observed fields. The id-mapped views go to the superclass in the order
        // hint1, hint10, hint11, hint12, hint13, then hint2 to hint9, as their indices show: 15,
        // 25, 26, 21, 27, then 16 to 20 and 22 to 24.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[24]
            );
        this.scrollView = (android.widget.ScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.contentLayout = (android.widget.LinearLayout) bindings[1];
        this.contentLayout.setTag(null);
        // hintValue1 to hintValue13 sit at indices 10 to 14 and 2 to 9, apart from the hint views
        // passed above; only these receive the message.
        this.hintValue1 = (android.widget.TextView) bindings[10];
        this.hintValue1.setTag(null);
        this.hintValue10 = (android.widget.TextView) bindings[11];
        this.hintValue10.setTag(null);
        this.hintValue11 = (android.widget.TextView) bindings[12];
        this.hintValue11.setTag(null);
        this.hintValue12 = (android.widget.TextView) bindings[13];
        this.hintValue12.setTag(null);
        this.hintValue13 = (android.widget.TextView) bindings[14];
        this.hintValue13.setTag(null);
        this.hintValue2 = (android.widget.TextView) bindings[2];
        this.hintValue2.setTag(null);
        this.hintValue3 = (android.widget.TextView) bindings[3];
        this.hintValue3.setTag(null);
        this.hintValue4 = (android.widget.TextView) bindings[4];
        this.hintValue4.setTag(null);
        this.hintValue5 = (android.widget.TextView) bindings[5];
        this.hintValue5.setTag(null);
        this.hintValue6 = (android.widget.TextView) bindings[6];
        this.hintValue6.setTag(null);
        this.hintValue7 = (android.widget.TextView) bindings[7];
        this.hintValue7.setTag(null);
        this.hintValue8 = (android.widget.TextView) bindings[8];
        this.hintValue8.setTag(null);
        this.hintValue9 = (android.widget.TextView) bindings[9];
        this.hintValue9.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Overwrites pending bits with 0x2; because executeBindings tests 0x3, this still refreshes
     * every view.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only variable id 1 is accepted; anything else returns false and leaves the item unchanged.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setItem((com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity.ToastMessageEvent) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity.ToastMessageEvent item) {
        this.mItem = item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Always false, since the localFieldCount is 0 and no object is registered for observation.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Reads and clears the flags under the lock, so a setItem arriving during this pass keeps its
     * bit for the next one. Both blocks test 0x3, so either a new item or a full rebind writes all
     * thirteen views; with a null item each text is set to null, clearing it.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemMessage = null;
        com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity.ToastMessageEvent item = mItem;

        if ((dirtyFlags & 0x3L) != 0) {
                if (item != null) {
                    itemMessage = item.getMessage();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // The same message goes to all thirteen views; the id-mapped views passed to the
            // superclass are not written here.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue1, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue10, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue11, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue12, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue13, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue2, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue3, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue4, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue5, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue6, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue7, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue8, itemMessage);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.hintValue9, itemMessage);
        }
    }
}
