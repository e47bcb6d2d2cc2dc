/*
 * Shows a premium price plan whose price and currency sign come from a
 * TermiusTrialExpiredViewModel shared at activity scope. onCreateView fetches the view model and
 * inflates the layout. onViewCreated then attaches a text watcher to the price view and subscribes
 * to the view model's price and header-text LiveData. Each price update is re-spanned so its tail
 * from the last non-digit onward shrinks, and each price text change resizes the currency sign.
 * Views are found through an id-keyed cache that is emptied in onDestroyView.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class PremiumPricePlanFragment extends Fragment {
    /**
     * Set in onCreateView only when the fragment has an activity. It stays null otherwise, and
     * observeViewModel then throws.
     */
    private TermiusTrialExpiredViewModel viewModel;

    /**
     * Maps view ids to views found under getView().
     */
    private HashMap _$_findViewCache;

    /**
     * Takes a price string such as "4.99" and sets it on the price view as spannable text.
     */
    private final void applyPrice(String value) {
        SpannableStringBuilder bi = new SpannableStringBuilder(value);
        String biToStr = bi.toString();
        Intrinsics.checkExpressionValueIsNotNull((Object)biToStr, "bi.toString()");
        CharSequence text = (CharSequence)biToStr;
        // Everything after the last non-digit character is drawn at half size
        int spanStart = -1;
        // Scans backward from the last char. For "4.99" the scan stops at '.', at index 1, so
        // ".99" is drawn at half size and "4" stays full size. An all-digit "5" or an empty string
        // leaves spanStart at -1 and adds no span.
        int n = text.length() - 1;
        if (n >= 0)
        {
            do {
                char it = text.charAt(n);
                if (!Character.isDigit(it)) {
                    spanStart = n;
                    break;
                }
            } while (--n >= 0);
        }
        if (spanStart != -1)
        {
            // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge of the range
            // does not take the span.
            bi.setSpan((Object)new RelativeSizeSpan(0.5f), spanStart, bi.length(), 33);
        }
        ((AppCompatTextView)_$_findCachedViewById(R.id.premium_adv_price)).setText((CharSequence)bi, TextView.BufferType.SPANNABLE);
    }

    private final void observeViewModel() {
        TermiusTrialExpiredViewModel termiusTrialExpiredViewModel = viewModel;
        // Throws when onCreateView found no activity and so never set the view model.
        if (termiusTrialExpiredViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        }
        termiusTrialExpiredViewModel.getPriceText().observe((LifecycleOwner)this, new Observer() {
            public final void onPriceChanged(String p) {
                // A null LiveData value falls back to "4.99", so applyPrice always gets a string.
                applyPrice((p != null) ? p : "4.99");
            }

            @Override
            public void onChanged(Object o) {
                onPriceChanged((String) o);
            }
        });
        TermiusTrialExpiredViewModel termiusTrialExpiredViewModel1 = viewModel;
        if (termiusTrialExpiredViewModel1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
        }
        termiusTrialExpiredViewModel1.getHeaderText().observe((LifecycleOwner)this, new Observer() {
            public final void onCurrencyChanged(String c) {
                AppCompatTextView appCompatTextView = (AppCompatTextView)_$_findCachedViewById(R.id.currency_sign);
                Intrinsics.checkExpressionValueIsNotNull((Object)appCompatTextView, "currency_sign");
                // The header-text LiveData drives the currency sign, and a null value falls back
                // to "$".
                appCompatTextView.setText((CharSequence)((c != null) ? c : "$"));
            }

            @Override
            public void onChanged(Object o) {
                onCurrencyChanged((String) o);
            }
        });
    }

    private final void watchPriceText() {
        ((AppCompatTextView)_$_findCachedViewById(R.id.premium_adv_price))
                .addTextChangedListener((TextWatcher)new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keep the currency sign at half the price text size
                AppCompatTextView appCompatTextView = (AppCompatTextView)_$_findCachedViewById(R.id.currency_sign);
                AppCompatTextView appCompatTextView1 = (AppCompatTextView)_$_findCachedViewById(R.id.premium_adv_price);
                Intrinsics.checkExpressionValueIsNotNull((Object)appCompatTextView1, "premium_adv_price");
                // Unit 0 is COMPLEX_UNIT_PX, which matches getTextSize because that returns
                // pixels. For example, a 48px price gives a 24px sign.
                appCompatTextView.setTextSize(0, (float)(appCompatTextView1.getTextSize() / 2));
            }
        });
    }

    /**
     * Returns the cached view for an id, or looks it up under getView() and stores it. Returns
     * null without caching while the fragment has no view.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View)this._$_findViewCache.get(Integer.valueOf(id));
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this._$_findViewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    public void _$_clearFindViewByIdCache() {
        if (this._$_findViewCache != null) {
            this._$_findViewCache.clear();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity it = this.getActivity();
        if (it != null) {
            // ViewModelProviders.of(activity) scopes the model to the activity, so other fragments
            // of that activity get the same instance.
            ViewModel model = ViewModelProviders.of(it).get(TermiusTrialExpiredViewModel.class);
            Intrinsics.checkExpressionValueIsNotNull((Object)model, "ViewModelProviders.of(it\u2026redViewModel::class.java)");
            this.viewModel = (TermiusTrialExpiredViewModel)model;
        }

        return inflater.inflate(R.layout.premium_price_plan_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached views of the destroyed hierarchy makes a recreated view get looked
        // up fresh.
        this._$_clearFindViewByIdCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // The watcher is attached before subscribing, so any price set by the observer also
        // resizes the currency sign.
        this.watchPriceText();
        this.observeViewModel();
    }
}
