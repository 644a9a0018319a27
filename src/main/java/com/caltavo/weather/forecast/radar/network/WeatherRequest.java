package com.caltavo.weather.forecast.radar.network;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.caltavo.weather.forecast.radar.AppConfig;
import com.caltavo.weather.forecast.radar.BaseApplication;

import java.util.Locale;

/**
 * One forecast request to the forecast server, through the application's Volley queue.
 */
public class WeatherRequest {
    private final RequestType requestType;
    private final WeatherListener listener;

    public WeatherRequest(RequestType requestType, WeatherListener listener) {
        this.requestType = requestType;
        this.listener = listener;
    }

    /** The forecast URL setting for a point; time: unix seconds, 0 for now. */
    public static String url(double lat, double lng, long time) {
        return String.format(Locale.US, "%s?lat=%.6f&lng=%.6f&time=%d", AppConfig.forecastUrl(), lat, lng, time);
    }

    /** time: unix seconds, 0 for now. */
    public void requestWeather(double lat, double lng, long time) {
        final String url = url(lat, lng, time);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> listener.onSuccess(requestType, response, url),
                error -> listener.onFailure(requestType,
                        error.networkResponse != null ? error.networkResponse.statusCode : -1,
                        error.getMessage() != null ? error.getMessage() : error.toString()));
        BaseApplication.getInstance().addToRequestQueue(request, requestType.name());
    }
}
