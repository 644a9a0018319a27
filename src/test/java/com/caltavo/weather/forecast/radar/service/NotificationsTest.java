/*
 * Robolectric tests for the daily and ongoing weather notifications, switched on from
 * SettingActivity or from toggles in MainActivity. Alarms are read from the shadow AlarmManager
 * and the services they target are built and run by hand: AlarmService enqueues work, the Jobs
 * shadow records the enqueued intent, and runDaily feeds that intent to DailyNotificationService.
 * setClock moves the clock the service package reads, so each test picks the hour and minute a run
 * sees. Notifications are then read from the shadow NotificationManager by id, waiting with real
 * sleeps when the work finishes off the test thread.
 */
package com.caltavo.weather.forecast.radar.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.StandInServer;
import com.caltavo.weather.forecast.radar.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.Preference;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Geometry;
import com.caltavo.weather.forecast.radar.models.location.Location;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The service package reads Robolectric's clock (SystemClock), so the tests set the hour DailyNotificationService sees. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.caltavo.weather.forecast.radar.service", shadows = NotificationsTest.Jobs.class)
public class NotificationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    /** JobScheduler as the system runs it: keeps the enqueued work, which Robolectric's shadow drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * The last enqueued work intent, its component set to the job's service so it can start
         * that service; being static, each enqueue overwrites it.
         */
        static Intent work;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work = item.getIntent().setComponent(job.getService());
            return super.enqueue(job, item);
        }
    }

    @Test
    public void dailyAlarmPostsTheAddressWeatherAndTheDrawerToggleCancelsTheAlarms() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.tg_alarm).performClick();
        ScheduledAlarm noon = null;
        for (ScheduledAlarm alarm : alarms()) {
            // Among the alarms the toggle sets, the one whose PendingIntent has request code 112
            // is taken; if none matches, noon stays null and the next lines throw.
            if (shadowOf(alarm.operation).getRequestCode() == 112) noon = alarm;
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(noon.triggerAtTime);
        // It must fire between 12:00 and 12:04.
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.get(Calendar.MINUTE) <= 4);

        // The alarm fires: AlarmService hands the hour on; the daily job runs in the first minutes of it.
        Robolectric.buildService(AlarmService.class, shadowOf(noon.operation).getSavedIntent()).create().startCommand(0, 1);
        // AlarmService passes the current hour on as HOUR_OF_DAY in the work it enqueues; -1 means
        // the extra is missing.
        int hour = Jobs.work.getIntExtra("HOUR_OF_DAY", -1);
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), hour);
        assertEquals(DailyNotificationService.class.getName(), Jobs.work.getComponent().getClassName());
        // Minute 3 of that hour lies inside the window in which the daily work posts.
        setClock(hour, 3);
        runDaily(Jobs.work);
        Notification posted = waitFor(1100);
        assertEquals("Paris, France", shadowOf(posted).getContentTitle());
        // The stored temperature is read as Fahrenheit and, with no Fahrenheit preference set,
        // shown in Celsius: e.g. f = 50.0 gives (50 − 32) / 1.8 = 10, so "10°C (…)" passes, with 1
        // degree allowed for rounding.
        double f = ApplicationModules.getInstance().getWeatherData(context, "48.8566,2.3522").getCurrently().getTemperature();
        String text = shadowOf(posted).getContentText().toString();
        assertTrue(text.matches("-?\\d+\u00B0C \\(.+\\)"));
        assertEquals((f - 32) / 1.8, Integer.parseInt(text.substring(0, text.indexOf('\u00B0'))), 1);

        activity.findViewById(R.id.tg_alarm).performClick();
        // Turning the toggle off cancels every alarm, not only the one with code 112.
        assertEquals(0, alarms().size());
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
    }

    @Test
    public void dailyRulesHourFirstFiveMinutesOncePerHourAndDayNoAddress() {
        save(new Address("Paris, France", false));
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        // HOUR_OF_DAY 12 is the hour the work was meant for; a run only posts while the clock is
        // in that hour.
        Intent noon = new Intent(context, DailyNotificationService.class).putExtra("HOUR_OF_DAY", 12);
        setClock(12, 0);
        // cacheWeather stamps the data with the current uptime, so caching at 12:00 gives fresh
        // data for the runs that follow.
        cacheWeather();
        setClock(12, 30);
        // 12:30 is the right hour but past minute 4, so nothing is posted.
        runDaily(noon);
        assertNull(shadowOf(manager).getNotification(1100));
        setClock(13, 3);
        // 13:03 is inside the minutes but not the intent's hour 12.
        runDaily(noon);
        assertNull(shadowOf(manager).getNotification(1100));
        // 36 hours from midnight is 12:02 tomorrow; the weather is cached again then, before the
        // run at 12:03.
        setClock(36, 2);
        cacheWeather();
        setClock(36, 3);
        runDaily(noon);
        // With the preference on, 68.4 °F prints as 68°F and the summary 'clear' as "Clear", under
        // notification id 1100.
        assertEquals("68\u00B0F (Clear)", shadowOf(shadowOf(manager).getNotification(1100)).getContentText());
        manager.cancelAll();
        // 12:05 the same day is past minute 4 and follows this hour's post, so nothing appears
        // after cancelAll.
        setClock(36, 5);
        runDaily(noon);
        assertNull(shadowOf(manager).getNotification(1100));

        Preference.saveAddressList(context, new java.util.ArrayList<>());
        // 60:01 is 12:01 two days ahead; with no saved address the run cancels the notification
        // posted just before it.
        setClock(60, 1);
        manager.notify(1100, new Notification());
        runDaily(noon);
        assertNull(shadowOf(manager).getNotification(1100));
    }

    private void cacheWeather() {
        // The key "48.8566,2.3522" is the coordinate pair save() gives Paris; parseWeather reads
        // the loose JSON text with unquoted keys and single quotes.
        ApplicationModules.getInstance().saveWeatherData(context, "48.8566,2.3522", WeatherFormatter.parseWeather(
                "{currently:{temperature:68.4,summary:'clear',icon:'clear-day'},updatedTime:" + SystemClock.uptimeMillis() + "}"));
    }

    @Test
    public void ongoingToggleInTheDrawerPostsTheTemperatureAndSetsTheAlarmOffRemovesBoth() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.tg_notifi_ongoing).performClick();
        // The ongoing toggle sets an alarm that repeats every half hour.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms().get(0).interval);
        // The toggle also starts NotificationService; it is built and run here from that recorded
        // intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        Notification ongoing = waitFor(NotificationService.NOTIFICATION_ID);
        assertEquals("Paris, France", shadowOf(ongoing).getContentTitle());
        // The ongoing text has a degree sign with no unit letter, unlike the daily text.
        assertTrue(shadowOf(ongoing).getContentText().toString().matches("-?\\d+\u00B0 \\(.+\\)"));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        activity.findViewById(R.id.tg_notifi_ongoing).performClick();
        assertEquals(0, alarms().size());
        assertNull(shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context));
    }

    @Test
    public void withNotificationsOffTheTogglesShowTheMessageAndChangeNothing() throws Exception {
        shadowOf(manager).setNotificationsEnabled(false);
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With notifications disabled, neither setup toggle accepts clicks.
        assertFalse(setup.findViewById(R.id.tgNotifi_settings).isClickable());
        assertFalse(setup.findViewById(R.id.tg_notifi_second_settings).isClickable());
        setup.findViewById(R.id.tvDone).performClick();
        assertEquals(setup.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(0, alarms().size());

        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "false", context);
        MainActivity activity = start();
        // Start-up toasts are cleared so the check below sees only the toast from the tap.
        ShadowToast.reset();
        assertFalse(activity.findViewById(R.id.tg_alarm).isClickable());
        activity.findViewById(R.id.tg_notifi_ongoing).performClick();
        assertEquals(activity.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(0, alarms().size());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals("false", PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", context));
    }

    private MainActivity start() throws Exception {
        StandInServer.start();
        save(new Address("Paris, France", false));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the start-up work posted to the main looper; clearing services after it
        // leaves only those the test's taps start.
        shadowOf(getMainLooper()).idle();
        shadowOf(activity.getApplication()).clearStartedServices();
        return activity;
    }

    private void save(Address address) {
        address.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.saveAddressList(context, Collections.singletonList(address));
    }

    /** Today (or the days after, for hours past 23) at hour:minute, on the clock the services read. */
    private static void setClock(int hour, int minute) {
        // Midnight today plus hour × 60 + minute minutes, keeping the current seconds and
        // milliseconds; e.g. setClock(36, 3) adds 2163 minutes, which is 12:03 tomorrow.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 0);
        at.add(Calendar.MINUTE, hour * 60 + minute);
        // The assertion fails the test if the clock does not take the time.
        assertTrue(SystemClock.setCurrentTimeMillis(at.getTimeInMillis()));
    }

    private void runDaily(Intent work) {
        // onHandleWork runs on the test thread; idling afterwards runs anything the work posted to
        // the main looper.
        Robolectric.buildService(DailyNotificationService.class, work).create().get().onHandleWork(work);
        shadowOf(getMainLooper()).idle();
    }

    private Notification waitFor(int id) throws InterruptedException {
        // Up to 200 rounds of a real 50 ms sleep plus a looper idle; the result is null if nothing
        // with that id was posted.
        for (int i = 0; i < 200 && shadowOf(manager).getNotification(id) == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return shadowOf(manager).getNotification(id);
    }

    private java.util.List<ScheduledAlarm> alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }
}
