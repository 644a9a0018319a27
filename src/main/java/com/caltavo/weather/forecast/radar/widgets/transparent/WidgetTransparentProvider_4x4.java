/*
 * Builds and pushes the 4x4 transparent weather widget for one widget id. It shows the same fields
 * as the 4x3 variant: address, date and clock, summary, temperatures, humidity, UV index, moon
 * phase, precipitation and wind. updateWidget resolves the address through the lazily created
 * addressLoader and loads weather for it. It then either binds live values or shows "--"
 * placeholders and may start a fetch, before binding clicks, scheduling the next refresh and
 * pushing the views. Unlike the 4x3 variant, the device-zone date is set only once an address is
 * found.
 */
package com.caltavo.weather.forecast.radar.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.utils.DateFormatter;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.widgets.WidgetAddressLoader;
import com.caltavo.weather.forecast.radar.widgets.WidgetHelper;
import com.caltavo.weather.forecast.radar.widgets.WidgetPreferences;
import com.caltavo.weather.forecast.radar.widgets.base.AbstractWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetTransparentProvider_4x4 extends AbstractWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first matching device check wins: Note8, then S8, then highlight, with the plain 4x4
        // layout as the fallback.
        return isNote8(context)
                ? R.layout.view_widget_transparent_4x4_note8
                : isS8(context)
                ? R.layout.view_widget_transparent_4x4_s8
                : isHighlight(context)
                ? R.layout.view_widget_transparent_4x4_hl
                : R.layout.view_widget_transparent_4x4;
    }

    @Override
    public int getCellHeight() {
        // Tells the base class that this widget is 4 cells tall.
        return 4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        // Address
        if (addressLoader == null) {
            // Created on the first update and reused by later updates on the same provider
            // instance.
            addressLoader = new WidgetAddressLoader();
        }
        int addressId = WidgetHelper.getWidgetAddressId(context, widgetId);
        // A null address leads to the empty-state branch below.
        Address address = addressLoader.getAddress(context, addressId, widgetId);
        WeatherEntity weatherEntity;

        // Widget layout
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // Apply preferences
        bindPreferences(context, widgetView, widgetId, WidgetPreferences.getWidgetPreferences(context));
        // The empty-state views replace the layout built above, including the preferences bound to
        // it.
        if (address == null) {
            // No places
            widgetView = createEmptyViews(context, widgetId);
        } else {
            // Address exist
            String addressIds = ApplicationModules.getAddressId(address);
            // Becomes true only when a fetch is started in the no-weather branch; it controls the
            // spinner at the end.
            boolean needsRefresh = false;
            // Load weather
            weatherEntity = addressLoader.loadWeather(context, address);
            // Address name
            widgetView.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            widgetView.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
            if (weatherEntity != null) {
                // Update timestamp, date time
                int dateNow = getTimestamp(address, weatherEntity);
                // Replaces the device-zone date with one formatted in the forecast's time zone.
                widgetView.setTextViewText(R.id.tv_widget_date, formatDate(context, weatherEntity.getTimezone()));
                widgetView.setTextViewText(R.id.tv_summary, WeatherFormatter.formatSummary(weatherEntity.getCurrently().getSummary(), context));
                // Scales the fraction to a percent and rounds it: 0.3 gives "30%".
                widgetView.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                widgetView.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
                widgetView.setImageViewResource(R.id.iv_summary, getSummaryIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Parses the moon phase string from the first daily entry into a double for the
                // icon lookup.
                widgetView.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                if (temperatureUnit.equals("C")) {
                    // Rounding happens on both sides of the conversion: the stored value is
                    // rounded, converted with toCelsius, then rounded again for display.
                    widgetView.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    widgetView.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    widgetView.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    widgetView.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    widgetView.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    widgetView.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
                // A 12-hour clock puts the AM/PM marker in its own view; a 24-hour clock leaves
                // that view empty.
                if (timeFormat.equals("12h")) {
                    widgetView.setTextViewText(R.id.tv_widget_hour, DateFormatter.format(dateNow, "hh:mm"));
                    widgetView.setTextViewText(R.id.tv_time_type, DateFormatter.format(dateNow, "a"));
                } else {
                    widgetView.setTextViewText(R.id.tv_widget_hour, DateFormatter.format(dateNow, "HH:mm"));
                    widgetView.setTextViewText(R.id.tv_time_type, "");
                }
                StringBuilder probability = new StringBuilder();
                probability.append("(").append(WeatherFormatter.formatPrecipType(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                try {
                    // Null becomes "0". Otherwise the string is parsed, multiplied by 100 and
                    // truncated, so "0.25" gives 25. A parse failure is caught and shows 0.
                    probability.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    probability.append(" ").append("0");
                }
                probability.append("%");
                widgetView.setTextViewText(R.id.tv_rain_probability, probability.toString());
                widgetView.setTextViewText(R.id.tv_wind, formatWind(context, weatherEntity.getCurrently().getWindSpeed()));
                saveWeather(context, address, weatherEntity);
            } else {
                // A fetch starts only when a refresh is due and the network is up; otherwise the
                // flag is cleared so the spinner stays hidden.
                needsRefresh = WidgetHelper.needsRefresh(addressIds);
                if (needsRefresh && UtilsLib.isNetworkConnect(context)) {
                    fetchWeather(context, address);
                } else {
                    needsRefresh = false;
                }
                // Placeholders take the date and time from the current system time, since there is
                // no forecast time zone.
                widgetView.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                widgetView.setTextViewText(R.id.tv_summary, "--");
                widgetView.setTextViewText(R.id.tv_temp, "--");
                widgetView.setTextViewText(R.id.tv_temp_max, "--");
                widgetView.setTextViewText(R.id.tv_temp_min, "--");
                widgetView.setTextViewText(R.id.tv_wind, "--");
                widgetView.setTextViewText(R.id.tv_rain_probability, "--");
                widgetView.setTextViewText(R.id.tv_humidity, "--");
                widgetView.setTextViewText(R.id.tv_uv_index, "--");
                widgetView.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    widgetView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    widgetView.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    widgetView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    widgetView.setTextViewText(R.id.tv_time_type, "");
                }
            }
            bindClickIntents(context, widgetView, widgetId);
            WeatherFormatter.refreshWidgetState(context, widgetId);
            // Check alarm clock
            scheduleRefresh(context, widgetId);
            // Shows the refresh animation in place of the button only while the fetch started
            // above is pending.
            if (needsRefresh) {
                widgetView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                widgetView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            bindAddressClick(context, widgetView, widgetId, address);
        }
        // Sends the finished views, or the empty-state views, to the widget host for this id.
        manager.updateAppWidget(widgetId, widgetView);
    }
}
