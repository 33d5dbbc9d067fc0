// Stand-in for the QuickBlox sample-core SharedPrefsHelper: key/value storage and the saved user,
// in a SharedPreferences file of its own.
package com.quickblox.sample.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quickblox.sample.core.CoreApp;
import com.quickblox.users.model.QBUser;

public class SharedPrefsHelper {
    private static final String PREFS_NAME = "standin_core_prefs";
    private static final String QB_USER_ID = "qb_user_id";
    private static final String QB_USER_LOGIN = "qb_user_login";
    private static final String QB_USER_PASSWORD = "qb_user_password";
    private static final String QB_USER_FULL_NAME = "qb_user_full_name";
    private static final String QB_USER_CUSTOM_DATA = "qb_user_custom_data";
    private static final String QB_USER_TAGS = "qb_user_tags";

    private static SharedPrefsHelper instance;

    private final Context app;
    private final SharedPreferences prefs;

    private SharedPrefsHelper(Context app) {
        this.app = app;
        this.prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefsHelper getInstance() {
        // A new Application (e.g. the next Robolectric test) gets a helper of its own.
        if (instance == null || instance.app != CoreApp.getInstance()) {
            instance = new SharedPrefsHelper(CoreApp.getInstance());
        }
        return instance;
    }

    public void save(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        put(editor, key, value);
        editor.apply();
    }

    public void saveQbUser(QBUser user) {
        SharedPreferences.Editor editor = prefs.edit();
        put(editor, QB_USER_ID, user.getId());
        put(editor, QB_USER_LOGIN, user.getLogin());
        put(editor, QB_USER_PASSWORD, user.getPassword());
        put(editor, QB_USER_FULL_NAME, user.getFullName());
        put(editor, QB_USER_CUSTOM_DATA, user.getCustomData());
        put(editor, QB_USER_TAGS, user.getTags() == null ? null : user.getTags().getItemsAsString());
        editor.apply();
    }

    public void clearAllData() {
        prefs.edit().clear().apply();
    }

    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
    }
}
