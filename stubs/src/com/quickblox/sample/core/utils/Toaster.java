// Stand-in for the QuickBlox sample-core Toaster: long toasts on the CoreApp context.
package com.quickblox.sample.core.utils;

import android.support.annotation.StringRes;
import android.widget.Toast;

import com.quickblox.sample.core.CoreApp;

public final class Toaster {
    private Toaster() {
    }

    public static void longToast(String text) {
        Toast.makeText(CoreApp.getInstance(), text, Toast.LENGTH_LONG).show();
    }

    public static void longToast(@StringRes int resId) {
        Toast.makeText(CoreApp.getInstance(), resId, Toast.LENGTH_LONG).show();
    }
}
