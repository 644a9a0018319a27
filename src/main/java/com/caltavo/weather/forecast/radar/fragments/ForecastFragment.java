package com.caltavo.weather.forecast.radar.fragments;

/**
 * A page for the main banner, as ContentFragment; nothing in the program creates it.
 */
public class ForecastFragment extends ContentFragment {
}
