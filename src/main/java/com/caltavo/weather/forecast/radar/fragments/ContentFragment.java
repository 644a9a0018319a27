package com.caltavo.weather.forecast.radar.fragments;

import android.support.v4.app.Fragment;

/**
 * A page for the main banner; nothing in the program creates it, so it has no view.
 */
public class ContentFragment extends Fragment {
    /** Does nothing: the page has no banner to refresh. */
    public void refreshBannerAd() {
    }
}
