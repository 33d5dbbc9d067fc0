/*
 * Wraps one LastConversationListVO for use as a list item. The setter and getter store and return
 * the same reference.
 */
package com.hello.hellochat.item;

import com.hello.hellochat.model.LastConversationListVO;

public class LastConversationListItem {

    private LastConversationListVO chatHistoryListVO;

    public void setChatHistoryListVO(LastConversationListVO LastConversationListVO) {
        this.chatHistoryListVO = LastConversationListVO;
    }

    public LastConversationListVO getChatHistoryListVO() {
        return chatHistoryListVO;
    }
}
