// Stand-in for the QuickBlox SDK's Utils: a stable id for this device.
package com.quickblox.core.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class Utils {
    private static final String PREFS_NAME = "standin_device_id";
    private static final String KEY_DEVICE_ID = "device_id";

    private Utils() {
    }

    public static String generateDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (Utils.class) {
            id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_ID, id).commit();
            }
        }
        return id;
    }
}
