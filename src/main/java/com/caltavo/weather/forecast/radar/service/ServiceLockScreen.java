/*
 * Puts a full-screen weather overlay over the lock screen. onCreate sets the static running flag
 * and registers screenOffReceiver, since the screen-off broadcast only reaches receivers
 * registered at run time. Each screen-off re-reads KEY_LOCK_SCREEN and either builds the overlay
 * with showLockView or stops the service. The lockView field is non-null exactly while the overlay
 * is attached. unlock and onDestroy both detach it through removeLockView, so a later screen-off
 * can show it again.
 */
package com.caltavo.weather.forecast.radar.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.utils.LocationUtils;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The weather lock screen: while KEY_LOCK_SCREEN is on, turning the screen off puts an overlay
 * window with the current address, its weather and the time over the lock screen. A tap on
 * unlock or a swipe removes it and sends the unlock broadcast.
 */
public class ServiceLockScreen extends Service {
    /**
     * Broadcast after each dismissal of the overlay.
     */
    public static final String ACTION_UNLOCK = "com.caltavo.weather.forecast.radar.unlock";
    /**
     * Vertical travel in raw pixels between finger down and up: a 200 px drag up or down unlocks,
     * a 100 px one doesn't.
     */
    private static final int SWIPE_PX = 150;
    /**
     * True from onCreate to onDestroy; LockScreenManager reads it to tell whether the service is
     * running.
     */
    private static boolean running;

    private View lockView;
    /**
     * Raw screen Y of the last ACTION_DOWN, compared on ACTION_UP.
     */
    private float touchDownY;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked at every screen-off, so turning the setting off ends the service at the next
            // one.
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                showLockView();
            } else {
                stopSelf();
            }
        }
    };

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Registered once per service instance; onDestroy unregisters it.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While the setting is on, START_STICKY has the system recreate the service after it is
        // killed, which registers the receiver again.
        if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    private void showLockView() {
        // A second screen-off while the overlay is up adds no second window, and without the
        // overlay permission no window is added.
        if (lockView != null || !LocationUtils.canDrawOverlays(this)) {
            return;
        }
        lockView = LayoutInflater.from(this).inflate(R.layout.view_lock_screen, null);
        // The time is set once, when the overlay appears: 14:05 reads "02:05 PM" with the 12-hour
        // setting, else "14:05".
        String pattern = PreferenceHelper.getBooleanSPR("KEY_FORMAT_TIME_12H", this) ? "hh:mm a" : "HH:mm";
        ((TextView) lockView.findViewById(R.id.tv_lock_time)).setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date()));
        List<Address> addresses = ApplicationModules.getAddressList(this);
        // The same first address the ongoing notification uses; without cached weather the
        // temperature text keeps its layout default.
        if (!addresses.isEmpty()) {
            Address address = addresses.get(0);
            ((TextView) lockView.findViewById(R.id.tv_lock_address)).setText(address.getFormatted_address());
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
            if (weather != null) {
                ((TextView) lockView.findViewById(R.id.tv_lock_temperature)).setText(
                        WeatherFormatter.formatTemperature(this, weather.getCurrently().getTemperature()) + "  "
                                + WeatherFormatter.formatSummary(weather.getCurrently().getSummary(), this));
            }
        }
        lockView.findViewById(R.id.btn_unlock).setOnClickListener(v -> unlock());
        // Returning true takes every touch, so nothing reaches the windows below; a swipe in
        // either direction counts.
        lockView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownY = event.getRawY();
            } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getRawY() - touchDownY) > SWIPE_PX) {
                unlock();
            }
            return true;
        });
        // From API 26 on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Full screen and translucent; FLAG_SHOW_WHEN_LOCKED lets it show above the keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(lockView, params);
    }

    private void removeLockView() {
        if (lockView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(lockView);
            // Cleared so the guard in showLockView lets the next screen-off add a new overlay.
            lockView = null;
        }
    }

    private void unlock() {
        removeLockView();
        sendBroadcast(new Intent(ACTION_UNLOCK));
    }

    @Override
    public void onDestroy() {
        // Clears the flag, stops listening for screen-off, then removes any overlay still
        // attached.
        running = false;
        unregisterReceiver(screenOffReceiver);
        removeLockView();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
