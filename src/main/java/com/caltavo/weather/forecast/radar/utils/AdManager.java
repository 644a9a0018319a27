package com.caltavo.weather.forecast.radar.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Creates and loads the app's ads. The listener gets the load result; callers keep the ad
 * (MainActivity and AdCache).
 */
public class AdManager {

    public static AdRequest adRequest = new AdRequest.Builder().build();

    public static InterstitialAd loadInterstitial(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    public static AdView loadBanner(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, adUnitId, AdSize.BANNER, listener);
    }

    public static AdView loadMediumBanner(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, adUnitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    private static AdView loadAdView(Context context, String adUnitId, AdSize adSize, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        return adView;
    }

    /**
     * Moves a cached banner into container. Nothing is added when no banner was loaded
     * (ads off, or no network when the ads were loaded).
     */
    public static void addAdView(LinearLayout container, AdView adView) {
        if (adView == null) {
            return;
        }
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
    }
}
