/*
 * Renders a 5x4 transparent home-screen weather widget for one widget id, using the address stored
 * for that id and the weather the loader returns for it. updateWidget inflates the layout chosen
 * by getLayoutId, applies the shared preferences, and then branches. A missing address yields
 * empty views; a weather entity fills the current conditions, the first day's extremes and moon
 * phase; a null entity shows dashes and may start a network fetch. After either filled branch it
 * binds click intents, refreshes the widget state, formats the widget layout and schedules a
 * refresh, then pushes the views to AppWidgetManager on every path. The unit and clock style come
 * from the inherited temperatureUnit and timeFormat fields, which are not set in this class.
 */
package com.caltavo.weather.forecast.radar.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.utils.DateFormatter;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.caltavo.weather.forecast.radar.widgets.WidgetAddressLoader;
import com.caltavo.weather.forecast.radar.widgets.WidgetHelper;
import com.caltavo.weather.forecast.radar.widgets.WidgetPreferences;
import com.caltavo.weather.forecast.radar.widgets.base.AbstractWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetTransparentProvider_5x4 extends AbstractWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The checks run in a fixed order: isNote8, then isS8, then isHighlight. If more than one
        // is true, the earlier layout wins; if none is, the plain 5x4 layout is used.
        return isNote8(context)?R.layout.view_widget_transparent_5x4_note8:isS8(context)?R.layout.view_widget_transparent_5x4_s8:isHighlight(context)?R.layout.view_widget_transparent_5x4_hl:R.layout.view_widget_transparent_5x4;
    }

    @Override
    public int getCellHeight() {
        return 4;
    }


    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on the first update and reused afterwards by this provider instance.
        if (addressLoader == null) {
            addressLoader = new WidgetAddressLoader();
        }

        // The widget's stored location id is resolved to an Address; a null Address leads to
        // createEmptyViews below.
        int locationId = WidgetHelper.getWidgetAddressId(context, appWidgetId);
        Address address = addressLoader.getAddress(context, locationId, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        WidgetPreferences preferences = WidgetPreferences.getWidgetPreferences(context);

        // Bound to the first RemoteViews; a null address replaces that object on the next lines,
        // so these bindings are sent only with a resolved address.
        bindPreferences(context, remoteViews, appWidgetId, preferences);
        if (address == null) {
            remoteViews = createEmptyViews(context, appWidgetId);
        } else {

            // This id is consulted only in the no-weather branch, by needsRefresh.
            String id = ApplicationModules.getAddressId(address);
            // A null entity selects the dash placeholders; a non-null one supplies every field
            // below.
            WeatherEntity weatherEntity = addressLoader.loadWeather(context, address);
            boolean refresh = false;
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

            if (weatherEntity != null) {
                // A single timestamp derived from the address and forecast drives both time views
                // below.
                int gmtTimestamp = getTimestamp(address, weatherEntity);
                // Replaces the device-zone date written above with the date in the forecast's own
                // time zone.
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.formatSummary(weatherEntity.getCurrently().getSummary(), context));

                // The humidity fraction is scaled and rounded; 0.875 becomes 87.5, which
                // Math.round takes to 88, shown as 88%.
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));

                remoteViews.setImageViewResource(R.id.iv_summary, getSummaryIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Index 0 of the daily data supplies the moon phase here and the max and min
                // below, so that list must not be empty; the phase string is parsed as a double to
                // choose the icon.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                // Each reading is rounded before toCelsius, and the result is rounded
                // again; for example, 71.6 goes in as 72.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
                // Only "12h" gives hh:mm plus a separate AM/PM view; every other value gives HH:mm
                // with the AM/PM view set to empty text.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.format(gmtTimestamp, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.format(gmtTimestamp, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.format(gmtTimestamp, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // Yields "(type) N%": for "0.375", 0.375 times 100 is 37.5, and the int cast
                // truncates it to 37; a null probability is read as "0", and a parse failure
                // appends 0 instead.
                StringBuilder builder = new StringBuilder();
                builder.append("(").append(WeatherFormatter.formatPrecipType(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    String probability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                    builder.append(" ").append((int) (Float.parseFloat(probability) * 100f));
                } catch (NumberFormatException e) {
                    builder.append(" ").append("0");
                }
                builder.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, builder.toString());

                remoteViews.setTextViewText(R.id.tv_wind, formatWind(context, weatherEntity.getCurrently().getWindSpeed()));

                // Persisted only in the weather branch, once every field has been filled from the
                // entity.
                saveWeather(context, address, weatherEntity);
            } else {

                // Starts a fetch only if needsRefresh permits it for this id and a network
                // connection exists; refresh is set only then.
                if (WidgetHelper.needsRefresh(id)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        fetchWeather(context, address);
                        refresh = true;
                    }
                }

                // The no-weather date uses the device clock with a full weekday, full month name
                // and two-digit day, not the forecast time zone.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                // All weather texts fall back to "--" and the summary icon to a fixed cloudy
                // drawable.
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                // Time still follows timeFormat, but from the current device time rather than the
                // forecast-based timestamp.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // These calls run after either branch has filled the fields and before the refresh
            // alarm is set, so they apply with or without weather. This variant alone adds
            // formatWidgetLayout.
            bindClickIntents(context, remoteViews, appWidgetId);
            WeatherFormatter.refreshWidgetState(context, appWidgetId);
            WeatherFormatter.formatWidgetLayout(context, appWidgetId);
            scheduleRefresh(context, appWidgetId);

            // The animated refresh view replaces the static icon only when a fetch began in this
            // call.
            if (refresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Binds the address click last, on the RemoteViews about to be sent.
            bindAddressClick(context, remoteViews, appWidgetId, address);
        }
        // Reached on every path, so the widget receives either empty views or the filled ones.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }


}
