package com.caltavo.weather.forecast.radar.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.StandInServer;
import com.caltavo.weather.forecast.radar.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.Preference;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Geometry;
import com.caltavo.weather.forecast.radar.models.location.Location;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.caltavo.weather.forecast.radar.widgets.transparent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The widgets package reads Robolectric's clock (SystemClock), so the tests set the hour the widgets show. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.caltavo.weather.forecast.radar.widgets")
public class WidgetsTest {
    /**
     * Indexed by place(): widget id 1 gets the 4x3, id 3 the 5x1 and id 7 wraps back to the 4x3,
     * so any six consecutive ids cover every size once.
     */
    private static final Class<?>[] PROVIDERS = {WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    @Test
    public void sixWidgetsDrawTheSavedAddressWeatherInTheChosenUnitsAndOpenTheAppOnIt() throws Exception {
        StandInServer.start();
        Address london = save("London, UK", 51.5074, -0.1278);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
        for (int id = 1; id <= 6; id++) {
            place(id);
        }
        // Polls for up to 200 rounds of 50 ms (10 s) until the last placed widget stops showing
        // "--", idling the main looper each round so the fetched result can be delivered to the
        // views.
        for (int i = 0; i < 200 && "--".equals(text(6, R.id.tv_temp)); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Reads the forecast the widgets fetched and stored under the address id; its temperature
        // is Fahrenheit, so 50 F gives (50 - 32) / 1.8 = 10 C, and the assertion below allows 1
        // degree for the widget's rounding.
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(london));
        double celsius = (weather.getCurrently().getTemperature() - 32) / 1.8;
        for (int id = 1; id <= 6; id++) {
            assertEquals("London, UK", text(id, R.id.tv_address_name));
            assertEquals(celsius, Integer.parseInt(text(id, R.id.tv_temp)), 1);
            assertTrue(text(id, R.id.tv_temp_max).matches("-?\\d+") && text(id, R.id.tv_temp_min).matches("-?\\d+"));
            assertTrue(text(id, R.id.tv_widget_hour).matches("(0[1-9]|1[0-2]):\\d\\d"));
            assertTrue(text(id, R.id.tv_time_type).matches("AM|PM"));
            // Id 3 is the 5x1 provider, whose layout lacks these views; text() would fail on their
            // missing view.
            if (id == 3) {
                continue; // the 5x1 shows no humidity, UV, rain or wind
            }
            assertTrue(text(id, R.id.tv_humidity).matches("\\d+%"));
            assertTrue(text(id, R.id.tv_uv_index).matches("UV \\d+"));
            assertTrue(text(id, R.id.tv_rain_probability).matches("\\(.+\\) \\d+%"));
            assertTrue(text(id, R.id.tv_wind).endsWith(" mi/h"));
        }
        // Tapping the root of a widget with a saved address opens SettingActivity carrying that
        // address name in KEY_LOCATION_WIDGET.
        shadowOf(manager).getViewFor(3).findViewById(R.id.ll_widget_root).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("London, UK", opened.getStringExtra("KEY_LOCATION_WIDGET"));
    }

    @Test
    public void noAddressShowsTheMessageAndNoWeatherShowsDashes() throws Exception {
        // No address has been saved yet in this test, so the widget shows the empty message and
        // hides its content.
        place(1);
        View empty = shadowOf(manager).getViewFor(1);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty_message).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.ll_widget_content).getVisibility());
        empty.findViewById(R.id.ll_widget_root).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        System.setProperty("weather.forecast.url", StandInServer.start() + "/error");
        try {
            save("Paris, France", 48.8566, 2.3522);
            // Ids 2 to 7 again cover all six providers, with id 7 reusing the 4x3 under a new id.
            for (int id = 2; id <= 7; id++) {
                place(id);
            }
            Thread.sleep(500);
            shadowOf(getMainLooper()).idle();
        } finally {
            System.clearProperty("weather.forecast.url");
        }
        for (int id = 2; id <= 7; id++) {
            assertEquals("Paris, France", text(id, R.id.tv_address_name));
            assertEquals("--", text(id, R.id.tv_temp));
            // The || skips text() for id 3, whose 5x1 layout has no wind view.
            assertTrue(id == 3 || "--".equals(text(id, R.id.tv_wind)));
        }
    }

    @Test
    public void unitAndClockRules() throws Exception {
        // No weather is fetched here: the forecast is saved directly, so the expected strings
        // follow from the JSON below.
        Address rome = save("Rome, Italy", 41.9, 12.5);
        // 11:05 UTC is 13:05 at the forecast's +2 h offset.
        assertTrue(SystemClock.setCurrentTimeMillis(1709636700000L));
        ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(rome), WeatherFormatter.parseWeather(
                "{offset:2,timezone:'Etc/GMT-2',currently:{temperature:50,humidity:0.5,uvIndex:3,windSpeed:10,"
                        + "precipType:'snow',precipProbability:'0.376'},daily:{data:[{temperatureMax:68,temperatureMin:32,"
                        + "moonPhase:'0.5'}]}}"));
        // With Celsius and no wind unit saved, 50 F gives 10, 68 gives 20 and 32 gives 0;
        // windSpeed 10 gives 16 km/h; precipProbability 0.376 gives 37%, cut rather than rounded;
        // humidity 0.5 gives 50%. The 12-hour clock turns 13:05 into 01:05 PM.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        for (int id = 1; id <= 6; id++) {
            place(id);
            assertEquals(id == 3 ? "10 20 0 01:05 PM" : "10 20 0 01:05 PM 16 km/h (Snow) 37% 50% UV 3", texts(id));
        }
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        // Fahrenheit shows the stored values unchanged, and wind unit 2 turns 10 into 4.5 m/s. In
        // 24-hour format the AM/PM view is empty, which leaves "13:05 " for the 5x1 and a doubled
        // space before the wind on the others.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
        for (int id = 1; id <= 6; id++) {
            place(id);
            assertEquals(id == 3 ? "50 68 32 13:05 " : "50 68 32 13:05  4.5 m/s (Snow) 37% 50% UV 3", texts(id));
        }
    }

    /** Binds widget id to its provider, as the launcher does, and hands that provider the update broadcast. */
    private void place(int id) throws Exception {
        // (id - 1) % 6 maps ids 1 to 6 onto the array in order and repeats the cycle from id 7.
        Class<?> provider = PROVIDERS[(id - 1) % 6];
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(context, provider));
        ((AppWidgetProvider) provider.newInstance()).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Runs the work the update posted to the main looper, so the views hold their content
        // before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private Address save(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        // Replaces the whole address list with this one address, so each call leaves exactly one
        // saved address.
        Preference.saveAddressList(context, Collections.singletonList(address));
        return address;
    }

    private String text(int id, int view) {
        // The cast fails with a null pointer when the widget's layout has no such view, which is
        // why callers skip ids whose layout lacks it.
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(view)).getText().toString();
    }

    private String texts(int id) {
        StringBuilder all = new StringBuilder();
        for (int view : new int[]{R.id.tv_temp, R.id.tv_temp_max, R.id.tv_temp_min, R.id.tv_widget_hour, R.id.tv_time_type,
                R.id.tv_wind, R.id.tv_rain_probability, R.id.tv_humidity, R.id.tv_uv_index}) {
            // Views missing from the layout are skipped, so the 5x1 yields only temperatures and
            // time; a present but empty view still adds its separating space.
            if (shadowOf(manager).getViewFor(id).findViewById(view) != null) {
                all.append(view == R.id.tv_temp ? "" : " ").append(text(id, view));
            }
        }
        return all.toString();
    }
}
