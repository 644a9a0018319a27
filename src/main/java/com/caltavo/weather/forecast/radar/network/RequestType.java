package com.caltavo.weather.forecast.radar.network;

/**
 * Who asked for a forecast; handed back to the WeatherListener.
 */
public enum RequestType {
    NOTIFI_WEATHER,
    WEATHER
}
