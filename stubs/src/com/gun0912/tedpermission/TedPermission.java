// Stand-in for the TedPermission library: reports which asked permissions are already granted; asks the user nothing.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    // The stand-in asks the user nothing, so it shows no message either
    public TedPermission setDeniedMessage(String deniedMessage) {
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions == null ? new String[0] : permissions;
        return this;
    }

    /**
     * No permission is requested from the user: denied ones are reported at once, where the
     * library first shows the system request dialog.
     */
    public void check() {
        final ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        final PermissionListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target == null) return;
            if (denied.isEmpty()) target.onPermissionGranted();
            else target.onPermissionDenied(denied);
        });
    }
}
