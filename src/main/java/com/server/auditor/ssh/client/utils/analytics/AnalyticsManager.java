/*
 * A single shared instance backs every caller. Its tracking, reporting and flush methods have
 * empty bodies, so they have no effect and can be called in any order. The three query methods
 * give fixed answers: the feature code as decimal text, and null for both the session id and the
 * device id.
 */
package com.server.auditor.ssh.client.utils.analytics;

import com.server.auditor.ssh.client.models.connections.Connection;

// Stand-in for the product-analytics client: no events are collected or sent.
public final class AnalyticsManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final AnalyticsManager INSTANCE = new AnalyticsManager();

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return INSTANCE;
    }

    public void trackSyncFailure(int statusCode) {
    }

    public void trackConnect(Connection connection, String type) {
    }

    public void reportConnectionStarted(Connection connection, String type) {
    }

    public void reportConnectionSucceeded(Connection connection, String type) {
    }

    public void sendConnectionFailedEvent(Connection connection, String type) {
    }

    public void reportTrialRegistration(String login, String featureName) {
    }

    /** The feature code as text; there is no analytics naming. */
    public String getFeatureName(int featureType) {
        // For example, feature code 3 gives "3", and a negative code keeps its minus sign.
        return String.valueOf(featureType);
    }

    /** No analytics session exists. */
    public Long getSessionId() {
        // The result is a boxed null, so a caller that unboxes it to long gets a
        // NullPointerException.
        return null;
    }

    /** No analytics device id exists. */
    public String getDeviceId() {
        return null;
    }

    public void trackLogin(AvoTracker.AppType appType, String login) {
    }

    public void trackWelcomeShown() {
    }

    public void trackWelcomeSkipped() {
    }

    public void reportOwnerFlag(AvoTracker.OwnerFlag ownerFlag) {
    }

    public void reportSubscriptionPeriod(AnalyticsEvents.SubscriptionPeriod period) {
    }

    public void sendLastPlanPageReachedEvent() {
    }

    public void sendTeamPlanButtonTapEvent() {
    }

    public void flush() {
    }
}
