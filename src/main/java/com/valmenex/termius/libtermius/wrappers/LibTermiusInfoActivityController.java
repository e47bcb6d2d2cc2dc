/*
 * Serializes connection prompts so that one SSH session at a time gets its keyboard-interactive
 * screen, or has its host chain started. Requests sit in a shared queue whose head is the one
 * being served. runOpener either serves a request at once (its session matches the head) or
 * appends it. close drops the head and serves the next. Serving a request either passes a chaining
 * host's list to SessionManager or starts KeyboardInteractiveRequestActivity in a new task, with
 * the request's values both as intent extras and in a static field on that activity class.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LibTermiusInfoActivityController {

    /**
     * Head of the queue is the request currently being served. Both public methods that touch it
     * are synchronized, so a check-then-add in runOpener cannot interleave with a poll in close.
     */
    private Queue<InfoActivityRequest> mRequestQueue = new ConcurrentLinkedQueue<>();

    /**
     * Hands the whole host list and the request to the SessionManager singleton; no activity is
     * started on this path.
     */
    private void performChain(InfoActivityRequest request) {
        ArrayList<Host> hostList = request.getChainingHost().getHostList();
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.connectHostChainSession(hostList, request);
    }

    /**
     * Nothing happens when the application context is null, and the request stays wherever it is
     * in the queue.
     */
    private void performTask(InfoActivityRequest request) {
        Context context = TermiusApplication.getAppContext();
        if (context != null) {
            if (request.getChainingHost() != null) {
                performChain(request);
            } else {
                Intent intent = new Intent(context, KeyboardInteractiveRequestActivity.class);
                Bundle settings = new Bundle();
                settings.putString("message", request.getMessage());
                settings.putBoolean("isTerminalSession", request.isTerminalSession());
                settings.putBoolean("isShowLogs", request.isShowLogs());
                // The id is an Integer that may be null, and putInt takes a primitive int, so
                // unboxing null here would throw; the key is simply absent for unchained sessions.
                if (request.getHostChainSessionId() != null) {
                    settings.putInt("hostChainSessionId", request.getHostChainSessionId());
                }
                settings.putParcelable("extra_host_id",
                        request.getSshOptions().getConnection());
                settings.putInt("extra_session_id",
                        request.getSshOptions().getSessionId());
                settings.putParcelable("handler",
                        request.getSshOptions().getInfoReceiver());
                settings.putParcelable("chaining_host",
                        request.getSshOptions().getCurrentHost());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(request.getAction());
                intent.putExtras(settings);
                // The dialog info's chained flag is derived from the same null test, so it is true
                // exactly when the hostChainSessionId extra was written.
                KeyboardInteractiveRequestActivity.sDialogInfo = new ConnectionDialogInfo(
                        request.getSshOptions().getConnection(),
                        request.getSshOptions().getSessionId(),
                        request.getSshOptions().getCurrentHost(),
                        request.getAction(),
                        request.getMessage(),
                        request.isTerminalSession(),
                        request.isShowLogs(),
                        request.getHostChainSessionId() != null,
                        request.getSshOptions().getInfoReceiver());
                Logger.log("--- Start KeyboardRequestActivity");
                context.startActivity(intent);
            }
        }
    }

    /**
     * Assumes the head was the request being served. Example: queue [A(session 5), B(session 7)],
     * close removes A and immediately serves B; with an empty queue both calls are no-ops.
     */
    public synchronized void close() {
        mRequestQueue.poll();
        InfoActivityRequest request = mRequestQueue.peek();
        if (request != null) {
            performTask(request);
        }
    }

    /**
     * Returns false only when an "action_success" request is dropped; any other request is either
     * served or queued and yields true.
     */
    public synchronized boolean runOpener(InfoActivityRequest requestQueue) {
        Logger.log("--- runOpener with request: %s", requestQueue);
        InfoActivityRequest request = null;
        // A success action is only handled when a request for the same session is queued
        if (requestQueue.getAction().equals("action_success")) {
            boolean isShowLogsActivity = false;
            // Matches on session id against every queued entry, not just the head.
            for (InfoActivityRequest r : mRequestQueue) {
                if (r.getSshOptions().getSessionId() == requestQueue.getSshOptions().getSessionId()) {
                    isShowLogsActivity = true;
                    break;
                }
            }
            if (!isShowLogsActivity) {
                return false;
            }
        }
        // On an empty queue the new request becomes the head. The test below then compares it with
        // itself, so it is served at once and stays queued until close.
        if ((request = mRequestQueue.peek()) == null) {
            mRequestQueue.add(requestQueue);
            request = requestQueue;
        }
        // Example: head is session 5. A request for session 7 is appended and waits. Another
        // request for session 5 is served directly without being enqueued, replacing what the
        // head's session shows.
        if (request.getSshOptions().getSessionId() != requestQueue.getSshOptions().getSessionId()) {
            mRequestQueue.add(requestQueue);
        } else {
            performTask(requestQueue);
        }
        return true;
    }

    public static class InfoActivityRequest {
        private String mAction;
        private String mMessage;
        private SshOptions mSshOptions;
        private boolean mIsTerminalSession;
        private boolean mIsShowLogs;
        private ChainingHost mChainingHost;

        public InfoActivityRequest(String action,
                                   String message,
                                   boolean isTerminalSession,
                                   boolean isShowLogs,
                                   SshOptions sshOptions) {
            this.mAction = action;
            this.mMessage = message;
            this.mSshOptions = sshOptions;
            this.mIsTerminalSession = isTerminalSession;
            this.mIsShowLogs = isShowLogs;
        }

        public InfoActivityRequest(
                String action,
                String message,
                boolean isTerminalSession,
                boolean isShowLogs,
                SshOptions sshOptions,
                ChainingHost chainingHost) {
            this(action, message, isTerminalSession, isShowLogs, sshOptions);
            this.mChainingHost = chainingHost;
        }

        public String getAction() {
            return mAction;
        }

        public ChainingHost getChainingHost() {
            return mChainingHost;
        }

        /**
         * May return null; that value selects the unchained branch in performTask.
         */
        public Integer getHostChainSessionId() {
            return mSshOptions.getHostChainSessionId();
        }

        public String getMessage() {
            return mMessage;
        }

        public SshOptions getSshOptions() {
            return mSshOptions;
        }

        public boolean isShowLogs() {
            return mIsShowLogs;
        }

        public boolean isTerminalSession() {
            return mIsTerminalSession;
        }

        @Override
        public String toString() {
            return "InfoActivityRequest{" +
                    "mAction='" + mAction + '\'' +
                    ", mMessage='" + mMessage + '\'' +
                    ", mSshOptions=" + mSshOptions +
                    ", mIsTerminalSession=" + mIsTerminalSession +
                    ", mIsShowLogs=" + mIsShowLogs +
                    '}';
        }
    }
}
