package com.caltavo.weather.forecast.radar.news;

import android.content.Context;

import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.jobs.WeatherNewsJob;
import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

/**
 * The weather news switch (KEY_WEATHER_NEWS, off until the user turns it on) and its daily job,
 * run once a day between 7:00 and 8:00.
 */
public class NewsNotifier {
    private static final String KEY_WEATHER_NEWS = "KEY_WEATHER_NEWS";

    /** Stores the off state on first start, so every reader sees an explicit value. */
    public static void initialize(Context context) {
        if (PreferenceHelper.getStringKey(KEY_WEATHER_NEWS, context) == null) {
            PreferenceHelper.saveBooleanSPR(KEY_WEATHER_NEWS, false, context);
        }
    }

    /** While news is on, the daily job is scheduled (replacing an earlier one); when off, none is. */
    public static void schedule(Context context) {
        if (isWeatherNewsEnabled(context)) {
            DailyJob.schedule(new JobRequest.Builder(WeatherNewsJob.TAG).setUpdateCurrent(true),
                    TimeUnit.HOURS.toMillis(7), TimeUnit.HOURS.toMillis(8));
        } else {
            JobManager.instance().cancelAllForTag(WeatherNewsJob.TAG);
        }
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR(KEY_WEATHER_NEWS, context);
    }

    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        PreferenceHelper.saveBooleanSPR(KEY_WEATHER_NEWS, enabled, context);
        schedule(context);
    }
}
