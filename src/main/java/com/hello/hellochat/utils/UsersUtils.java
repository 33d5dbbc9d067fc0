/*
 * Wipes everything the SharedPrefsHelper singleton stores, in one call.
 */
package com.hello.hellochat.utils;

import android.content.Context;

import com.quickblox.sample.core.utils.SharedPrefsHelper;

public class UsersUtils {

    public static void removeUserData(Context context) {
        SharedPrefsHelper.getInstance().clearAllData();
    }
}
