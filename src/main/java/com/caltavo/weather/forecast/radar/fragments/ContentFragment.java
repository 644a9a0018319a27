package com.caltavo.weather.forecast.radar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.utils.AdManager;
import com.caltavo.weather.forecast.radar.weather.AdCache;

/**
 * A page holding the main banner; nothing in the program creates it yet.
 */
public class ContentFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_banner, container, false);
    }

    /** Puts the cached main banner into this page's banner container. */
    public void refreshBannerAd() {
        if (getView() != null) {
            AdManager.addAdView((LinearLayout) getView().findViewById(R.id.ll_banner), AdCache.mainBanner);
        }
    }
}
