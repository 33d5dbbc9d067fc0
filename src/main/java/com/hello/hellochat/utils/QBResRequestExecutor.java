/*
 * Thin wrapper over the QBUsers calls for sign-up, sign-in, profile update and account deletion:
 * each method builds the request and runs it asynchronously, passing the caller's callback
 * through. It keeps no state, so one shared instance serves every screen.
 */
package com.hello.hellochat.utils;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

public class QBResRequestExecutor {

    public void signUpNewUser(QBUser newQbUser, QBEntityCallback<QBUser> callback) {
        QBUsers.signUp(newQbUser).performAsync(callback);
    }

    public void signInUser(QBUser currentQbUser, QBEntityCallback<QBUser> callback) {
        QBUsers.signIn(currentQbUser).performAsync(callback);
    }

    public void updateInUser(QBUser currentQbUser, QBEntityCallback<QBUser> callback) {
        QBUsers.updateUser(currentQbUser).performAsync(callback);
    }

    public void deleteCurrentUser(int currentQbUserID, QBEntityCallback<Void> callback) {
        QBUsers.deleteUser(currentQbUserID).performAsync(callback);
    }
}
