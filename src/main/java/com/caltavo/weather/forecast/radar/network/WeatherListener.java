package com.caltavo.weather.forecast.radar.network;

public interface WeatherListener {
    /** message is the forecast JSON, siteLink the URL it came from. */
    void onSuccess(RequestType requestType, String message, String siteLink);

    /** code is the HTTP status, or -1 when there was no answer. */
    void onFailure(RequestType requestType, int code, String message);
}
