/*
 * Holds trial-expired screen state that must outlive configuration changes: a back-press counter,
 * the basic-plan flag, the selected plan, and observable header, subtitle, button, footer and
 * price texts. The activity writes the counter and the flag. The getters return the mutable
 * LiveData objects themselves, so any holder can post values.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public final class TermiusTrialExpiredViewModel extends ViewModel {
    /**
     * Starts with no value; the activity treats that null as meaning no back press has happened
     * yet.
     */
    private final MutableLiveData<Integer> clickCount = new MutableLiveData<>();
    /**
     * True unless the launching intent says otherwise.
     */
    private boolean showBasicPlan = true;
    /**
     * Null until setSelectedPlan is called.
     */
    private String selectedPlan;
    private final MutableLiveData<String> headerText = new MutableLiveData<>();
    private final MutableLiveData<String> subtitleText = new MutableLiveData<>();
    private final MutableLiveData<String> buttonText = new MutableLiveData<>();
    private final MutableLiveData<String> footerText = new MutableLiveData<>();
    private final MutableLiveData<String> priceText = new MutableLiveData<>();

    public final void setSelectedPlan(String selectedPlan) {
        this.selectedPlan = selectedPlan;
    }

    public final void setShowBasicPlan(boolean showBasicPlan) {
        this.showBasicPlan = showBasicPlan;
    }

    public final MutableLiveData<Integer> getClickCount() {
        return this.clickCount;
    }

    public final boolean getShowBasicPlan() {
        return this.showBasicPlan;
    }

    public final MutableLiveData<String> getHeaderText() {
        return this.headerText;
    }

    public final MutableLiveData<String> getSubtitleText() {
        return this.subtitleText;
    }

    public final MutableLiveData<String> getButtonText() {
        return this.buttonText;
    }

    public final MutableLiveData<String> getFooterText() {
        return this.footerText;
    }

    public final MutableLiveData<String> getPriceText() {
        return this.priceText;
    }
}
