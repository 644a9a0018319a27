/*
 * Turns one device fix into the stored current address. onStartCommand uses the last known fix or
 * asks for a single update on the main looper. onLocationChanged then queues a reverse lookup at
 * the place-search server, and both its success and error callbacks reach saveCurrentAddress,
 * which stores the Address and calls finish. The disabled-provider and no-permission paths call
 * finish too, so the broadcast also goes out when no location was found.
 */
package com.caltavo.weather.forecast.radar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.caltavo.weather.forecast.radar.AppConfig;
import com.caltavo.weather.forecast.radar.BaseApplication;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Geometry;
import com.caltavo.weather.forecast.radar.models.location.Location;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Finds the device's place: one fix from LocationManager (GPS, else network), named by a reverse
 * lookup at the place-search server, stored as the current address (KEY_OBJECT_ADDRESS). Then it
 * sends ACTION_LOCATION_UPDATED (MainActivity rebuilds its pages) and stops.
 */
public class LocationService extends Service implements LocationListener {
    private static final String ACTION_LOCATION_UPDATED = "com.droidteam.weather.location.service";

    /**
     * Kept in a field so onDestroy can cancel a single update that was requested but has not yet
     * arrived.
     */
    private LocationManager locationManager;

    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS wins whenever it is on; otherwise the network provider is chosen even if it is also
        // off, which the next check catches.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            if (!locationManager.isProviderEnabled(provider)) {
                finish();
                return START_NOT_STICKY;
            }
            // A cached fix answers at once; a single update is requested only when the provider
            // has none, and it arrives in onLocationChanged.
            android.location.Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                onLocationChanged(last);
            } else {
                locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // No location permission: nothing to find.
            finish();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(android.location.Location fix) {
        final double lat = fix.getLatitude();
        final double lng = fix.getLongitude();
        // Locale.US keeps a dot as the decimal separator whatever the device language, so 48.85837
        // becomes 48.858370 rather than 48,858370, which would break the comma-separated latlng
        // pair.
        String url = String.format(Locale.US, "%s?latlng=%.6f,%.6f", AppConfig.placeSearchUrl(), lat, lng);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> saveCurrentAddress(lat, lng, placeName(response)),
                error -> saveCurrentAddress(lat, lng, null));
        BaseApplication.getInstance().addToRequestQueue(request, "LocationService");
    }

    /** The first result's formatted_address, or null. */
    private static String placeName(String response) {
        try {
            // Bad JSON, a missing results array, or a missing or non-text formatted_address all
            // throw runtime exceptions and give null.
            JsonArray results = new Gson().fromJson(response, JsonObject.class).getAsJsonArray("results");
            return results.size() > 0 ? results.get(0).getAsJsonObject().get("formatted_address").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void saveCurrentAddress(double lat, double lng, String name) {
        // Without a name, the label is the coordinates to four decimals, so 48.858370, 2.294481
        // becomes "48.8584, 2.2945"; false means this is not the ad page.
        Address address = new Address(name != null ? name : String.format(Locale.US, "%.4f, %.4f", lat, lng), false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        address.isCurrentAddress = true;
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this);
        finish();
    }

    private void finish() {
        // Sent on every finish, so receiving it does not by itself mean a new address was stored.
        sendBroadcast(new Intent(ACTION_LOCATION_UPDATED));
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
