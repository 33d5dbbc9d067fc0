// Stand-in for the QuickBlox sample-core CoreApp: the Application that the helpers below use.
package com.quickblox.sample.core;

import android.app.Application;

public class CoreApp extends Application {
    private static CoreApp instance;

    public static CoreApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
