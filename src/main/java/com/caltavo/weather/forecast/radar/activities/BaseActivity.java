package com.caltavo.weather.forecast.radar.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltavo.weather.forecast.radar.BaseApplication;
import com.caltavo.weather.forecast.radar.network.NetworkRequest;
import com.caltavo.weather.forecast.radar.utils.LanguagePrefs;

/**
 * Base of the app's screens: the chosen language, the back chain (back → handleBackKey →
 * finishScreen) and the callbacks of the location lookups, which subclasses override.
 */
public class BaseActivity extends AppCompatActivity implements Response.ErrorListener {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguagePrefs.wrapContext(base));
    }

    public Context getContext() {
        return this;
    }

    public static Context getAppContext() {
        return BaseApplication.getInstance().getApplicationContext();
    }

    @Override
    public void onBackPressed() {
        handleBackKey();
    }

    public void handleBackKey() {
        finishScreen();
    }

    protected void finishScreen() {
        finish();
    }

    /** An IP-location answer; json is the server's reply. */
    public void onLocationLoaded(NetworkRequest requestType, String json, String message) {
    }

    /** A failed location lookup; code is the HTTP status or -1. */
    public void onLocationError(NetworkRequest requestType, int code, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
