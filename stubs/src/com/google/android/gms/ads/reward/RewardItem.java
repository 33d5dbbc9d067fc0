// Stand-in for the mobile ads SDK's reward granted after a rewarded video.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
