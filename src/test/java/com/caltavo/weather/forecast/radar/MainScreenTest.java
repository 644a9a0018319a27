/*
 * Tests MainActivity's weather pages against the local server from StandInServer, and holds
 * helpers that LocationsAndRadarTest imports. start seeds preferences and saved places, builds the
 * activity, then waitFor sleeps in real time, since fetches finish off the main thread, and idles
 * the looper until the IP place and a current page exist. cache writes a fixed weather entry with
 * a chosen age, so a test controls which places still need fetching. Pointing the
 * weather.forecast.url property at port 1 on loopback leaves the pages without forecasts, as the
 * "--" checks show.
 */
package com.caltavo.weather.forecast.radar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.adapters.WeatherPagerAdapter;
import com.caltavo.weather.forecast.radar.custom.CustomViewPager;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.Preference;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Geometry;
import com.caltavo.weather.forecast.radar.models.location.Location;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Shared places for the tests; PARIS is the name the tests expect for the place found by IP
     * lookup.
     */
    static final Address LONDON = place("London, United Kingdom", 51.5074, -0.1278);
    static final Address TOKYO = place("Tokyo, Japan", 35.6762, 139.6503);
    static final String PARIS = "Paris,France";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pagesShowEachAddressInTheChosenUnitsAndTheAdPageLast() throws Exception {
        // While this property is set the pages get no forecast: they show "--" and no day rows.
        System.setProperty("weather.forecast.url", "http://127.0.0.1:1/forecast");
        try {
            MainActivity offline = start(LONDON, TOKYO);
            // A real sleep gives the failing requests time to end before the looper runs their
            // replies.
            Thread.sleep(1500);
            shadowOf(getMainLooper()).idle();
            assertEquals("--", text(page(offline), R.id.tv_temperature));
            assertEquals("Humidity: --", text(page(offline), R.id.tv_humidity));
            assertEquals(0, ((LinearLayout) page(offline).findViewById(R.id.ll_days)).getChildCount());
        } finally {
            // Cleared in finally, so later launches fetch from the server again.
            System.clearProperty("weather.forecast.url");
        }
        MainActivity m = start(LONDON, TOKYO);
        // The current page on launch is page 1, the IP place.
        assertEquals(PARIS, title(m));
        waitFor(() -> !"--".equals(text(page(m), R.id.tv_temperature)));
        // Reads the stored weather under its "lat,lng" key; the server gives Fahrenheit and the
        // page shows Celsius by default, e.g. 68 °F gives (68 - 32) / 1.8 = 20, shown as "20°".
        WeatherEntity paris = ApplicationModules.getInstance().getWeatherData(context, "48.8566,2.3522");
        double fahrenheit = paris.getCurrently().getTemperature();
        assertEquals(Math.round((fahrenheit - 32) / 1.8) + "°", text(page(m), R.id.tv_temperature));
        assertEquals(7, ((LinearLayout) page(m).findViewById(R.id.ll_days)).getChildCount());

        // Each swipe with -1 moves one page on: 1 to 2 is London, then 3 is Tokyo, then 4 is the
        // ad page.
        swipe(pager(m), -1);
        assertEquals(LONDON.getFormatted_address(), title(m));
        waitFor(() -> !"--".equals(text(page(m), R.id.tv_temperature)));
        swipe(pager(m), -1);
        swipe(pager(m), -1);
        assertEquals(4, pager(m).getCurrentItem());
        assertEquals(m.getString(R.string.txt_advertisement), title(m));
        assertEquals(View.VISIBLE, page(m).findViewById(R.id.ll_page_ad).getVisibility());

        // With KEY_FAHRENHEIT_TEMPERATURE set to "true" a new screen shows the rounded raw value,
        // e.g. 68.4 gives "68°".
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        MainActivity fahrenheitScreen = start(LONDON, TOKYO);
        assertEquals(Math.round(fahrenheit) + "°", text(page(fahrenheitScreen), R.id.tv_temperature));
    }

    @Test
    public void mirrorPagesLeadRoundAndOnlyWeatherOlderThan15MinutesIsFetched() throws Exception {
        // London was fetched 14 minutes ago and Tokyo 16 minutes ago, just inside and just outside
        // the 15 minute limit.
        cache(LONDON, 14);
        cache(TOKYO, 16);
        MainActivity m = start(LONDON, TOKYO);
        CustomViewPager pager = pager(m);
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) pager.getAdapter();
        assertEquals(6, adapter.getCount());
        // Swiping back from page 1 lands on the mirror at 0, which must lead round to page 4;
        // swiping on from 4 reaches the mirror at 5 and leads to 1.
        swipe(pager, 1);
        assertEquals(4, pager.getCurrentItem());
        swipe(pager, -1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(PARIS, title(m));

        // The cached 212 °F shows as (212 - 32) / 1.8 = 100, "100°"; Tokyo's page must change
        // after its refetch, while London's keeps the cached value.
        waitFor(() -> !"100°".equals(text(adapter.getFragment(3).getView(), R.id.tv_temperature)));
        assertEquals("100°", text(adapter.getFragment(2).getView(), R.id.tv_temperature));
    }

    @Test
    public void pressureAndPrecipitationShowInTheChosenUnitsAndAutoChangeBackgroundSwitchesToPlainBlue() throws Exception {
        cache(LONDON, 0);
        // Current location is off and only London is saved, cached just now, so the first page is
        // London.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        Preference.saveAddressList(context, Arrays.asList(LONDON));
        // Expected text for each unit index from 1013.25 hPa and 1 inch an hour, e.g. 1 inch is
        // 25.4 mm and 1013.25 hPa rounds to 760 mmHg.
        String[] pressure = {"760 mmHg", "1013 hPa", "1.00 atm", "1013 mbar"};
        String[] precipitation = {"25.4 mm", "1.00 inch"};
        // Each screen's IP lookup (location permission denied) fetches page 1 again: no forecast keeps the cached one.
        System.setProperty("weather.forecast.url", "http://127.0.0.1:1/forecast");
        try {
            MainActivity m = null;
            for (int unit = 0; unit < 4; unit++) {
                PreferenceHelper.saveIntSPR("key_pressure_unit", unit, context);
                PreferenceHelper.saveIntSPR("key_precipitation_unit", unit % 2, context);
                // Built directly rather than through start, so the seeded place list and the
                // location setting are not overwritten.
                MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
                waitFor(() -> page(screen) != null);
                assertEquals("Pressure: " + pressure[unit], text(page(screen), R.id.tv_pressure));
                assertEquals("Precipitation: " + precipitation[unit % 2], text(page(screen), R.id.tv_precipitation));
                m = screen;
            }
            ImageView background = m.findViewById(R.id.ivHome);
            ImageView button = m.findViewById(R.id.auto_change_bg);
            // Rain weather gives the bg_rain background while the automatic background is on.
            assertEquals(R.drawable.bg_rain, shadowOf(background.getDrawable()).getCreatedFromResId());

            // The first click turns the automatic background off, saves false and swaps the button
            // icon and the background to a plain color.
            button.performClick();
            assertFalse(PreferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
            assertEquals(R.drawable.ic_auto_change_bg_on, shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(context.getColor(R.color.blue_background_2), ((ColorDrawable) background.getDrawable()).getColor());

            // A second click turns it back on and restores the rain background.
            button.performClick();
            assertTrue(PreferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
            assertEquals(R.drawable.ic_auto_change_bg, shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.bg_rain, shadowOf(background.getDrawable()).getCreatedFromResId());
        } finally {
            System.clearProperty("weather.forecast.url");
        }
    }

    static Address place(String name, double lat, double lng) {
        // Gives the address a geometry, because pages, the radar and the cache key read their
        // coordinates from there.
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Rain at 212 °F, 1013.25 hPa and 1 inch an hour, fetched the given minutes ago. */
    private void cache(Address address, int minutesAgo) {
        // The parsed entry is back-dated by minutesAgo * 60000 ms, e.g. 16 minutes is 960000 ms;
        // the long constant keeps the product in long arithmetic.
        WeatherEntity weather = WeatherFormatter.parseWeather("{\"currently\":{\"temperature\":212,\"icon\":\"rain\",\"pressure\":1013.25,\"precipIntensity\":1}}");
        weather.setUpdatedTime(System.currentTimeMillis() - minutesAgo * 60000L);
        ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weather);
    }

    /** A set-up app (KEY_REMEMBER, KEY_CURRENT_LOCATION on, as SettingActivity leaves them): waits for the IP place. */
    static MainActivity start(Address... saved) throws Exception {
        // Starting the server first makes sure weather.server is set before the activity reads it.
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        Preference.saveAddressList(context, Arrays.asList(saved));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the IP lookup has saved a current address and the pager has created its
        // current page.
        waitFor(() -> ApplicationModules.getCurrentAddress(context) != null && page(m) != null);
        return m;
    }

    /** A finger swipe: -1 to the next page, 1 to the one before. */
    static void swipe(CustomViewPager pager, int direction) {
        pager.beginFakeDrag();
        // Drags 60 % of the pager width; a negative distance moves the content left, which shows
        // the next page.
        pager.fakeDragBy(direction * pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two computeScroll calls after a second of looper time let the settle scroll reach its
        // page.
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, sleeping in real time so background threads can
        // deliver and then idling to run what they posted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test when the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }

    static CustomViewPager pager(MainActivity m) {
        return m.findViewById(R.id.pager);
    }

    static View page(MainActivity m) {
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) pager(m).getAdapter();
        // Null while the adapter is unset or the current page's fragment does not exist yet, so
        // waitFor can poll it.
        return adapter == null || adapter.getFragment(pager(m).getCurrentItem()) == null ? null
                : adapter.getFragment(pager(m).getCurrentItem()).getView();
    }

    static String title(MainActivity m) {
        return ((TextView) m.findViewById(R.id.tvTitle)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
