/*
 * Drives MainActivity under Robolectric to test three lookups of the current location: by IP on
 * first start, by GPS through LocationService after the location button is tapped, and the error
 * paths. setUp starts the local server, turns on the current-location setting and counts finished
 * requests tagged IpLocationRequester. Because answers arrive asynchronously, each test builds the
 * activity, idles the main looper and then polls with await until the expected state appears.
 */
package com.caltavo.weather.forecast.radar;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.caltavo.weather.forecast.radar.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.Preference;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Geometry;
import com.caltavo.weather.forecast.radar.service.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The current location by IP and by GPS, through MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts only finished IpLocationRequester requests, so a test can tell how many IP lookups
     * have completed.
     */
    private final AtomicInteger ipRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        BaseApplication.getInstance().getRequestQueue().addRequestFinishedListener(
                (RequestQueue.RequestFinishedListener<Object>) r -> {
                    if ("IpLocationRequester".equals(r.getTag())) ipRequests.incrementAndGet();
                });
    }

    @Test
    public void firstStartNamesTheCurrentAddressByIpAndShowsItOnPageOne() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The dialog is taken right after start-up, so the later check shows that this same
        // progress dialog was dismissed once the IP answer came.
        Dialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> ipRequests.get() == 1);
        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("Paris,France", current.getFormatted_address());
        assertEquals(48.8566, current.getGeometry().getLocation().getLat(), 1e-6);
        assertEquals(2.3522, current.getGeometry().getLocation().getLng(), 1e-6);
        assertFalse(progress.isShowing());
        // Four pages: the current address and the ad page between the two mirror pages, so item 1
        // is the first real page.
        assertEquals(4, activity.getPager().getAdapter().getCount());
        assertEquals(1, activity.getPager().getCurrentItem());
        assertEquals("Paris,France", title(activity));

        // Taking the count first lets the wait see a new request from SettingActivity, however
        // many came before.
        int before = ipRequests.get();
        Robolectric.buildActivity(SettingActivity.class).setup(); // it sends its own IP request
        await(() -> ipRequests.get() > before);
    }

    @Test
    public void theLocationButtonFindsTheGpsFixAndShowsItsPlace() throws Exception {
        Address paris = new Address("Paris,France", false);
        paris.setGeometry(new Geometry(new com.caltavo.weather.forecast.radar.models.location.Location(48.8566, 2.3522)));
        // A saved Paris address lets the later assertions show the GPS fix replacing it.
        PreferenceHelper.saveObjectSPR(paris, "KEY_OBJECT_ADDRESS", app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.provider.Settings.Secure.putInt(app.getContentResolver(), "location_mode", 3); // high accuracy
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        // The last known GPS fix is what the lookup is expected to find; its coordinates should
        // lead the title to London.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null); // the start-up lookup

        // Services queued at start-up have been drained, so the next started service is the one
        // this click launches.
        activity.findViewById(R.id.ivLocation).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records startService calls, so the service is created and started here
        // by hand.
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        await(() -> "London, United Kingdom".equals(title(activity)));
        Geometry geometry = ApplicationModules.getCurrentAddress(app).getGeometry();
        assertEquals(51.5074, geometry.getLocation().getLat(), 1e-6);
        assertEquals(1, activity.getPager().getCurrentItem());
        assertFalse(progress.isShowing());

        // Moving to page 2 before a later location update checks that the update leaves the pager
        // where the user put it.
        activity.getPager().setCurrentItem(2);
        app.sendBroadcast(new Intent("com.droidteam.weather.location.service")); // a later update
        shadowOf(getMainLooper()).idle();
        assertEquals(2, activity.getPager().getCurrentItem());
    }

    @Test
    public void errorsShowTheirDialogsOrTheSavedListAndOneIpRequestAtATime() throws Exception {
        // Pointing the IP location URL at the server's /error path makes the IP lookups fail.
        // Clearing the property in finally keeps it out of other tests, since system properties
        // are shared by the whole process.
        System.setProperty("weather.iplocation.url", StandInServer.start() + "/error");
        // The saved Berlin address adds a real page, so the list still shows after the IP lookup
        // fails.
        Preference.saveAddressList(app, Collections.singletonList(new Address("Berlin, Germany", false)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        activity.onRequestPermissionsResult(1004, new String[0], new int[] {-1}); // denied: asks the IP again
        try {
            await(() -> ShadowToast.getLatestToast() != null);
        } finally {
            System.clearProperty("weather.iplocation.url");
        }
        // Start-up and the denied permission both ask for the IP location, yet only one finished
        // request is counted.
        assertEquals(1, ipRequests.get());
        assertEquals(app.getString(R.string.msg_ip_location_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(5, activity.getPager().getAdapter().getCount()); // the current location, Berlin, the ad
        assertEquals(1, activity.getPager().getCurrentItem());
        // With the IP lookup failed, the first page keeps the generic current-location title.
        assertEquals(app.getString(R.string.txt_current_location), title(activity));

        // With GPS off and the permission granted, the location button should show the GPS
        // settings dialog.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.ivLocation).performClick();
        assertDialog(R.string.msg_gps_settings);
        // Removing the active network then makes the same button show the network settings dialog
        // instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.ivLocation).performClick();
        assertDialog(R.string.msg_network_setttings);
    }

    private void assertDialog(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Reads the dialog's message through the framework id android.R.id.message, which alert
        // and progress dialogs use for their text.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each time so
     * posted callbacks run. The final assert fails the test if the condition never holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
