// Stand-in for the QuickBlox SDK's QBRTCClient: creates call sessions and holds the app's call listeners
// (kept by the in-process StandInServer). Signalling only, no media.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;

import java.util.List;

public class QBRTCClient {
    private static QBRTCClient instance;

    private QBRTCClient() {
    }

    public static synchronized QBRTCClient getInstance(Context context) {
        if (instance == null) {
            instance = new QBRTCClient();
        }
        return instance;
    }

    /**
     * conferenceType is ignored in this stub, whereas the SDK keeps it on the new session as the
     * call's audio or video type.
     */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents,
                                                     QBRTCTypes.QBConferenceType conferenceType) {
        QBUser caller = QBChatService.getInstance().getUser();
        return new QBRTCSession(caller == null ? null : caller.getId(), opponents);
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        StandInServer.addCallListener(listener);
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks listener) {
        StandInServer.removeCallListener(listener);
    }

    public void prepareToProcessCalls() {
        StandInServer.processCalls();
    }
}
