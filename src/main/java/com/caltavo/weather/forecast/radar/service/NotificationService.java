/*
 * Shows the first saved address's weather in an ongoing notification. onStartCommand picks that
 * address into the address field, posts any cached weather at once and, when a refresh is due,
 * starts a WeatherRequest that calls back onSuccess or onFailure. Both callbacks end the service
 * with stopSelf, as does onStartCommand when no request is made. onSuccess and post read the
 * address that onStartCommand set, so a start must come first. onDestroy sets destroyed, which
 * keeps a late reply from posting.
 */
package com.caltavo.weather.forecast.radar.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Location;
import com.caltavo.weather.forecast.radar.models.weather.Currently;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.network.RequestType;
import com.caltavo.weather.forecast.radar.network.WeatherListener;
import com.caltavo.weather.forecast.radar.network.WeatherRequest;
import com.caltavo.weather.forecast.radar.utils.LocationUtils;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.caltavo.weather.forecast.radar.widgets.base.AbstractWidgetProvider;

import java.util.List;

/**
 * Keeps an ongoing notification with the current address's weather. Each start (the
 * 30-minute alarm) posts the cached weather and fetches a new one when it is missing or older
 * than 30 minutes; the service stops itself when done.
 */
public class NotificationService extends Service implements WeatherListener {
    public static final int NOTIFICATION_ID = 1200;
    private static final String CHANNEL_ID = "weather_ongoing_notification";
    /**
     * 30 min = 1,800,000 ms; only the last factor is long, but 30 * 60 = 1800 fits an int anyway.
     */
    private static final long MAX_AGE_MS = 30 * 60 * 1000L;

    /**
     * Set on each start and read by the callbacks: onSuccess saves the reply under it, and post
     * shows its formatted address as the title.
     */
    private Address address;
    /**
     * Only onDestroy sets this; onSuccess reads it because the request's reply can arrive after
     * the service is gone.
     */
    private boolean destroyed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<Address> addresses = ApplicationModules.getAddressList(this);
        // With no saved address there is nothing to show or fetch.
        if (addresses.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        address = addresses.get(0);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
        // Cached weather is shown right away, so the notification has content even if the refresh
        // below fails.
        if (weather != null) {
            post(weather);
        }
        // The age test treats getUpdatedTime as milliseconds. For example, weather saved 40
        // minutes ago is 2,400,000 ms old, more than MAX_AGE_MS, so it is refetched. Without
        // geometry or network the service just stops.
        if ((weather == null || System.currentTimeMillis() - weather.getUpdatedTime() > MAX_AGE_MS)
                && address.getGeometry() != null && LocationUtils.isNetworkAvailable(this)) {
            Location location = address.getGeometry().getLocation();
            // The reply comes back through onSuccess or onFailure, which stop the service; until
            // then it stays alive.
            new WeatherRequest(RequestType.NOTIFI_WEATHER, this).requestWeather(location.getLat(), location.getLng(), 0L);
        } else {
            // Weather is fresh, or there is no location or network, so there is no work left.
            stopSelf();
        }
        // The service is not restarted after being killed; the 30-minute alarm starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onSuccess(RequestType requestType, String message, String siteLink) {
        // The reply is stored for the same address that onStartCommand chose; a null result posts
        // nothing.
        WeatherEntity weather = ApplicationModules.getInstance().saveWeatherResponse(this, address, message);
        if (weather != null) {
            // A reply that arrives after the notification was turned off posts nothing.
            if (!destroyed) {
                post(weather);
            }
        }
        // Stops whether or not anything was posted.
        stopSelf();
    }

    @Override
    public void onFailure(RequestType requestType, int code, String message) {
        // Whatever was cached was already posted in onStartCommand, so a failure only ends the
        // service.
        stopSelf();
    }

    private void post(WeatherEntity weather) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on, and there a notification needs its channel to exist
        // before notify; low importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.txt_notification), NotificationManager.IMPORTANCE_LOW));
        }
        // A tap brings up MainActivity, clearing activities above it if it is already running.
        Intent appIntent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Currently currently = weather.getCurrently();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(AbstractWidgetProvider.getSummaryIcon(currently.getSummary(), currently.getIcon()))
                .setContentTitle(address.getFormatted_address())
                .setContentText(WeatherFormatter.formatTemperature(this, currently.getTemperature())
                        + " (" + WeatherFormatter.formatSummary(currently.getSummary(), this) + ")")
                .setOngoing(true)
                // Its own request code: the daily notification's FLAG_CANCEL_CURRENT on code 0
                // would otherwise cancel this content intent.
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, appIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        // The fixed id replaces the previous notification on each update, and
        // cancelOngoingNotification removes it by this id.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
