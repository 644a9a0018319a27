// Plain stand-in for the ad SDK (com.google.android.gms.ads): every load ends in "no fill" on the main looper; nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.noFill(adListener);
    }

    /** Never loaded: every load fails. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing: an ad that never loaded is not shown. */
    public void show() {
    }
}
