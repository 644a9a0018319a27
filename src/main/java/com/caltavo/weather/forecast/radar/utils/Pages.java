package com.caltavo.weather.forecast.radar.utils;

/**
 * The pages the navigation drawer can open.
 */
public class Pages {
    public enum PageType {
        HOME,
        MANAGER_LOCATION,
        WEATHER_FORECAST
    }
}
