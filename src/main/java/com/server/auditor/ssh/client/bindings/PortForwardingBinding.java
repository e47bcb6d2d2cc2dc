/*
 * Data-binding class for the port-forwarding form rooted in a ScrollView: it locates 23 views
 * once, hands them to DataBindingBase and runs one binding step. No variables or observed fields
 * drive it, so the only pending work is one dirty bit set by invalidateAll. executeBindings clears
 * that bit and answers it by setting the bound-address field's floating label from a string
 * resource.
 */
package com.server.auditor.ssh.client.bindings;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ScrollView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;

public class PortForwardingBinding extends DataBindingBase  {
    
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    // view ids mapped to their binding indexes
    static {
        // Slots 2 to 22 are found by view id; slots 0 and 1 are not in this map and reach the
        // constructor as the root ScrollView and the MaterialEditText cast from slot 1.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.pf_card_view, 2);
        sViewsWithIds.put(R.id.pf_parent_layout, 3);
        sViewsWithIds.put(R.id.rule_label_layout, 4);
        sViewsWithIds.put(R.id.rule_label_title, 5);
        sViewsWithIds.put(R.id.editForLabel, 6);
        sViewsWithIds.put(R.id.rule_type_layout, 7);
        sViewsWithIds.put(R.id.rule_type_title, 8);
        sViewsWithIds.put(R.id.rule_type_value, 9);
        sViewsWithIds.put(R.id.pf_rule_type_about, 10);
        sViewsWithIds.put(R.id.pf_help_image_view, 11);
        sViewsWithIds.put(R.id.pf_under_help, 12);
        sViewsWithIds.put(R.id.tvLocalHost, 13);
        sViewsWithIds.put(R.id.host_picker_root, 14);
        sViewsWithIds.put(R.id.editForLPort, 15);
        sViewsWithIds.put(R.id.hostname_input_layout, 16);
        sViewsWithIds.put(R.id.editForHost, 17);
        sViewsWithIds.put(R.id.layoutDestinationPort, 18);
        sViewsWithIds.put(R.id.editForRPort, 19);
        sViewsWithIds.put(R.id.bound_address_layout, 20);
        sViewsWithIds.put(R.id.pf_help_bound_address_imgage_view, 21);
        sViewsWithIds.put(R.id.advanced_text_view, 22);
    }
    
    /**
     * -1 sets every bit; the constructor's invalidateAll then narrows it to 0x1, the one bit
     * executeBindings reads. Reads and writes happen under synchronized(this).
     */
    private long dirtyFlags = -1;
    @NonNull
    private final ScrollView boundView;

    public PortForwardingBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 23 is the slot count, indexes 0 to 22, one more than the highest index in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    private PortForwardingBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order must match DataBindingBase's constructor; each slot is cast to the type
        // its parameter expects, so a view whose class changes in the layout throws
        // ClassCastException here.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[22]
            , (android.widget.LinearLayout) bindings[20]
            , (MaterialEditText) bindings[1]
            , (MaterialEditText) bindings[17]
            , (MaterialEditText) bindings[15]
            , (MaterialEditText) bindings[6]
            , (MaterialEditText) bindings[19]
            , (android.widget.FrameLayout) bindings[14]
            , (android.support.design.widget.TextInputLayout) bindings[16]
            , (android.widget.LinearLayout) bindings[18]
            , (android.support.v7.widget.CardView) bindings[2]
            , (com.facebook.drawee.view.SimpleDraweeView) bindings[21]
            , (com.facebook.drawee.view.SimpleDraweeView) bindings[11]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[13]
            );
        // Clears the tags on the two views not found by id, then tags the root and schedules the
        // first binding pass.
        this.boundAddressEditText.setTag(null);
        this.boundView = (ScrollView) bindings[0];
        this.boundView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces rather than ORs, since 0x1 is the only bit this class uses.
                dirtyFlags = 0x1L;
        }
        // Requested outside the lock so the rebind does not run while this monitor is held.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any non-zero flag value counts as pending, including the initial -1.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
                // Accepts any variable id and ignores its value, always reporting it as handled.
                return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so field changes never mark anything dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copy and clear under the lock so an invalidateAll arriving after the copy stays pending
        // for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            // Resolves the label through the edit text's own Resources each time the bit is set.
            this.boundAddressEditText.setFloatingLabelText(boundAddressEditText.getResources().getString(R.string.bound_address_text));
        }
    }
}
