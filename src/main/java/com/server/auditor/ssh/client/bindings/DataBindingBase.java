/*
 * Holds the views of the port forwarding rule editor layout. A subclass passes all of them through
 * one constructor, and the binding component, root view and observed field count go on to
 * ViewDataBinding. No view is looked up here, so each field is exactly the argument it was given.
 */
package com.server.auditor.ssh.client.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Binding base of the port forwarding rule editor layout; it exposes the views of the layout.
 */
public abstract class DataBindingBase extends ViewDataBinding {
    /**
     * An ImageView despite its name.
     */
    public final ImageView advancedTextView;
    public final LinearLayout boundAddressLayout;
    /**
     * The only protected view, so outside subclasses only code in this package can reach it.
     */
    protected final MaterialEditText boundAddressEditText;
    public final MaterialEditText editForHost;
    public final MaterialEditText editForLPort;
    public final MaterialEditText editForLabel;
    public final MaterialEditText editForRPort;
    public final FrameLayout hostPickerRoot;
    public final TextInputLayout hostnameInputLayout;
    public final LinearLayout layoutDestinationPort;
    public final CardView pfCardView;
    /**
     * SimpleDraweeView is a Fresco view, so Fresco must be initialized before this layout is
     * inflated.
     */
    public final SimpleDraweeView pfHelpBoundAddressImageView;
    public final SimpleDraweeView pfHelpImageView;
    public final LinearLayout pfParentLayout;
    public final ImageView pfRuleTypeAbout;
    public final LinearLayout pfUnderHelp;
    public final LinearLayout ruleLabelLayout;
    public final TextView ruleLabelTitle;
    public final LinearLayout ruleTypeLayout;
    public final TextView ruleTypeTitle;
    public final TextView ruleTypeValue;
    public final TextView tvLocalHost;

    /**
     * Many arguments share a type, such as the five MaterialEditText views. Swapping two of them
     * still compiles but binds the wrong views, so the order must match the parameter list.
     */
    protected DataBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount,
                              ImageView advancedTextView, LinearLayout boundAddressLayout,
                              MaterialEditText boundAddressEditText, MaterialEditText editForHost,
                              MaterialEditText editForLPort, MaterialEditText editForLabel,
                              MaterialEditText editForRPort, FrameLayout hostPickerRoot,
                              TextInputLayout hostnameInputLayout, LinearLayout layoutDestinationPort,
                              CardView pfCardView, SimpleDraweeView pfHelpBoundAddressImageView,
                              SimpleDraweeView pfHelpImageView, LinearLayout pfParentLayout,
                              ImageView pfRuleTypeAbout, LinearLayout pfUnderHelp,
                              LinearLayout ruleLabelLayout, TextView ruleLabelTitle,
                              LinearLayout ruleTypeLayout, TextView ruleTypeTitle,
                              TextView ruleTypeValue, TextView tvLocalHost) {
        // localFieldCount is the number of observable fields ViewDataBinding tracks for this
        // layout.
        super(bindingComponent, root, localFieldCount);
        this.advancedTextView = advancedTextView;
        this.boundAddressLayout = boundAddressLayout;
        // Stored unchecked; a null argument becomes a null field.
        this.boundAddressEditText = boundAddressEditText;
        this.editForHost = editForHost;
        this.editForLPort = editForLPort;
        this.editForLabel = editForLabel;
        this.editForRPort = editForRPort;
        this.hostPickerRoot = hostPickerRoot;
        this.hostnameInputLayout = hostnameInputLayout;
        this.layoutDestinationPort = layoutDestinationPort;
        this.pfCardView = pfCardView;
        this.pfHelpBoundAddressImageView = pfHelpBoundAddressImageView;
        this.pfHelpImageView = pfHelpImageView;
        this.pfParentLayout = pfParentLayout;
        this.pfRuleTypeAbout = pfRuleTypeAbout;
        this.pfUnderHelp = pfUnderHelp;
        this.ruleLabelLayout = ruleLabelLayout;
        this.ruleLabelTitle = ruleLabelTitle;
        this.ruleTypeLayout = ruleTypeLayout;
        this.ruleTypeTitle = ruleTypeTitle;
        this.ruleTypeValue = ruleTypeValue;
        this.tvLocalHost = tvLocalHost;
    }
}
