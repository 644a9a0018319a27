/*
 * Robolectric tests drive SettingActivity through its own views, then check what it leaves behind:
 * stored preferences, alarms in the shadow AlarmManager, the next activity it starts and whether
 * it finishes. All tests share the application context, so preferences written by one activity are
 * seen by the next one built in the same test. KEY_REMEMBER decides whether a new SettingActivity
 * shows its form or forwards to MainActivity at once, and the key_resetting_unit extra overrides
 * that forward. Small helpers tap dropdown entries by their shown text, press the toolbar's
 * navigation button and count alarms by the service their PendingIntent targets.
 */
package com.caltavo.weather.forecast.radar.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.service.AlarmService;
import com.caltavo.weather.forecast.radar.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunStoresTheChosenUnitsSchedulesAlarmsAndOpensTheMainScreen() {
        // setup() runs the activity through create, start, resume and visible, so its rows and
        // toggles exist before the taps.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each choose opens a row's dropdown and taps an entry by its shown text; a text missing
        // from the popup makes find return null and the tap throw.
        choose(activity, R.id.layout_temp_setting, "°F");
        choose(activity, R.id.layout_time_setting, activity.getString(R.string.TwelveHour));
        choose(activity, R.id.layout_precipitation_setting_setting, activity.getString(R.string.inch_str));
        choose(activity, R.id.layout_wind_speed_setting_setting, activity.getString(R.string.distance_mi));
        choose(activity, R.id.layout_pressure_setting, activity.getString(R.string.atm_str));
        activity.dailyNotificationToggle.setChecked(true);
        activity.ongoingNotificationToggle.setChecked(true);

        // Done is the step that commits: the preferences, alarms and the start of MainActivity are
        // all checked after this click.
        activity.findViewById(R.id.tvDone).performClick();

        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        // A key that was never written reads as the default 0 here and fails, so the check proves
        // the inch choice stored 1.
        assertEquals(1, PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0));
        assertEquals(1, PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0));
        // The default 1 differs from the expected 2, so only a written atm value passes.
        assertEquals(2, PreferenceHelper.getIntSPR("key_pressure_unit", context, 1));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", context));
        // KEY_SETTINGS holds a JSON text of the choices; the substring check ties its pressure
        // field to the same 2 stored under key_pressure_unit.
        assertTrue(PreferenceHelper.getStringKey("KEY_SETTINGS", context).contains("\"pressureUnit\":2"));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(context.getSystemService(AlarmManager.class))
                .getScheduledAlarms();
        // With both toggles on, Done leaves three alarms that start AlarmService and one that
        // starts NotificationService.
        assertEquals(3, count(alarms, AlarmService.class));
        assertEquals(1, count(alarms, NotificationService.class));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWithTheDailyToggleOffCancelsTheDailyAlarms() {
        // The first run turns the daily alarms on, so the second run has something to cancel.
        SettingActivity first = Robolectric.buildActivity(SettingActivity.class).setup().get();
        first.dailyNotificationToggle.setChecked(true);
        first.findViewById(R.id.tvDone).performClick();
        // Done stored KEY_REMEMBER "true"; without this reset the second activity would forward
        // straight to MainActivity, as the next test shows, and its toggle and Done would never be
        // used.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "false", context);

        SettingActivity second = Robolectric.buildActivity(SettingActivity.class).setup().get();
        second.dailyNotificationToggle.setChecked(false);
        second.findViewById(R.id.tvDone).performClick();

        // Only AlarmService alarms are counted, so the result does not depend on what the ongoing
        // toggle left scheduled.
        assertEquals(0, count(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms(),
                AlarmService.class));
    }

    @Test
    public void aRememberedSetupHandsStraightToTheMainScreenWithTheWidgetLocation() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        // The widget extra must pass through the forward unchanged, and the activity adds
        // KEY_HAS_WIDGET true beside it.
        Intent fromWidget = new Intent(context, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Paris, France");

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, fromWidget).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Paris, France", next.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unitResetShowsTheStoredUnitsHidesTheOtherSectionsAndItsBackArrowCloses() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        // Stored pressure unit 3 must show as mbar in its row, next to 2 for atm in the first
        // test.
        PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
        Intent reset = new Intent(context, SettingActivity.class).putExtra("key_resetting_unit", true);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, reset).setup().get();

        // No next activity proves the reset extra stopped the forward that KEY_REMEMBER "true"
        // would cause.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("°F", ((TextView) activity.findViewById(R.id.txt_temp_setting)).getText().toString());
        assertEquals(activity.getString(R.string.mbar_str),
                ((TextView) activity.findViewById(R.id.txt_pressure_setting)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_lockscreen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_nottif_setting).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_status_bar_setting).getVisibility());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertFalse(activity.isFinishing());
        // In reset mode the toolbar's back arrow finishes the activity.
        clickNavigation(toolbar);
        assertTrue(activity.isFinishing());
    }

    /** Opens a row's dropdown tooltip and taps the entry with the given text, as a user would. */
    private static void choose(SettingActivity activity, int row, String entry) {
        activity.findViewById(row).performClick();
        // Searching only inside popup_parrent means a TextView outside the popup with the same
        // text is never matched.
        View option = find(activity.findViewById(R.id.popup_parrent), entry);
        option.performClick();
    }

    /**
     * Depth-first in child order: the view itself is tested before its children and the first
     * TextView whose whole text equals text wins; null means no match anywhere below view.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first ImageButton child of the Toolbar is taken as its navigation button; the
     * AssertionError makes a missing arrow fail with a message instead of a null tap.
     */
    private static void clickNavigation(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /**
     * Each alarm is matched by the component class of the Intent saved in its PendingIntent; e.g.
     * three AlarmService alarms and one NotificationService alarm give 3 for AlarmService.class
     * and 1 for NotificationService.class.
     */
    private static int count(List<ShadowAlarmManager.ScheduledAlarm> alarms, Class<?> service) {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                n++;
            }
        }
        return n;
    }
}
