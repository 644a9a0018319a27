package com.caltavo.weather.forecast.radar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.JobIntentService;

import java.util.Calendar;

/**
 * Target of the daily alarms (request codes 111, 112, 113), which carry no extras: hands the
 * current hour to DailyNotificationService as HOUR_OF_DAY, then stops.
 */
public class AlarmService extends Service {
    private static final int JOB_ID = 1101;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent work = new Intent(this, DailyNotificationService.class);
        work.putExtra("HOUR_OF_DAY", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        JobIntentService.enqueueWork(this, DailyNotificationService.class, JOB_ID, work);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
