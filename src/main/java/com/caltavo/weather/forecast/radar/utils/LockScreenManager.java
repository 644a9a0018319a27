/*
 * A lazily created single instance that starts ServiceLockScreen and reports its static running
 * flag.
 */
package com.caltavo.weather.forecast.radar.utils;

import android.content.Context;
import android.content.Intent;

import com.caltavo.weather.forecast.radar.service.ServiceLockScreen;

/**
 * Starts the weather lock screen and tells whether its service runs.
 */
public class LockScreenManager {
    private static LockScreenManager instance;

    /**
     * Synchronized so two threads calling it at once get the same instance.
     */
    public static synchronized LockScreenManager getInstance() {
        if (instance == null) {
            instance = new LockScreenManager();
        }
        return instance;
    }

    public boolean isServiceRunning(Context context) {
        // The context isn't used; the answer is the flag the service sets in onCreate and clears
        // in onDestroy.
        return ServiceLockScreen.isRunning();
    }

    public void startLockScreen(Context context) {
        context.startService(new Intent(context, ServiceLockScreen.class));
    }
}
