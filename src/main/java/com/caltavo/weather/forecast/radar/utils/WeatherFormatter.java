package com.caltavo.weather.forecast.radar.utils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Forecast parsing and the texts the pages, widgets and notifications show, in the units chosen
 * on the setup screen. The forecast comes in °F, mph, hPa and inches.
 */
public class WeatherFormatter {
    private static final int[] MOON_ICONS = {R.drawable.ic_moon_0, R.drawable.ic_moon_1, R.drawable.ic_moon_2,
            R.drawable.ic_moon_3, R.drawable.ic_moon_4, R.drawable.ic_moon_5, R.drawable.ic_moon_6,
            R.drawable.ic_moon_7};

    public static double toCelsius(double fahrenheit) {
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    public static boolean isFahrenheit(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FAHRENHEIT_TEMPERATURE", context);
    }

    /** "21°", in °F or °C as chosen. */
    public static String formatTemperature(Context context, double fahrenheit) {
        return Math.round(isFahrenheit(context) ? fahrenheit : toCelsius(fahrenheit)) + "\u00B0";
    }

    /** key_wind_speed_unit: 0 km/h, 1 mi/h, 2 m/s. */
    public static String formatWind(Context context, double mph) {
        switch (PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0)) {
            case 1:
                return Math.round(mph) + " " + context.getString(R.string.distance_mi);
            case 2:
                return String.format(Locale.getDefault(), "%.1f %s", mph * 0.44704, context.getString(R.string.distance_mpers));
            default:
                return Math.round(mph * 1.609344) + " " + context.getString(R.string.distance_km);
        }
    }

    /** key_pressure_unit: 0 mmHg, 1 hPa (default), 2 atm, 3 mbar. */
    public static String formatPressure(Context context, double hPa) {
        switch (PreferenceHelper.getIntSPR("key_pressure_unit", context, 1)) {
            case 0:
                return Math.round(hPa * 0.750062) + " " + context.getString(R.string.mmhg_str);
            case 2:
                return String.format(Locale.getDefault(), "%.2f %s", hPa / 1013.25, context.getString(R.string.atm_str));
            case 3:
                return Math.round(hPa) + " " + context.getString(R.string.mbar_str);
            default:
                return Math.round(hPa) + " " + context.getString(R.string.hpa_str);
        }
    }

    /** key_precipitation_unit: 0 mm, 1 inch. */
    public static String formatPrecipitation(Context context, double inches) {
        if (PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 1) {
            return String.format(Locale.getDefault(), "%.2f %s", inches, context.getString(R.string.inch_str));
        }
        return String.format(Locale.getDefault(), "%.1f %s", inches * 25.4, context.getString(R.string.mm_str));
    }

    /** The summary as shown: trimmed, first letter upper case; "" for none. */
    public static String formatSummary(String summary, Context context) {
        return summary == null ? "" : capitalize(summary.trim());
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** The forecast JSON as a WeatherEntity, or null when it doesn't parse. */
    public static WeatherEntity parseWeather(String json) {
        try {
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** "UV 5". */
    public static String formatUvIndex(Context context, double uvIndex) {
        return context.getString(R.string.txt_uv_index_format, Math.round(uvIndex));
    }

    /** Moon phase 0..1 (new, first quarter at 0.25, full at 0.5) → ic_moon_0..7. */
    public static int getMoonPhaseIcon(double phase) {
        return MOON_ICONS[(int) Math.round(phase * 8) % 8];
    }

    /** "Rain", "Snow", "Sleet", else "-". */
    public static String formatPrecipType(Context context, String precipType) {
        if ("rain".equalsIgnoreCase(precipType)) return context.getString(R.string.txt_precip_rain);
        if ("snow".equalsIgnoreCase(precipType)) return context.getString(R.string.txt_precip_snow);
        if ("sleet".equalsIgnoreCase(precipType)) return context.getString(R.string.txt_precip_sleet);
        return "-";
    }

    /**
     * The key of R.array.key_language_support spoken in the country (a regional key such as
     * "pt-BR" or a key named as the country, such as "it" for IT, first; then English where it is
     * spoken), else "en".
     */
    public static String getLanguageByCountry(Context context, String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) return "en";
        String[] keys = context.getResources().getStringArray(R.array.key_language_support);
        for (String key : keys) {
            String[] part = key.split("-");
            if (part.length > 1 && part[1].equalsIgnoreCase(countryCode) || key.equalsIgnoreCase(countryCode)) {
                return key;
            }
        }
        Set<String> spoken = new HashSet<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().equalsIgnoreCase(countryCode)) spoken.add(locale.getLanguage());
        }
        if (spoken.contains("en")) return "en";
        for (String key : keys) {
            if (spoken.contains(key)) return key;
        }
        return "en";
    }

    /** Records when the widget was last drawn (KEY_WIDGET_UPDATED_<id>, ms). */
    public static void refreshWidgetState(Context context, int widgetId) {
        PreferenceHelper.saveStringSPR("KEY_WIDGET_UPDATED_" + widgetId, String.valueOf(System.currentTimeMillis()), context);
    }

    /** Records the widget's current size in dp, "width x height" (KEY_WIDGET_SIZE_<id>). */
    public static void formatWidgetLayout(Context context, int widgetId) {
        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId);
        PreferenceHelper.saveStringSPR("KEY_WIDGET_SIZE_" + widgetId,
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) + "x"
                        + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), context);
    }

    /** True when the first address (what the ongoing notification shows) has cached weather. */
    public static boolean isOngoingNotificationReady(Context context) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        return !addresses.isEmpty() && ApplicationModules.getInstance()
                .getWeatherData(context, ApplicationModules.getAddressId(addresses.get(0))) != null;
    }
}
