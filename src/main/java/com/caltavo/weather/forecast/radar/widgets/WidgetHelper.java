package com.caltavo.weather.forecast.radar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.widgets.base.AbstractWidgetProvider;
import com.caltavo.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_4x3;
import com.caltavo.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_4x4;
import com.caltavo.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_5x1;
import com.caltavo.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_5x2;
import com.caltavo.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_5x3;
import com.caltavo.weather.forecast.radar.widgets.transparent.WidgetTransparentProvider_5x4;

import java.util.HashMap;
import java.util.Map;

/**
 * The one widget refresh, and which address a widget shows.
 */
public class WidgetHelper {
    private static final long MAX_AGE_MS = 30 * 60 * 1000L;
    private static final long RETRY_MS = 60 * 1000L;
    private static final Map<String, Long> lastFetch = new HashMap<>();
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Redraws every placed widget of the six providers, as their onUpdate does. */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        AbstractWidgetProvider[] providers = {new WidgetTransparentProvider_4x3(), new WidgetTransparentProvider_4x4(),
                new WidgetTransparentProvider_5x1(), new WidgetTransparentProvider_5x2(),
                new WidgetTransparentProvider_5x3(), new WidgetTransparentProvider_5x4()};
        for (AbstractWidgetProvider provider : providers) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider.getClass()));
            if (ids.length > 0) {
                provider.onUpdate(context, manager, ids);
            }
        }
    }

    /** Index in ApplicationModules.getAddressList of the widget's address (KEY_WIDGET_ADDRESS_<id>, default 0). */
    public static int getWidgetAddressId(Context context, int widgetId) {
        return PreferenceHelper.getIntSPR("KEY_WIDGET_ADDRESS_" + widgetId, context, 0);
    }

    /**
     * True when the address's cached weather is missing or older than 30 minutes and no fetch was
     * let through for it in the last minute; a true answer counts as that fetch, so the widgets
     * sharing an address ask once and a failed fetch is not retried at once by the redraw.
     */
    public static synchronized boolean needsRefresh(String addressId) {
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(appContext, addressId);
        long now = System.currentTimeMillis();
        Long last = lastFetch.get(addressId);
        if ((weather == null || now - weather.getUpdatedTime() > MAX_AGE_MS) && (last == null || now - last > RETRY_MS)) {
            lastFetch.put(addressId, now);
            return true;
        }
        return false;
    }
}
