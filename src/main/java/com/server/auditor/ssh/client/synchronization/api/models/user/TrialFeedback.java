/*
 * Payload for feedback sent when a trial ends: a reason code, a notify flag and free text. Gson
 * writes each reason as its enum constant name.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Description:      Object needed to represent all feedback data during trial period closing.
 */

public class TrialFeedback {

    @Expose
    @SerializedName(value = "reason")
    private Reasons mReason;
    @Expose
    @SerializedName(value = "notify")
    private Boolean mNotify;
    @Expose
    @SerializedName(value = "feedback")
    private String mFeedback;

    /**
     * The primitive notify is boxed into mNotify, so objects built here never hold a null notify
     * value.
     */
    public TrialFeedback(Reasons reason, boolean notify, String feedback) {
        mReason = reason;
        mNotify = notify;
        mFeedback = feedback;
    }

    public enum Reasons {
        not_enough, expensive, payment_model, subscribe_later, other;

        @Override
        public String toString() {
            return name();
        }
    }
}
