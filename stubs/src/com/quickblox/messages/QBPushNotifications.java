// Stand-in for the QuickBlox SDK's QBPushNotifications: events are stored by the in-process StandInServer.
package com.quickblox.messages;

import com.quickblox.StandInServer;
import com.quickblox.core.server.Performer;
import com.quickblox.messages.model.QBEvent;

public final class QBPushNotifications {
    private QBPushNotifications() {
    }

    public static Performer<QBEvent> createEvent(final QBEvent event) {
        return StandInServer.performer(() -> StandInServer.serveCreateEvent(event));
    }
}
