// Stand-in for the ad service's interstitial (Google Mobile Ads): it loads like the stand-in AdView,
// fetching nothing, and show() shows nothing and only logs that it was called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private final AdView adView;

    public InterstitialAd(Context context) {
        adView = new AdView(context, null);
    }

    /**
     * Ignores the id; the real class stores it and needs it before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        adView.setAdListener(adListener);
    }

    public void loadAd(AdRequest adRequest) {
        adView.loadAd(adRequest);
    }

    public void show() {
        Log.d("InterstitialAd", "show called");
    }
}
