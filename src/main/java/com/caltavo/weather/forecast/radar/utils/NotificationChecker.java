/*
 * Asks the platform, through NotificationManagerCompat, whether notifications are enabled for the
 * package of the context given to the constructor.
 */
package com.caltavo.weather.forecast.radar.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets this app post notifications.
 */
public class NotificationChecker {
    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
