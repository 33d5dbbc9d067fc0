// Stand-in for the mobile ads SDK's entry point: hands out an offline rewarded video ad per Context, which
// loads at once and shows in AdActivity.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Map;
import java.util.WeakHashMap;

public class MobileAds {
    private static final Map<Context, RewardedVideoAd> instances = new WeakHashMap<>();

    private MobileAds() {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        RewardedVideoAd ad = instances.get(context);
        if (ad == null) {
            ad = new OfflineRewardedVideoAd(context);
            instances.put(context, ad);
        }
        return ad;
    }

    private static class OfflineRewardedVideoAd implements RewardedVideoAd {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Context context;
        private RewardedVideoAdListener listener;
        private boolean loaded;

        OfflineRewardedVideoAd(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest adRequest) {
            // The unit id and request are ignored and the load always succeeds, even with no
            // network, so onRewardedVideoAdFailedToLoad is never called; the SDK fails such loads.
            handler.post(() -> {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) return;
            loaded = false;
            AdActivity.listener = listener;
            context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
