// Stand-in for the QuickBlox SDK's QBSessionManager: reports the user of the last sign-in or sign-up.
package com.quickblox.auth.session;

import com.quickblox.StandInServer;
import com.quickblox.users.model.QBUser;

public class QBSessionManager {
    private static final QBSessionManager INSTANCE = new QBSessionManager();

    private QBSessionManager() {
    }

    public static QBSessionManager getInstance() {
        return INSTANCE;
    }

    public QBSessionParameters getSessionParameters() {
        QBUser user = StandInServer.sessionUser();
        return user == null ? null : new QBSessionParameters(user.getId());
    }
}
