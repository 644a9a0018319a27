/*
 * Fills the forecast cache for the first stored address. It reads the address list and gives up
 * when there is no first address or that address has no coordinates. Otherwise it queues a Volley
 * forecast request for the current time (time 0), and on success passes the raw JSON to
 * ApplicationModules to store under that address. A failed request is dropped without a retry or a
 * report.
 */
package com.caltavo.weather.forecast.radar.helper;

import android.content.Context;

import com.caltavo.weather.forecast.radar.BaseApplication;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.network.RequestType;
import com.caltavo.weather.forecast.radar.network.WeatherListener;
import com.caltavo.weather.forecast.radar.network.WeatherRequest;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;

import java.util.List;

public class DeviceSettingsHelper {

    /**
     * Fetches and caches the weather of the first address (what the ongoing notification shows),
     * for when WeatherFormatter.isOngoingNotificationReady found none cached.
     */
    public static void prepareOngoingNotification() {
        final Context context = BaseApplication.getInstance().getApplicationContext();
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // The checks run in this order because each one dereferences what the previous one proved
        // non-null, and the request below reads the location.
        if (addresses.isEmpty() || addresses.get(0).getGeometry() == null
                || addresses.get(0).getGeometry().getLocation() == null) {
            return;
        }
        final Address address = addresses.get(0);
        new WeatherRequest(RequestType.WEATHER, new WeatherListener() {
            @Override
            public void onSuccess(RequestType requestType, String message, String siteLink) {
                ApplicationModules.getInstance().saveWeatherResponse(context, address, message);
            }

            @Override
            public void onFailure(RequestType requestType, int code, String message) {
            }
        }).requestWeather(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng(), 0L);
    }
}
