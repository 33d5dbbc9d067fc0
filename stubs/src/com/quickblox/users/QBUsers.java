// Stand-in for the QuickBlox SDK's QBUsers: user requests answered by the in-process StandInServer.
package com.quickblox.users;

import com.quickblox.StandInServer;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

public final class QBUsers {
    private QBUsers() {
    }

    public static Performer<QBUser> signIn(final QBUser user) {
        return StandInServer.performer(() -> StandInServer.serveSignIn(user));
    }

    public static Performer<QBUser> signUp(final QBUser user) {
        return StandInServer.performer(() -> StandInServer.serveSignUp(user));
    }

    public static Performer<QBUser> updateUser(final QBUser user) {
        return StandInServer.performer(() -> StandInServer.serveUpdateUser(user));
    }

    public static Performer<QBUser> getUser(final int id) {
        return StandInServer.performer(() -> {
            QBUser user = StandInServer.user(id);
            if (user == null) {
                throw new QBResponseException("Not found");
            }
            return user;
        });
    }

    public static Performer<Void> deleteUser(final int id) {
        return StandInServer.performer(() -> {
            StandInServer.serveDeleteUser(id);
            return null;
        });
    }
}
