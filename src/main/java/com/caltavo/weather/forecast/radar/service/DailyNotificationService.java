/*
 * Decides once per run whether a daily weather notification is due and, if so, posts one built
 * from weather data, refreshing that data from the network when needed. The intent's HOUR_OF_DAY
 * extra must match the current hour in its first five minutes, and a flag saved in shared
 * preferences stops a second notification for the same day and hour. loadWeatherAndNotify picks an
 * address, posts a notification at once from cached data, and requests fresh data when the cache
 * is 15 minutes old or more. onSuccess parses the reply, posts the notification again and saves
 * the data. The fields weatherData, address and formattedAddress carry state between these steps,
 * and notification id 1100 is shared by notify and cancel.
 */
package com.caltavo.weather.forecast.radar.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.JobIntentService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.Preference;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.network.RequestType;
import com.caltavo.weather.forecast.radar.network.WeatherListener;
import com.caltavo.weather.forecast.radar.network.WeatherRequest;
import com.caltavo.weather.forecast.radar.utils.LanguagePrefs;
import com.caltavo.weather.forecast.radar.utils.LocationUtils;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.weather.Currently;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.widgets.base.AbstractWidgetProvider;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows a daily weather notification at the scheduled hour of the day.
 */

public class DailyNotificationService extends JobIntentService implements Response.ErrorListener, WeatherListener {

    /**
     * Filled from the cache or from a parsed reply; while it is null, showNotification posts
     * nothing.
     */
    private WeatherEntity weatherData;
    /**
     * Handler() binds to the looper of the thread that constructs the service, so posted work runs
     * there and not on the job's worker thread.
     */
    private Handler handler = new Handler();
    /**
     * Read again in onSuccess to key the saved data, so it must still hold the address chosen in
     * loadWeatherAndNotify.
     */
    private Address address = new Address();
    private String formattedAddress;
    /**
     * Today's date as dd/MM/yyyy, a space, then the scheduled hour; scheduled hour 8 gives a value
     * ending in " 8".
     */
    private String dailyFlagValue;

    @Override
    protected void attachBaseContext(Context base) {
        // Strings and formatting below, such as the channel name and summaries, resolve through
        // the context from LanguagePrefs.wrapContext.
        super.attachBaseContext(LanguagePrefs.wrapContext(base));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.loge("");
        // Intents without the HOUR_OF_DAY extra do nothing.
        if (intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            // "HH" is the 24-hour clock, so the values are 0 to 23. For hour 8, a run at 08:03
            // passes the test below, while 08:06 or 20:03 does not.
            int currentHour = Integer.parseInt(formatDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(formatDateTime(System.currentTimeMillis(), "mm"));

            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            // A second run in the same window builds an equal value and is skipped. Another hour
            // on the same day builds a different value and may notify.
            dailyFlagValue = formatDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;

            // Notify at most once per scheduled hour and day, within the first minutes of that hour
            if (hour == currentHour && currentMinutes <= 5
                    && !SharedPreference.getString(this, "com.caltavo.weather.forecast.radar.DAILY_NOTIFICATION_FLAG", "").equals(dailyFlagValue)) {
                // Saved before loading, so the slot counts as used even if no address or weather
                // is found.
                SharedPreference.setString(this, "com.caltavo.weather.forecast.radar.DAILY_NOTIFICATION_FLAG", dailyFlagValue);
                loadWeatherAndNotify();
            }
        }

    }


    /**
     * Uses the English locale and Joda's default time zone for the printed millis.
     */
    private String formatDateTime(long dateTime, String datePattern) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(datePattern);
        formatter = formatter.withLocale(Locale.ENGLISH);
        return formatter.print(dateTime);
    }

    private void showNotification() {
        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With no weather data, no notification is posted and any earlier one is left as it is.
        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();
            // Celsius by default. The preference replaces it with Fahrenheit only when it parses
            // as "true", ignoring case; a null string parses as false.
            String temperature = Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) + "\u00B0C (" + WeatherFormatter.formatSummary(currently.getSummary(), this) + ")";
            String isFahrenheit = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this);
            if (Boolean.parseBoolean(isFahrenheit)) {
                temperature = Math.round(currently.getTemperature()) + "\u00B0F (" + WeatherFormatter.formatSummary(currently.getSummary(), this) + ")";
            }
            int drawable = AbstractWidgetProvider.getSummaryIcon(currently.getSummary(), currently.getIcon());
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent for the
            // same intent.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(temperature)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(drawable);

            // From API 26 a notification needs a channel, so the channel is created and set before
            // notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                String CHANNEL_ID = "weather_daily_notification";
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.txt_notification), importance);

                builder.setChannelId(CHANNEL_ID);

                assert notificationManager != null;
                notificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = builder.build();

            // Assignment drops any flags build() set and keeps only auto-cancel, so a tap removes
            // the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            assert notificationManager != null;
            // The fixed id makes each post replace the previous one.
            notificationManager.notify(1100, notification);

        }
    }

    /**
     * Uses the stored current-location address when that setting is on, otherwise the first saved
     * address.
     */
    private void loadWeatherAndNotify() {
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type type = new com.google.gson.reflect.TypeToken<Address>() {
        }.getType();

        // Cleared so an address from an earlier run of this instance is never reused.
        address = null;

        if (useCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
            address = Preference.getAddressList(this).get(0);
        }

        // With no address, the last daily notification is removed.
        if (address == null) NotificationManagerCompat.from(this).cancel(1100);

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            weatherData = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
            // Posts from cached data first, even if stale; a successful refresh then replaces it.
            showNotification();

            // Cached data younger than 15 minutes is used as is
            if (weatherData != null && System.currentTimeMillis() - weatherData.getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            // Offline, the cached notification is all that is shown.
            if (LocationUtils.isNetworkAvailable(this)) handler.post(() -> fetchWeather(lat, lng));
        }

    }

    private void fetchWeather(double lat, double lng) {
        // RequestType.NOTIFI_WEATHER lets onSuccess recognise this reply.
        new WeatherRequest(RequestType.NOTIFI_WEATHER, this)
                .requestWeather(lat, lng, 0L);
    }

    /**
     * Errors are ignored, so any notification from cached data stays.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onSuccess(RequestType requestType, String message, String siteLink) {
        // Replies of other request types are ignored.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            weatherData = WeatherFormatter.parseWeather(message);
            // If parsing gives null, nothing new is posted and nothing is saved.
            showNotification();

            if (weatherData != null) {
                // save data to DB
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weatherData);
                }
            }
        }
    }

    /**
     * Failures are ignored, as in onErrorResponse.
     */
    @Override
    public void onFailure(RequestType requestType, int code, String message) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("");
    }

}
