package com.caltavo.weather.forecast.radar.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.caltavo.weather.forecast.radar.service.AlarmService;
import com.caltavo.weather.forecast.radar.service.NotificationService;

import java.util.Calendar;
import java.util.Random;

/**
 * The daily alarms (AlarmService, request codes 111/112/113 at 6, 12 and 18 h) and the ongoing
 * notification's 30-minute alarm (NotificationService, request code 0). The PendingIntents are
 * the ones SettingActivity builds, so either side cancels the other's alarms.
 */
public class NotificationScheduler {

    /** One random minute (0 to 4) and second (0 to 58) shared by the three alarms, as in SettingActivity. */
    public static void scheduleDailyNotification(Context context) {
        int randomMinute = new Random().nextInt(5);
        int randomSecond = new Random().nextInt(59);
        scheduleAlarm(context, 111, 6, randomMinute, randomSecond);
        scheduleAlarm(context, 112, 12, randomMinute, randomSecond);
        scheduleAlarm(context, 113, 18, randomMinute, randomSecond);
    }

    public static void cancelDailyNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int requestCode = 111; requestCode <= 113; requestCode++) {
            alarmManager.cancel(dailyIntent(context, requestCode));
        }
    }

    /** Posts the ongoing notification now and every 30 minutes. */
    public static void showOngoingNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The service starts now; the alarm repeats it every 30 minutes from then.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 60 * 1000L,
                30 * 60 * 1000L, ongoingIntent(context));
        context.startService(new Intent(context, NotificationService.class));
    }

    /** Cancels the 30-minute alarm, stops a running update and removes the notification. */
    public static void cancelOngoingNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(ongoingIntent(context));
        context.stopService(new Intent(context, NotificationService.class));
        NotificationManagerCompat.from(context).cancel(NotificationService.NOTIFICATION_ID);
    }

    private static void scheduleAlarm(Context context, int requestCode, int hourOfDay, int minute, int second) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                dailyIntent(context, requestCode));
    }

    private static PendingIntent dailyIntent(Context context, int requestCode) {
        return PendingIntent.getService(context, requestCode, new Intent(context, AlarmService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent ongoingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, NotificationService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
