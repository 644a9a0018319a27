/*
 * Tests the locations screen and the radar screen that MainActivity opens for a result, driving
 * each child screen by hand: the intent MainActivity starts is captured, a child activity is built
 * from it, and returnTo hands the finished child's result back. It relies on the helpers in
 * MainScreenTest, whose start seeds saved places and waits for the place found by IP lookup, which
 * the tests expect to be Paris. The pager holds one page per place, then an advertisement page,
 * with a mirror page at each end, so three places make six pages.
 */
package com.caltavo.weather.forecast.radar;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.caltavo.weather.forecast.radar.activities.MyLocationActivity;
import com.caltavo.weather.forecast.radar.activities.radar.RadarActivity;
import com.caltavo.weather.forecast.radar.custom.CustomViewPager;
import com.caltavo.weather.forecast.radar.fragments.NavigationDrawerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.caltavo.weather.forecast.radar.MainScreenTest.LONDON;
import static com.caltavo.weather.forecast.radar.MainScreenTest.PARIS;
import static com.caltavo.weather.forecast.radar.MainScreenTest.TOKYO;
import static com.caltavo.weather.forecast.radar.MainScreenTest.pager;
import static com.caltavo.weather.forecast.radar.MainScreenTest.page;
import static com.caltavo.weather.forecast.radar.MainScreenTest.start;
import static com.caltavo.weather.forecast.radar.MainScreenTest.title;
import static com.caltavo.weather.forecast.radar.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationsAndRadarTest {

    @Test
    public void addedPlacesJoinThePagerThePickedOneShowsAndARemovedOneLeaves() throws Exception {
        // With no saved places the list starts with the IP place only; each search below adds one
        // row, from 1 to 2 and then 3 rows.
        MainActivity m = start();
        MyLocationActivity locations = openLocations(m);
        search(locations, "london", 2);
        search(locations, "TOKYO", 3);
        // Row 2 is Tokyo, so picking it should make Tokyo the current page.
        shadowOf((ListView) locations.findViewById(R.id.lv_locations)).performItemClick(2);
        returnTo(m, locations);
        // Paris, London and Tokyo sit at pages 1 to 3, the ad page at 4 and the mirrors at 0 and
        // 5, so Tokyo is page 3.
        assertEquals(6, pager(m).getAdapter().getCount());
        assertEquals(3, pager(m).getCurrentItem());
        assertEquals(TOKYO.getFormatted_address(), title(m));
        assertDrawerUnlocked();

        // Lets a second pass before the locations screen is opened again.
        SystemClock.sleep(1000);
        locations = openLocations(m);
        ListView list = locations.findViewById(R.id.lv_locations);
        // populateItems creates the row views, so getChildAt can reach them; row 1 is London.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.iv_delete_location).performClick();
        locations.onBackPressed();
        returnTo(m, locations);
        // Removing London leaves five pages, and Tokyo moves down from page 3 to page 2.
        assertEquals(5, pager(m).getAdapter().getCount());
        pager(m).setCurrentItem(2);
        assertEquals(TOKYO.getFormatted_address(), title(m));
    }

    @Test
    public void radarOpensForThePagesAddressBackSelectsItAndTheAdPageUsesTheFirst() throws Exception {
        MainActivity m = start(LONDON, TOKYO);
        CustomViewPager pager = pager(m);
        // Page 2 is London, and the radar is started with request code 888.
        pager.setCurrentItem(2);
        page(m).findViewById(R.id.btn_radar).performClick();
        ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(888, started.requestCode);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, started.intent).setup().get();
        assertEquals(LONDON.getFormatted_address(), ((Toolbar) radar.findViewById(R.id.toolbar_radar)).getTitle());
        // The radar page comes from the server in the weather.server property, with the page's
        // coordinates as query values.
        assertEquals(System.getProperty("weather.server") + "/radar?lat=51.5074&lng=-0.1278",
                shadowOf((WebView) radar.findViewById(R.id.wv_radar)).getLastLoadedUrl());
        // The pager is moved away on purpose: on return MainActivity must go back to page 2, the
        // radar's place.
        pager.setCurrentItem(1);
        radar.onBackPressed();
        returnTo(m, radar);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(LONDON.getFormatted_address(), title(m));

        // Page 4 is the ad page; openRadarActivity then uses the first place, Paris, with the
        // coordinates passed to the server.
        pager.setCurrentItem(4);
        m.openRadarActivity();
        Intent adPage = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(PARIS, adPage.getStringExtra("ADDRESS_NAME"));
        assertEquals(48.8566, adPage.getDoubleExtra("ADDRESS_LAT", 0), 1e-9);
        assertEquals(2.3522, adPage.getDoubleExtra("ADDRESS_LNG", 0), 1e-9);
    }

    @Test
    public void aSearchThatFindsNothingChangesNothingAndSaysSo() throws Exception {
        MainActivity m = start();
        MyLocationActivity locations = openLocations(m);
        // The list stays at its single row, the IP place, because the search finds nothing.
        search(locations, "Atlantis", 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No place found for \"Atlantis\"", ShadowToast.getTextOfLatestToast());
        locations.onBackPressed();
        assertTrue(locations.isFinishing());
        // Leaving with back sets no result, so the main screen receives RESULT_CANCELED and keeps
        // its pages.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(locations).getResultCode());
        returnTo(m, locations);
        assertDrawerUnlocked();
    }

    /** The locations screen locks the drawer; back on the main screen a swipe opens it again. */
    private static void assertDrawerUnlocked() {
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                NavigationDrawerFragment.drawerLayout.getDrawerLockMode(NavigationDrawerFragment.drawerView));
    }

    /** Taps the title, as a user opens the locations screen. */
    private static MyLocationActivity openLocations(MainActivity m) {
        m.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        // The title click must start the locations screen with request code 110.
        assertEquals(110, started.requestCode);
        return Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
    }

    private static void search(MyLocationActivity locations, String name, int listed) throws Exception {
        ((EditText) locations.findViewById(R.id.et_search_place)).setText(name);
        locations.findViewById(R.id.btn_search_place).performClick();
        // Returns once the list shows the expected number of rows; waitFor fails the test if that
        // takes longer than its polling allows.
        waitFor(() -> ((ListView) locations.findViewById(R.id.lv_locations)).getCount() == listed);
    }

    /** Hands the finished screen's result back to the main screen, as Android does. */
    private static void returnTo(MainActivity m, Activity finished) {
        assertTrue(finished.isFinishing());
        // Passes the child's own intent back with its result code and data, then idles so the main
        // screen handles it before any asserts.
        shadowOf(m).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
