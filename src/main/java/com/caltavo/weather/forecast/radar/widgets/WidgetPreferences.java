/*
 * Reads the three widget settings once into an immutable snapshot. The constructor is private, so
 * getWidgetPreferences is the only way to build one.
 */
package com.caltavo.weather.forecast.radar.widgets;

import android.content.Context;

import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.utility.SharedPreference;

/**
 * The settings the widgets draw with: "C"/"F", "12h"/"24h", and the drawer's dark background.
 */
public class WidgetPreferences {
    public final String temperatureUnit;
    public final String timeFormat;
    public final boolean darkBackground;

    private WidgetPreferences(String temperatureUnit, String timeFormat, boolean darkBackground) {
        this.temperatureUnit = temperatureUnit;
        this.timeFormat = timeFormat;
        this.darkBackground = darkBackground;
    }

    public static WidgetPreferences getWidgetPreferences(Context context) {
        // The unit follows WeatherFormatter.isFahrenheit, the time format follows the 12-hour
        // flag, and the dark background is false when the setting was never saved.
        return new WidgetPreferences(
                WeatherFormatter.isFahrenheit(context) ? "F" : "C",
                PreferenceHelper.getBooleanSPR("KEY_FORMAT_TIME_12H", context) ? "12h" : "24h",
                SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false));
    }
}
