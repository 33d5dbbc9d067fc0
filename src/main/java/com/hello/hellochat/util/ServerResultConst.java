/*
 * Integer result codes for server replies to user creation and nickname checks. Nickname-available
 * is 1 and taken is 0.
 */
package com.hello.hellochat.util;

public class ServerResultConst {

    public static Integer USER_CREATE_FAILED            =   0;
    public static Integer USER_CREATE_CREATED           =   1;
    public static Integer USER_CREATE_ALREADY_EXIST     =   2;

    public static Integer USER_NICKNAME_AVAILABLE       =   1;
    public static Integer USER_NICKNAME_ALREADY_EXIST   =   0;
}
