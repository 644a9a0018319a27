package com.caltavo.weather.forecast.radar.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.caltavo.weather.forecast.radar.database.PreferenceHelper;

import java.util.Locale;

/**
 * The app language: "auto" (the device's) or a key of R.array.key_language_support such as "fr"
 * or "pt-BR".
 */
public class LanguagePrefs {
    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";

    public static String getLanguage(Context context) {
        String language = PreferenceHelper.getStringKey(KEY_LANGUAGE, context);
        return language == null ? "auto" : language;
    }

    public static void setLanguage(Context context, String language) {
        PreferenceHelper.saveStringSPR(KEY_LANGUAGE, language, context);
    }

    /** A context whose configuration has the chosen language; the context itself for "auto". */
    public static Context wrapContext(Context context) {
        String language = getLanguage(context);
        if ("auto".equals(language)) {
            return context;
        }
        String[] part = language.split("-");
        Locale locale = part.length > 1 ? new Locale(part[0], part[1]) : new Locale(language);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
