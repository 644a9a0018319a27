package com.caltavo.weather.forecast.radar.network;

/**
 * Location lookups whose answers reach BaseActivity.onLocationLoaded / onLocationError.
 */
public enum NetworkRequest {
    CURRENT_LOCATION_IP
}
