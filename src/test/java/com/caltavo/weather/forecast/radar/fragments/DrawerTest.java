/*
 * Robolectric tests drive MainActivity's navigation drawer as a user would and check what each
 * item starts, stores or shows. start seeds two saved addresses with Paris first, starts
 * StandInServer and builds the activity; the fields then hold the controller, activity and
 * DrawerLayout that every helper uses. Time only moves through idle, which steps the main looper
 * in 50 ms slices and calls computeScroll so drawer slides finish. Helpers read back intents
 * started for a request code, the newest MaterialDialog and views added to a WindowManager; the
 * lock-screen and news tests return from the overlay permission screen through comeBack.
 */
package com.caltavo.weather.forecast.radar.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.StandInServer;
import com.caltavo.weather.forecast.radar.activities.MyLocationActivity;
import com.caltavo.weather.forecast.radar.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.Preference;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.jobs.WeatherNewsJob;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Geometry;
import com.caltavo.weather.forecast.radar.models.location.Location;
import com.caltavo.weather.forecast.radar.news.NewsNotifier;
import com.caltavo.weather.forecast.radar.service.ServiceLockScreen;
import com.caltavo.weather.forecast.radar.utils.LanguagePrefs;
import com.caltavo.weather.forecast.radar.widget_guide.AppWidgetsGuideActivity;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer inside MainActivity as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so comeBack can pause and resume the same activity around a delivered result.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DrawerLayout drawer;

    @After
    public void noProxy() {
        // A test that fakes an unreachable server sets http.proxyHost; clearing it keeps later
        // tests in the same JVM from sending HTTP to that proxy.
        System.clearProperty("http.proxyHost");
    }

    private void start(Intent intent) throws Exception {
        StandInServer.start();
        // Paris is saved first and is the address the lock-screen overlay later shows; both
        // addresses carry coordinates.
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Address london = new Address("London, UK", false);
        london.setGeometry(new Geometry(new Location(51.5072, -0.1276)));
        Preference.saveAddressList(app, Arrays.asList(paris, london));
        // setup() creates, starts, resumes and shows the activity, so the drawer and its fragment
        // exist when start returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        drawer = activity.findViewById(R.id.drawer_layout);
    }

    /** Runs the main looper for ms of clock time; the drawer's slide runs on computeScroll, as when drawn. */
    private void idle(long ms) {
        // Slices of 50 ms: idle(1000) is 20 slices, and a value that is not a multiple of 50
        // rounds up, e.g. 120 runs 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    /** Taps a view of the drawer (MainActivity has an llLocation of its own). */
    private void click(int id) {
        MainActivity.navigationFragment.getView().findViewById(id).performClick();
        // The wait lets the drawer finish closing and delayed work posted by the tap run before
        // the test looks.
        idle(1000);
    }

    private boolean open() {
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    private Intent started(int requestCode) {
        ShadowActivity.IntentForResult next;
        // Each intent read here is consumed, so earlier ones with other request codes are dropped
        // and a second call for the same code needs a new start.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.requestCode == requestCode) return next.intent;
        }
        throw new AssertionError("nothing started for " + requestCode);
    }

    /** The user comes back from the overlay permission screen, having granted it or not. */
    private void comeBack(Intent request, boolean granted) {
        ShadowSettings.setCanDrawOverlays(granted);
        // Pausing and resuming around the result mirrors a return from another screen, so code run
        // on resume also sees the new overlay flag.
        controller.pause();
        // The result is RESULT_CANCELED with no data in both cases, so only the flag set above
        // tells the activity whether the permission was granted.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle(500);
    }

    private MaterialDialog dialog() {
        MaterialDialog last = null;
        // The shown-dialog list keeps earlier dialogs, so the newest MaterialDialog is taken; null
        // when none has been shown.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof MaterialDialog) last = (MaterialDialog) shown;
        }
        return last;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** Lets the splash end (the open-app ad has no fill) and forgets what start-up opened. */
    private void splash() {
        // 8000 ms of clock time outlasts the splash; the loop then empties the started-activity
        // queue so later reads see only what the test causes.
        idle(8000);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    private MaterialDialog languages() throws Exception {
        click(R.id.ll_languages_settings);
        // Up to 200 rounds of a real 50 ms sleep plus 50 ms of looper time, about ten seconds; the
        // real sleeps give work off the main thread time to finish, and the result is null if no
        // dialog came.
        for (int i = 0; i < 200 && dialog() == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        return dialog();
    }

    private ToggleButton toggle(int id) {
        return MainActivity.navigationFragment.getView().findViewById(id);
    }

    private static View overlay(Object windowService, int id) {
        // Each view added through the WindowManager is a root; the first root holding id wins, and
        // null means no attached overlay has that view.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowService)).getViews()) {
            if (view.findViewById(id) != null) return view.findViewById(id);
        }
        return null;
    }

    @Test
    public void menuButtonOpensAndClosesTheDrawerHomeShowsPage1LocationsOpensMyLocations() throws Exception {
        start(null);
        splash();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View menu = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The loop keeps the last ImageButton child, which is used as the menu button.
            if (toolbar.getChildAt(i) instanceof ImageButton) menu = toolbar.getChildAt(i);
        }
        assertFalse(open());
        menu.performClick();
        idle(1000);
        assertTrue(open());
        menu.performClick();
        idle(1000);
        assertFalse(open());

        // Page 2 is set first so the Home check proves a move back to page 1, not an unchanged
        // pager.
        activity.getPager().setCurrentItem(2);
        menu.performClick();
        idle(1000);
        click(R.id.llHome);
        assertFalse(open());
        assertEquals(1, activity.getPager().getCurrentItem());

        click(R.id.llLocation);
        // MyLocationActivity is started for a result with request code 110.
        assertEquals(MyLocationActivity.class.getName(), started(110).getComponent().getClassName());
    }

    @Test
    public void shareRateMoreAppsFullVersionAndReportStartTheirIntentAndCloseTheDrawer() throws Exception {
        start(null);
        // Each expected fragment pairs with the item at the same index: Share with ACTION_SEND,
        // Rate with a details URI for this package, More apps with a publisher search, Full
        // version with the package name plus ".pro", Report with a mailto URI.
        String[] expected = {Intent.ACTION_SEND, "details?id=" + app.getPackageName(), "search?q=pub:",
                app.getPackageName() + ".pro", "mailto:"};
        int[] items = {R.id.llShare, R.id.llRate, R.id.llMoreApp, R.id.ll_get_full_version, R.id.ll_report_problem};
        for (int i = 0; i < items.length; i++) {
            // Opening without animation skips the slide, and the click's own idle lets the drawer
            // close again.
            drawer.openDrawer(GravityCompat.START, false);
            assertTrue(open());
            click(items[i]);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Share goes through a chooser, so the intent it wraps is the one checked.
            if (Intent.ACTION_CHOOSER.equals(next.getAction())) next = next.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(next.toUri(0), next.toUri(0).contains(expected[i]));
            assertFalse(open());
        }
    }

    @Test
    public void widgetsGuideUnitSettingsAutoStartHelpAndVersionLine() throws Exception {
        start(null);
        click(R.id.ll_weather_widgets);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppWidgetsGuideActivity.class.getName(), guide.getComponent().getClassName());
        // Built from the exact intent the drawer sent, the guide activity must stay open.
        assertFalse(Robolectric.buildActivity(AppWidgetsGuideActivity.class, guide).setup().get().isFinishing());

        click(R.id.ll_unit_settings);
        Intent units = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), units.getComponent().getClassName());
        // The unit-settings item opens SettingActivity in reset mode, the mode in which it shows
        // only the unit rows and does not forward.
        assertTrue(units.getBooleanExtra("key_resetting_unit", false));

        click(R.id.iv_auto_start_description);
        assertEquals(activity.getString(R.string.lbl_enable_auto_start_content), text(dialog().getContentView()));
        // The version line is "Version " followed by versionName from the installed package info.
        assertEquals("Version " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                text(activity.findViewById(R.id.tv_version)));
    }

    @Test
    public void withNoSimCountryAndNoServerTheListIsForUsAndAPickRestartsInThatLanguage() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1"); // the country-code server can't be reached
        System.setProperty("http.proxyPort", "9");
        start(null);
        MaterialDialog list = languages();
        // With no SIM country and no country code from the server, the list is Auto, English,
        // Deutsch, Français, and Auto at index 0 is preselected.
        assertEquals("[Auto, English, Deutsch, Français]", list.getItems().toString());
        assertEquals(0, list.getSelectedIndex());
        // Index 3 is Français; confirming stores "fr" and shows the restart message.
        list.setSelectedIndex(3);
        list.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("fr", LanguagePrefs.getLanguage(app));
        assertEquals(activity.getString(R.string.msg_restart_to_change_config), text(dialog().getContentView()));
        // The restart follows within 3000 ms as a new MainActivity with FLAG_ACTIVITY_CLEAR_TASK
        // set.
        idle(3000);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // An activity built from the restart intent checks that the stored language reaches the
        // resources: its locale is fr and the languages row reads "Langues".
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("fr", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        ViewGroup row = again.findViewById(R.id.ll_languages_settings);
        assertEquals("Langues", text((TextView) row.getChildAt(0)));
    }

    @Test
    public void theSimCountrysLanguageFollowsEnglishAndThePreselectedEntryChangesNothing() throws Exception {
        // With "de" stored, the dialog's labels come out in German, e.g. "Automatisch".
        LanguagePrefs.setLanguage(app, "de");
        start(null);
        splash();
        // SIM country fr puts Français right after English and before Deutsch; only the first four
        // entries are checked.
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        MaterialDialog list = languages();
        assertEquals("[Automatisch, English, Français, Deutsch]", list.getItems().subList(0, 4).toString());
        // Index 3 is Deutsch, the stored language, so it is the preselected entry.
        assertEquals(3, list.getSelectedIndex());
        list.getActionButton(DialogAction.POSITIVE).performClick();
        idle(3000);
        // The same dialog is still the newest one: confirming the unchanged language shows no
        // restart message, stores nothing new and starts nothing.
        assertSame(list, dialog());
        assertEquals("de", LanguagePrefs.getLanguage(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theOpenAppSettingsExtraOpensTheDrawerOnceTheSplashIsDone() throws Exception {
        start(new Intent(app, MainActivity.class).putExtra("OPEN_APP_SETTINGS", true));
        // Right after start the splash covers the screen and the drawer stays shut; the extra only
        // opens it once the splash has gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_splash).getVisibility());
        assertFalse(open());
        idle(8000);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_splash).getVisibility());
        assertTrue(open());
    }

    @Test
    public void lockScreenOnWithPermissionThenScreenOffShowsTheOverlayUnlockIsFollowedAndOffStopsIt() throws Exception {
        start(null);
        splash();
        // Turning the lock screen on first asks for the overlay permission, a screen started for a
        // result with request code 1102.
        click(R.id.tg_lock_screen);
        comeBack(started(1102), true);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(activity.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A service start is only recorded, so the service is built and started here by hand to
        // run its code.
        ServiceLockScreen service = Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1).get();
        Object windows = service.getSystemService(WindowManager.class);
        // The screen-off broadcast makes the service add the lock overlay, which shows the first
        // saved address.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertEquals("Paris, France", text((TextView) overlay(windows, R.id.tv_lock_address)));
        // Unlock removes the overlay, so the search for btn_unlock then finds nothing and returns
        // null.
        overlay(windows, R.id.btn_unlock).performClick();
        idle(100);
        assertNull(overlay(windows, R.id.btn_unlock));
        assertEquals(R.drawable.ic_lock_home,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId());
        assertTrue(toggle(R.id.tg_lock_screen).isChecked());

        // Turning the lock off asks first; POSITIVE confirms, clears KEY_LOCK_SCREEN and stops
        // ServiceLockScreen.
        click(R.id.tg_lock_screen);
        assertEquals(activity.getString(R.string.txt_off_lock_screen), text(dialog().getContentView()));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionLeavesTheLockOffWithItsMessageAndKeepLeavesItOn() throws Exception {
        start(null);
        splash();
        click(R.id.tg_lock_screen);
        // Denied: the toggle stays unchecked, nothing is stored, only the toast explains, and no
        // confirm dialog is left open.
        comeBack(started(1102), false);
        assertFalse(toggle(R.id.tg_lock_screen).isChecked());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(activity.getString(R.string.lbl_alert_overlay_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());

        ShadowSettings.setCanDrawOverlays(true);
        // With the permission already granted this tap turns the lock on; the loop below empties
        // the stopped-service queue so the final check sees only what the next taps cause.
        click(R.id.tg_lock_screen);
        while (shadowOf(app).getNextStoppedService() != null) ;
        click(R.id.tg_lock_screen);
        // In the lock-screen confirm, NEGATIVE keeps the lock on: the preference stays true and no
        // service is stopped.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(toggle(R.id.tg_lock_screen).isChecked());
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void weatherNewsOnSchedulesTheJobAsksThePermissionShowsTodaysWeatherAndOffCancelsIt() throws Exception {
        // With current location on, the app locates itself; the loop below waits until that
        // address exists.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        start(null);
        splash();
        for (int i = 0; i < 200 && ApplicationModules.getCurrentAddress(app) == null; i++) { // located by IP
            Thread.sleep(50);
            idle(50);
        }
        // Turning news on stores the flag, schedules one WeatherNewsJob at once and shows the
        // today's-news dialog; POSITIVE there leads to the overlay permission screen with request
        // code 1002.
        click(R.id.tg_daily_weather_news);
        assertTrue(NewsNotifier.isWeatherNewsEnabled(app));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(WeatherNewsJob.TAG).size());
        assertEquals(activity.getString(R.string.lbl_today_weather_news), text(dialog().getTitleView()));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        comeBack(started(1002), true);

        // The scheduled job is run directly through JobProxy.Common, with a PlatformJobService as
        // its context, instead of waiting for a scheduler.
        JobRequest job = JobManager.instance().getAllJobRequestsForTag(WeatherNewsJob.TAG).iterator().next();
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        new JobProxy.Common(service, new JobCat("test"), job.getJobId()).executeJobRequest(job, null);
        idle(100);
        Object windows = service.getSystemService(WindowManager.class);
        // The overlay shows "Paris,France" with no space, unlike the saved "Paris, France"; it is
        // the address found for the current location.
        assertEquals("Paris,France", text((TextView) overlay(windows, R.id.tv_news_address)));
        assertTrue(text((TextView) overlay(windows, R.id.tv_news_temperature)).contains("°"));

        click(R.id.tg_daily_weather_news);
        // In this confirm, NEGATIVE turns the news off, unchecks the toggle and cancels every job
        // with the tag; POSITIVE keeps it on, as the next test shows.
        assertEquals(activity.getString(R.string.lbl_confirm_turn_off_weather_news), text(dialog().getContentView()));
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(NewsNotifier.isWeatherNewsEnabled(app));
        assertFalse(toggle(R.id.tg_daily_weather_news).isChecked());
        assertTrue(JobManager.instance().getAllJobRequestsForTag(WeatherNewsJob.TAG).isEmpty());
    }

    @Test
    public void keepLeavesTheWeatherNewsOnWithItsJob() throws Exception {
        // With the overlay permission granted before start, the first tap turns news on without
        // any dialog.
        ShadowSettings.setCanDrawOverlays(true);
        start(null);
        click(R.id.tg_daily_weather_news);
        assertNull(dialog());
        click(R.id.tg_daily_weather_news);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(NewsNotifier.isWeatherNewsEnabled(app));
        assertTrue(toggle(R.id.tg_daily_weather_news).isChecked());
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(WeatherNewsJob.TAG).size());
    }
}
