/*
 * Connects to the store's in-app billing service and tells a listener whether billing API version
 * 3 is supported for this app's package. startSetup binds the service; the connection callback
 * keeps the binder in mService, checks support and hands an IabResult to the listener. If binding
 * fails, the listener hears at once.
 */
package com.hello.hellochat.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

public class IabHelper {
    /**
     * Codes 0 and 3 come from the billing service; -1001 is this helper's own code for a failed
     * remote call.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;

    private final Context mContext;
    private boolean mDebugLog = false;
    private IInAppBillingService mService;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    // The key would verify the signatures of purchases that this helper's own purchase flow makes: it makes none
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so the bound connection does not hold on to a
        // short-lived activity.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared when the service connection is lost.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // The arguments are the API version, this package and the "inapp" item type; a
                    // response of 0 means supported.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (mDebugLog) Log.d("IabHelper", result.toString());
                listener.onIabSetupFinished(result);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android 5.0 and later reject binding a service through an implicit intent, so the
        // store's package is named.
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no matching service can be bound, and the listener is
        // then told billing is unavailable, with code 3.
        if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    // The activities buy through the billing service themselves and this helper starts no purchase flow,
    // so no activity result is its own.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
