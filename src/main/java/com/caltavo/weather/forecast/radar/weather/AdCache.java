package com.caltavo.weather.forecast.radar.weather;

import com.caltavo.weather.forecast.radar.utils.AdManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The ads kept across screens. MainActivity loads them (utils.AdManager) and its fragments and
 * dialogs show them; SettingActivity clears them before MainActivity starts.
 */
public class AdCache {

    /** Whether the lock-screen prompt has been shown; MainActivity clears it on each lock-button tap. */
    public static boolean lockScreenPrompted;
    public static InterstitialAd giftInterstitial;
    public static AdView pageBanner;
    public static AdView dialogBanner;
    public static AdView mainBanner;

    /** The interstitial kept from the app's opening. */
    public static class OpenApp {

        public static void clear() {
            giftInterstitial = null;
        }
    }

    public static class Banner {

        public static void clear() {
            pageBanner = null;
            dialogBanner = null;
            mainBanner = null;
        }
    }

    /**
     * Reloads the cached banners every REFRESH_MINUTES clock minutes (MainActivity forwards
     * ACTION_TIME_TICK). Each banner's own listener gets the result, so a failure runs the
     * banner's retry chain again.
     */
    public static class Refresher {

        private static final int REFRESH_MINUTES = 5;
        private static int minutes;

        public static void onTimeTick() {
            if (++minutes < REFRESH_MINUTES) {
                return;
            }
            minutes = 0;
            reload(mainBanner);
            reload(pageBanner);
            reload(dialogBanner);
        }

        private static void reload(AdView banner) {
            if (banner != null) {
                banner.loadAd(AdManager.adRequest);
            }
        }

        public static void clear() {
            minutes = 0;
        }
    }
}
