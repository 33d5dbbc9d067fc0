/*
 * Shows one full-screen interstitial ad and then leaves. onCreate builds the ad, shows a loading
 * dialog and starts the load. The listener shows the ad as soon as it has loaded. Both closing the
 * ad and a failed load end in the same exit path. That exit reads the "isfirst" extra: when it is
 * true, it opens MainActivity before finishing; otherwise it only finishes and returns to the
 * caller.
 */
package com.hs.gaycamchat.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.hello.hellochat.activities.BaseActivity;
import com.hs.gaycamchat.R;

public class AdInterstitialActivity extends BaseActivity{

    private InterstitialAd mInterstitialAd;

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.ad_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        // The ad has to exist before loadInterstitial runs, because the listener's onAdLoaded
        // calls show on this field.
        mInterstitialAd = newInterstitialAd();
        showProgressDialog(R.string.dlg_ad_loading);
        loadInterstitial();

    }

    private void loadInterstitial() {
        // Load the interstitial ad.


        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }


    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                hideProgressDialog();
                // The ad is shown right away, so it appears as soon as loading ends and never
                // waits for user action.
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                hideProgressDialog();
                // A failed load reuses the close handling, so the user still moves on instead of
                // being left on an empty screen.
                onAdClosed();

            }

            @Override
            public void onAdClosed() {

                 // LoginActivity passes true here, so a first entry continues to MainActivity.
                 // Other launches default to false and simply close.
                 boolean isfirst = getIntent().getBooleanExtra("isfirst",false);
                 if(isfirst) {

                     Intent intent = new Intent(AdInterstitialActivity.this, MainActivity.class);
                     startActivity(intent);
                     finish();
                 }
                else
                 {
                     finish();
                 }

            }
        });
        return interstitialAd;
    }
}
