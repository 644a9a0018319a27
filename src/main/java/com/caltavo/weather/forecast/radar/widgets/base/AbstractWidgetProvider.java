package com.caltavo.weather.forecast.radar.widgets.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Location;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.network.RequestType;
import com.caltavo.weather.forecast.radar.network.WeatherListener;
import com.caltavo.weather.forecast.radar.network.WeatherRequest;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.caltavo.weather.forecast.radar.widgets.WidgetAddressLoader;
import com.caltavo.weather.forecast.radar.widgets.WidgetHelper;
import com.caltavo.weather.forecast.radar.widgets.WidgetPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the six weather widgets: onUpdate reads the units and draws each widget through
 * updateWidget; the refresh button and a 30-minute alarm fetch the widget's weather, whose
 * answer is cached and redraws every widget.
 */
public abstract class AbstractWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_REFRESH = "com.caltavo.weather.forecast.radar.widget.REFRESH";

    protected WidgetAddressLoader addressLoader;
    protected String temperatureUnit = "C";
    protected String timeFormat = "24h";

    public abstract Class getProviderClass();

    public abstract int getLayoutId(Context context);

    public abstract int getCellHeight();

    public abstract void updateWidget(Context context, AppWidgetManager manager, int widgetId);

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // Each provider's updateWidget takes the units through bindPreferences before it draws.
        for (int widgetId : widgetIds) {
            updateWidget(context, manager, widgetId);
        }
    }

    /** The refresh button and the refresh alarm: fetch the widget's weather now. */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Address address = new WidgetAddressLoader().getAddress(context, WidgetHelper.getWidgetAddressId(context, widgetId), widgetId);
            if (address != null) {
                fetchWeather(context, address);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int widgetId : widgetIds) {
            alarmManager.cancel(refreshIntent(context, -widgetId, widgetId, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    public boolean isNote8(Context context) {
        return Build.MODEL.startsWith("SM-N950");
    }

    public boolean isS8(Context context) {
        return Build.MODEL.startsWith("SM-G950") || Build.MODEL.startsWith("SM-G955");
    }

    /** The drawer's dark background setting. */
    public boolean isHighlight(Context context) {
        return WidgetPreferences.getWidgetPreferences(context).darkBackground;
    }

    /** Today's date, e.g. "Tue, Mar 5", in the given timezone. */
    public String formatDate(Context context, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date());
    }

    /** Takes the units and darkens the background when the dark background is on. */
    public void bindPreferences(Context context, RemoteViews views, int widgetId, WidgetPreferences preferences) {
        temperatureUnit = preferences.temperatureUnit;
        timeFormat = preferences.timeFormat;
        if (preferences.darkBackground) {
            views.setInt(R.id.ll_widget_root, "setBackgroundColor", 0xCC000000);
        }
    }

    /** The no-address message; a tap opens the app. */
    public RemoteViews createEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        views.setViewVisibility(R.id.ll_widget_content, View.GONE);
        views.setViewVisibility(R.id.tv_empty_message, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.ll_widget_root, PendingIntent.getActivity(context, widgetId,
                new Intent(context, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /** Now, in unix seconds shifted by the place's UTC offset (DateFormatter.format reads it as GMT). */
    public int getTimestamp(Address address, WeatherEntity weather) {
        return (int) (System.currentTimeMillis() / 1000L + Math.round(weather.getOffset() * 3600));
    }

    /** The drawable for a forecast icon name ("partly-cloudy-day" → ic_partly_cloudy_day); cloudy when unknown. */
    public static int getSummaryIcon(String summary, String icon) {
        switch (icon == null ? "" : icon) {
            case "clear-day": return R.drawable.ic_clear_day;
            case "clear-night": return R.drawable.ic_clear_night;
            case "rain": return R.drawable.ic_rain;
            case "snow": return R.drawable.ic_snow;
            case "sleet": return R.drawable.ic_sleet;
            case "wind": return R.drawable.ic_wind;
            case "fog": return R.drawable.ic_fog;
            case "partly-cloudy-day": return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night": return R.drawable.ic_partly_cloudy_night;
            default: return R.drawable.ic_cloudy;
        }
    }

    public String formatWind(Context context, double windSpeed) {
        return WeatherFormatter.formatWind(context, windSpeed);
    }

    public void saveWeather(Context context, Address address, WeatherEntity weather) {
        ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weather);
    }

    /** Fetches the address's forecast; the answer is cached and every widget redrawn. */
    public void fetchWeather(Context context, Address address) {
        if (address.getGeometry() == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Location location = address.getGeometry().getLocation();
        new WeatherRequest(RequestType.WEATHER, new WeatherListener() {
            @Override
            public void onSuccess(RequestType requestType, String message, String siteLink) {
                ApplicationModules.getInstance().saveWeatherResponse(appContext, address, message);
                WidgetHelper.refresh(appContext);
            }

            @Override
            public void onFailure(RequestType requestType, int code, String message) {
                // Redraws without the refresh animation.
                WidgetHelper.refresh(appContext);
            }
        }).requestWeather(location.getLat(), location.getLng(), 0L);
    }

    /** The refresh button fetches this widget's weather. */
    public void bindClickIntents(Context context, RemoteViews views, int widgetId) {
        views.setOnClickPendingIntent(R.id.iv_refresh_widget,
                refreshIntent(context, widgetId, widgetId, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Sets, once per widget, an inexact 30-minute alarm that fetches its weather. */
    public void scheduleRefresh(Context context, int widgetId) {
        // The request code -widgetId keeps the alarm apart from the refresh button's intent.
        if (refreshIntent(context, -widgetId, widgetId, PendingIntent.FLAG_NO_CREATE) == null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR,
                    refreshIntent(context, -widgetId, widgetId, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /** A tap on the widget opens the app on its address (SettingActivity hands KEY_LOCATION_WIDGET on). */
    public void bindAddressClick(Context context, RemoteViews views, int widgetId, Address address) {
        Intent intent = new Intent(context, SettingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        views.setOnClickPendingIntent(R.id.ll_widget_root,
                PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private PendingIntent refreshIntent(Context context, int requestCode, int widgetId, int flags) {
        Intent intent = new Intent(context, getProviderClass()).setAction(ACTION_REFRESH)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
