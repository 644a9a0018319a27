/*
 * Sends a Volley GET to the IP-location URL and passes the raw JSON to the owning BaseActivity,
 * tagged CURRENT_LOCATION_IP, or on failure passes the status and message. The loading flag is set
 * before queuing and cleared in both callbacks, so a call made while a request is pending is
 * dropped, not queued.
 */
package com.caltavo.weather.forecast.radar.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.caltavo.weather.forecast.radar.AppConfig;
import com.caltavo.weather.forecast.radar.BaseApplication;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.activities.BaseActivity;

/**
 * Looks up the device's place by IP (the IP-location server). The JSON answer goes to the
 * activity's onLocationLoaded, a failure to its onLocationError. One request at a time.
 */
public class IpLocationRequester {
    private final BaseActivity activity;
    private boolean loading;

    public IpLocationRequester(BaseActivity activity) {
        this.activity = activity;
    }

    public boolean isLoading() {
        return loading;
    }

    public void requestLocation(Context context) {
        if (loading) return;
        loading = true;
        // Resolved now, before sending, so the error callback has a fallback message even when the
        // Volley error carries none.
        final String failed = context.getString(R.string.msg_ip_location_failed);
        StringRequest request = new StringRequest(Request.Method.GET, AppConfig.ipLocationUrl(),
                response -> {
                    loading = false;
                    activity.onLocationLoaded(NetworkRequest.CURRENT_LOCATION_IP, response, "");
                },
                error -> {
                    loading = false;
                    // A failure with no HTTP response, such as a timeout, reports code -1.
                    activity.onLocationError(NetworkRequest.CURRENT_LOCATION_IP,
                            error.networkResponse != null ? error.networkResponse.statusCode : -1,
                            error.getMessage() != null ? error.getMessage() : failed);
                });
        BaseApplication.getInstance().addToRequestQueue(request, "IpLocationRequester");
    }
}
