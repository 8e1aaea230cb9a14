/*
 * Logs each banner ad event and requests a fresh ad on the same AdView after a failed load, after
 * the ad is opened, and after it is closed.
 */
package com.melvalia.memes01;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AManager extends AdListener {
    private AdView adView;
    public AManager(AdView adView)
    {
        this.adView=adView;
    }
    @Override
    public void onAdLoaded() {
        L.d("Onload ads");
    }

    @Override
    public void onAdFailedToLoad(int i) {
        L.d("OnFailed to load Interstitial ads");
        // The retry runs on every failure with no delay or limit.
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onAdOpened() {
        L.d("onAdOpened ads");
        adView.loadAd(new AdRequest.Builder().build());

    }
    @Override
    public void onAdLeftApplication() {
        L.d("OnAdleft app ads");
    }
    @Override
    public void onAdClosed() {
        L.d("on ads closed ads");
        adView.loadAd(new AdRequest.Builder().build());
    }
}
