/*
 * Holds shared keys and settings: field names for the JSON custom data stored on each chat user,
 * point amounts, and two static flags that LoginActivity sets on launch.
 */
package com.hello.hellochat.constant;

public class AppConst {

    public static final String USERCUSTOMDATA_NATION        = "user_nation"; // "N" + Country Code
    public static final String USERCUSTOMDATA_GENDER        = "user_gender";    // MEN & WOMEN
    public static final String USERCUSTOMDATA_ISADS         = "user_isads";
    public static final String USERCUSTOMDATA_POINT         = "user_point";
    public static final String USERCUSTOMDATA_LASTCONVERSATION      = "user_lastconversation";

    /**
     * These Integer fields are boxed and not final, so any code can reassign them at runtime.
     */
    public static Integer REWARD_ADS_POINT              =   2;
    public static Integer REWARD_ADS_POINT_DOUBLE              =   4;
    public static Integer REWARD_REVIEW                 =   30;
    public static Integer REWARD_OHERGENDER             =   30;
    public static Integer INAPP_500                     =   500;
    public static Integer INAPP_1200                    =   1200;
    public static Integer INAPP_2500                    =   2500;
    public static Integer INAPP_6500                    =   6500;
    public static Integer INAPP_14000                   =   14000;
    public static Integer INAPP_33000                   =   33000;

    public static Integer SELECT_GENDER                 =   30;
    public static Integer INIT_POINT                    =   100;
    public static Integer LASTCONVERSATION_CALL_POINT   =   100;
    /**
     * LoginActivity sets this to true when two or more whole days have passed since the first
     * launch.
     */
    public static boolean POPUPADVISIBLE                =   false;          //팝업광고 visible
    /**
     * LoginActivity sets this to true when the elapsed day count reaches the threshold stored
     * under "isdayenergy".
     */
    public static boolean DAYENERGY                     =   false;          //n일째
}
