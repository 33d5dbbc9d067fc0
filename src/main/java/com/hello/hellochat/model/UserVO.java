/*
 * Holds three strings, a user key, a date and a user name, with plain getters and setters; nothing
 * here parses or checks them.
 */
package com.hello.hellochat.model;

public class UserVO {
    private String userKey;
    private String date;
    private String userName;

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
