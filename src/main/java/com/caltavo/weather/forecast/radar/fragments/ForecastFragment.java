package com.caltavo.weather.forecast.radar.fragments;

/**
 * A page holding the main banner, as ContentFragment; nothing in the program creates it yet.
 */
public class ForecastFragment extends ContentFragment {
}
