// Stand-in for the mobile ads SDK's reward granted after a rewarded video (the app reads none of it).
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
