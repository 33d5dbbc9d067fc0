// Stand-in for the QuickBlox SDK's QBCustomObjects: record requests answered by the in-process StandInServer.
package com.quickblox.customobjects;

import com.quickblox.StandInServer;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;

public final class QBCustomObjects {
    private QBCustomObjects() {
    }

    public static Performer<QBCustomObject> createObject(final QBCustomObject object) {
        return StandInServer.performer(() -> StandInServer.serveCreateObject(object));
    }

    public static Performer<QBCustomObject> updateObject(final QBCustomObject object) {
        return StandInServer.performer(() -> StandInServer.serveUpdateObject(object));
    }

    public static Performer<ArrayList<QBCustomObject>> getObjects(final String className,
                                                                 final QBRequestGetBuilder builder) {
        return StandInServer.performer(() -> StandInServer.serveGetObjects(className, builder));
    }
}
