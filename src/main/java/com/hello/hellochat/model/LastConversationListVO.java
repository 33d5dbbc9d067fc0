/*
 * Extends UserVO with fields for one past-conversation entry: a serial number, a chat date and a
 * recommend flag, each with a plain getter and setter.
 */
package com.hello.hellochat.model;

import java.util.Date;

public class LastConversationListVO extends UserVO {
    private Integer LastConversationSn;
    private Date chatDate;
    private boolean recommendFlag;

    public Integer getLastConversationSn() {
        return LastConversationSn;
    }

    public void setLastConversationSn(Integer recommendSn) {
        this.LastConversationSn = recommendSn;
    }

    public Date getChatDate() {
        return chatDate;
    }

    public void setChatDate(Date chatDate) {
        this.chatDate = chatDate;
    }

    /**
     * Returns Boolean by autoboxing the primitive field, so the result is never null.
     */
    public Boolean getRecommendFlag() {
        return recommendFlag;
    }

    public void setRecommendFlag(boolean recommendFlag) {
        this.recommendFlag = recommendFlag;
    }
}
