/*
 * Application subclass that stores itself in a static field on creation and hands out one lazily
 * built QBResRequestExecutor, so every caller shares the same executor.
 */
package com.hello.hellochat;

import com.hello.hellochat.utils.QBResRequestExecutor;
import com.quickblox.sample.core.CoreApp;

public class App extends CoreApp {
    private static App instance;
    private QBResRequestExecutor qbResRequestExecutor;

    /**
     * Returns null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public synchronized QBResRequestExecutor getQbResRequestExecutor() {
        if (qbResRequestExecutor == null) {
            qbResRequestExecutor = new QBResRequestExecutor();
        }
        return qbResRequestExecutor;
    }
}
