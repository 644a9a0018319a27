package com.caltavo.weather.forecast.radar.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * The app's settings and cache, in one SharedPreferences file. Every value is kept as a string
 * (booleans and ints as their text, objects as Gson JSON), so a key can be read by any getter
 * whoever wrote it.
 */
public class PreferenceHelper {
    private static final String FILE_NAME = "weather_preferences";
    private static final long OPA_GAP_MS = 10 * 60 * 1000L;
    private static final long GIFT_GAP_MS = 2 * 60 * 1000L;

    public PreferenceHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** The stored text, or null. */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return Boolean.parseBoolean(getStringKey(key, context));
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        String value = getStringKey(key, context);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        try {
            return Integer.parseInt(getStringKey(key, context));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static long getLong(String key, Context context) {
        try {
            return Long.parseLong(getStringKey(key, context));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(value), context);
    }

    /** The object stored under key, or null when there is none or it doesn't parse. */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        if (json == null) return null;
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** False while the open-app ad was shown less than 10 minutes ago. */
    public static boolean canShowAdsOPA(Context context) {
        return System.currentTimeMillis() - getLong("KEY_TIME_SHOW_ADS_OPA", context) >= OPA_GAP_MS;
    }

    public static void saveTimeShowAdsOPA(Context context, long millis) {
        saveStringSPR("KEY_TIME_SHOW_ADS_OPA", String.valueOf(millis), context);
    }

    /** False while the gift ad was shown less than 2 minutes ago. */
    public static boolean canShowAdsGift(Context context) {
        return System.currentTimeMillis() - getLong("KEY_TIME_SHOW_ADS_GIFT", context) >= GIFT_GAP_MS;
    }

    public static void saveTimeShowAdsGift(Context context, long millis) {
        saveStringSPR("KEY_TIME_SHOW_ADS_GIFT", String.valueOf(millis), context);
    }

    /** Marks (or clears) that the current address's weather must be fetched again. */
    public static void saveKeyWeatherDataCurAllChange(Context context, boolean needUpdate) {
        saveBooleanSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", needUpdate, context);
    }
}
