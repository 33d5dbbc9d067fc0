// Stand-in for the QuickBlox SDK's QBSessionParameters: who the REST session belongs to.
package com.quickblox.auth.session;

public class QBSessionParameters {
    private final Integer userId;
    private final String userLogin;

    QBSessionParameters(Integer userId, String userLogin) {
        this.userId = userId;
        this.userLogin = userLogin;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUserLogin() {
        return userLogin;
    }
}
