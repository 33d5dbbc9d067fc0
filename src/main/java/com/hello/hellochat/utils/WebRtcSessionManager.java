/*
 * Process-wide holder for the one current call session: CallService stores an incoming session
 * here, and CallActivity reads it on creation. The instance is created lazily inside a
 * synchronized getter.
 */
package com.hello.hellochat.utils;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCSession;

public class WebRtcSessionManager {
    private static WebRtcSessionManager instance;
    private QBRTCSession currentSession;

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager();
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession qbCurrentSession) {
        currentSession = qbCurrentSession;
    }
}
