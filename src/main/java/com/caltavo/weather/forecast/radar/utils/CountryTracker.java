package com.caltavo.weather.forecast.radar.utils;

import android.content.Context;

import com.caltavo.weather.forecast.radar.database.PreferenceHelper;

/**
 * Remembers the country the IP lookup placed the user in (KEY_COUNTRY).
 */
public class CountryTracker {

    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }
}
