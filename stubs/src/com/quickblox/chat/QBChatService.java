// Stand-in for the QuickBlox SDK's QBChatService: the chat login of this device, checked by StandInServer.
package com.quickblox.chat;

import com.quickblox.StandInServer;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.model.QBUser;

public class QBChatService {
    private static final QBChatService INSTANCE = new QBChatService();

    private QBChatService() {
    }

    public static QBChatService getInstance() {
        return INSTANCE;
    }

    public void login(final QBUser user, QBEntityCallback<Void> callback) {
        StandInServer.<Void>performer(() -> {
            StandInServer.serveChatLogin(user);
            return null;
        }).performAsync(callback);
    }

    public QBUser getUser() {
        return StandInServer.chatUser();
    }
}
