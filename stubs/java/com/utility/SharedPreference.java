// Stand-in for the outside library's com.utility.SharedPreference (static wrapper over one SharedPreferences file).
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

    public enum PreferenceMode {
        MODE_PRIVATE(Context.MODE_PRIVATE);

        final int mode;

        PreferenceMode(int mode) {
            this.mode = mode;
        }
    }

    private static final String FILE_NAME = "utility_preferences";
    private static PreferenceMode preferenceMode = PreferenceMode.MODE_PRIVATE;

    public static void setPreferenceMode(Context context, PreferenceMode mode) {
        preferenceMode = mode;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, preferenceMode.mode);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
