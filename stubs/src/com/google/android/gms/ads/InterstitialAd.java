// Stand-in for the mobile ads SDK's full-screen ad: "loads" and "shows" at once, displays nothing;
// without a network the load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        handler.post(() -> {
            if (network == null || !network.isConnected()) {
                if (adListener != null) adListener.onAdFailedToLoad(2); // the SDK's network error code
                return;
            }
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        // Nothing is displayed and no opened callback comes; the close callback is just posted,
        // where the SDK first shows a full-screen ad.
        handler.post(() -> {
            if (adListener != null) adListener.onAdClosed();
        });
    }
}
