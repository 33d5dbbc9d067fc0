// Stand-in for the QuickBlox SDK's QBRTCSession: one call; its signalling goes through StandInServer.
package com.quickblox.videochat.webrtc;

import com.quickblox.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QBRTCSession {
    private final String sessionId = UUID.randomUUID().toString();
    private final Integer callerId;
    private final List<Integer> opponents;

    QBRTCSession(Integer callerId, List<Integer> opponents) {
        this.callerId = callerId;
        this.opponents = opponents == null ? new ArrayList<Integer>() : new ArrayList<>(opponents);
    }

    public String getSessionID() {
        return sessionId;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return new ArrayList<>(opponents);
    }

    /**
     * The userInfo argument is ignored here and in the other call actions, whereas the SDK sends
     * it with the signal to the other side.
     */
    public void startCall(Map<String, String> userInfo) {
        StandInServer.serveCallAction(this, "start");
    }

    public void acceptCall(Map<String, String> userInfo) {
        StandInServer.serveCallAction(this, "accept");
    }

    public void rejectCall(Map<String, String> userInfo) {
        StandInServer.serveCallAction(this, "reject");
    }

    public void hangUp(Map<String, String> userInfo) {
        StandInServer.serveCallAction(this, "hangUp");
    }
}
