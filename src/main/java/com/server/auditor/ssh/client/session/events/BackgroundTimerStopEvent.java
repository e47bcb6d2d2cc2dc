package com.server.auditor.ssh.client.session.events;

/**
 * Bus event: stops the timer that closes sessions while the app is in the background.
 */
public class BackgroundTimerStopEvent {
}
