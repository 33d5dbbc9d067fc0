// Stand-in for the QuickBlox sample-core GooglePlayServicesHelper. Play services are not present here;
// the check always passes so the app goes on.
package com.quickblox.sample.core.gcm;

import android.app.Activity;

public class GooglePlayServicesHelper {
    public GooglePlayServicesHelper() {
    }

    public boolean checkPlayServicesAvailable(Activity activity) {
        return true;
    }
}
