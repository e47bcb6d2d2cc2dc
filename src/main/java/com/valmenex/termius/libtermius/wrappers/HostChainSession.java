package com.valmenex.termius.libtermius.wrappers;

import java.util.ArrayList;

/**
 * The port forwards that carry a chain of jump hosts, one per hop, kept under the id of the
 * session they serve.
 */
public class HostChainSession {

    private final ArrayList<PortForwardingSession> mPortForwardingSessions;
    private final int mSessionId;

    public HostChainSession(ArrayList<PortForwardingSession> portForwardingSessions, int sessionId) {
        mPortForwardingSessions = portForwardingSessions;
        mSessionId = sessionId;
    }

    /**
     * The list itself, so hops added to it belong to the chain.
     */
    public ArrayList<PortForwardingSession> getPortForwardingSessions() {
        return mPortForwardingSessions;
    }

    public int getSessionId() {
        return mSessionId;
    }
}
