/*
 * Shows a once-a-day weather panel over other apps for the first stored address. onRunDailyJob
 * runs off the main thread and quits without overlay permission or addresses. It reuses the cached
 * forecast if that is at most 30 minutes old, and otherwise fetches one with the blocking
 * PlainHttpClient and caches it. It then posts show to the main looper, which inflates the panel
 * and adds it to the WindowManager. Every path returns SUCCESS, which keeps the daily job
 * scheduled for the next day.
 */
package com.caltavo.weather.forecast.radar.jobs;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Location;
import com.caltavo.weather.forecast.radar.models.weather.Currently;
import com.caltavo.weather.forecast.radar.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.network.PlainHttpClient;
import com.caltavo.weather.forecast.radar.network.WeatherRequest;
import com.caltavo.weather.forecast.radar.utils.LocationUtils;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.caltavo.weather.forecast.radar.widgets.base.AbstractWidgetProvider;
import com.evernote.android.job.DailyJob;

import java.io.IOException;
import java.util.List;

/**
 * The daily weather news: today's weather for the current address in a small window over other
 * apps (when that permission is granted), with a close control.
 */
public class WeatherNewsJob extends DailyJob {
    /**
     * AppJobCreator matches this tag to build the job, and NewsNotifier uses it to schedule and
     * cancel the job.
     */
    public static final String TAG = "weather_news_job";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so a forecast fetched 45 minutes ago (2,700,000 ms) is
     * refetched, while one fetched 20 minutes ago is reused.
     */
    private static final long MAX_AGE_MS = 30 * 60 * 1000L;

    @Override
    protected DailyJobResult onRunDailyJob(Params params) {
        Context context = getContext();
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (!LocationUtils.canDrawOverlays(context) || addresses.isEmpty()) {
            return DailyJobResult.SUCCESS;
        }
        Address address = addresses.get(0);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
        // If the fetch fails, a stale cached forecast is still shown rather than nothing.
        if (weather == null || System.currentTimeMillis() - weather.getUpdatedTime() > MAX_AGE_MS) {
            WeatherEntity fetched = fetch(context, address);
            weather = fetched != null ? fetched : weather;
        }
        if (weather != null) {
            // A final copy is needed because the lambda cannot capture weather, which may be
            // reassigned above.
            WeatherEntity today = weather;
            // Windows must be added from the main thread, so the view work is posted instead of
            // run here.
            new Handler(Looper.getMainLooper()).post(() -> show(context, address, today));
        }
        return DailyJobResult.SUCCESS;
    }

    /** The forecast from the server, cached for the address; null when there is no answer. */
    private WeatherEntity fetch(Context context, Address address) {
        if (address.getGeometry() == null) {
            return null;
        }
        Location location = address.getGeometry().getLocation();
        try {
            return ApplicationModules.getInstance().saveWeatherResponse(context, address,
                    new PlainHttpClient().fetch(WeatherRequest.url(location.getLat(), location.getLng(), 0L)));
        } catch (IOException e) {
            // An error status or a network failure ends here, and the caller then falls back to
            // the cache.
            return null;
        }
    }

    private void show(Context context, Address address, WeatherEntity weather) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        View view = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
        Currently currently = weather.getCurrently();
        // The first daily entry is taken as today.
        DataDay day = weather.getDaily().getData().get(0);
        ((TextView) view.findViewById(R.id.tv_news_address)).setText(address.getFormatted_address());
        ((TextView) view.findViewById(R.id.tv_news_temperature)).setText(WeatherFormatter.formatTemperature(context, currently.getTemperature())
                + "  " + WeatherFormatter.formatSummary(currently.getSummary(), context));
        ((TextView) view.findViewById(R.id.tv_news_high_low)).setText(context.getString(R.string.txt_news_high_low,
                WeatherFormatter.formatTemperature(context, day.getTemperatureMax()),
                WeatherFormatter.formatTemperature(context, day.getTemperatureMin())));
        ((ImageView) view.findViewById(R.id.iv_news_icon)).setImageResource(
                AbstractWidgetProvider.getSummaryIcon(currently.getSummary(), currently.getIcon()));
        // Only this close control removes the panel, so it stays on screen until it is tapped.
        view.findViewById(R.id.btn_news_close).setOnClickListener(v -> windowManager.removeView(view));
        // From API 26, windows over other apps must use TYPE_APPLICATION_OVERLAY; older versions
        // take TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The panel is full width and as tall as its content; FLAG_NOT_FOCUSABLE leaves key input
        // with the app underneath, so the panel does not block typing.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(view, params);
    }
}
