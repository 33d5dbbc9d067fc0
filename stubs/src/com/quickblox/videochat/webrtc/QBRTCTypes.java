// Stand-in for the QuickBlox SDK's QBRTCTypes: call types.
package com.quickblox.videochat.webrtc;

public final class QBRTCTypes {
    private QBRTCTypes() {
    }

    public enum QBConferenceType {
        QB_CONFERENCE_TYPE_VIDEO
    }
}
