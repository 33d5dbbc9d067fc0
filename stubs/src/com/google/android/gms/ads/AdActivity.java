// Stand-in for the mobile ads SDK's full-screen ad activity: a plain dark screen saying "Ad" that covers the
// app while a rewarded video "plays" for a second, then grants the reward and closes.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdActivity extends Activity {
    // The listener of the video being shown, handed on by MobileAds' ad
    static RewardedVideoAdListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Ad");
        text.setTextSize(48);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.DKGRAY);
        text.setGravity(Gravity.CENTER);
        setContentView(text);
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        text.postDelayed(() -> {
            listener.onRewarded(new RewardItem() {
            });
            finish();
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listener.onRewardedVideoAdClosed();
    }
}
