/*
 * Drives MainActivity under Robolectric through leaving the app, the pro prompt, the splash, the
 * ad reload chains and a locale restart, advancing the paused main looper with idle so that
 * delayed posts run only when a test allows. Before each test, setUp makes sure the local server
 * from StandInServer is running. Each launch builds a fully set-up activity, lets one second of
 * looper time pass and clears the recorded intents, so later checks see only what the test itself
 * caused. Saved state carries from one launch to the next within a test, so the order of launches
 * decides what each back press shows.
 */
package com.caltavo.weather.forecast.radar;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.caltavo.weather.forecast.radar.fragments.ContentFragment;
import com.caltavo.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.chanel.lib.ExitStateManager;
import com.chanel.lib.RateDialogActivity;
import com.utility.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Leaving the app, the rate and pro prompts, the splash and the ads through their stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {
    /**
     * The application whose shadow records started activities and whose preferences the tests
     * seed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // StandInServer.start is synchronized and reuses one server process, so calling it before
        // every test is cheap.
        StandInServer.start();
    }

    @Test
    public void backStepsOutThenAsksToRateThenToExit() {
        MainActivity first = launch();
        // Adding to the back stack gives the first back press something to pop; idle(0) runs the
        // pending transaction.
        first.replaceFragment(new ContentFragment(), true);
        idle(0);
        // The first back press only pops the fragment, which brings the pager back into view.
        back(first);
        assertEquals(0, first.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(VISIBLE, first.getPager().getVisibility());
        DrawerLayout drawer = NavigationDrawerFragment.drawerLayout;
        // Opened without animation, so 100 ms of looper time is enough for it to count as open.
        drawer.openDrawer(NavigationDrawerFragment.drawerView, false);
        idle(100);
        back(first);
        // The closing drawer is moved by a scroller, so each computeScroll plus 20 ms steps it on:
        // 20 rounds give 400 ms of frames.
        for (int i = 0; i < 20; i++) {
            drawer.computeScroll(); // the frames that draw the closing drawer
            idle(20);
        }
        assertFalse(drawer.isDrawerOpen(NavigationDrawerFragment.drawerView));
        // Closing the drawer uses up that back press, so the activity keeps running.
        assertFalse(first.isFinishing());
        // With nothing left to close, the third press on this first launch starts the rate screen.
        back(first);
        answerRate(first);

        MainActivity second = launch();
        // On the second launch the very first back press goes straight to the rate screen.
        back(second);
        answerRate(second);

        MainActivity third = launch();
        back(third);
        // By the third launch no rate screen is started; an exit AlertDialog is shown in its
        // place.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Declining keeps the app open, and the next back press brings the dialog up again.
        exitDialog().getButton(BUTTON_NEGATIVE).performClick();
        idle(200);
        assertFalse(third.isFinishing());
        back(third);
        exitDialog().getButton(BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(third.isFinishing());
    }

    @Test
    public void dontAskAgainClosesAtOnceOnTheNextBack() {
        // Seeding the count at 2 makes this first launch behave like the third launch above, so
        // back goes straight to the exit dialog.
        app.getSharedPreferences(RateDialogActivity.PREFS_NAME, 0).edit().putInt(RateDialogActivity.KEY_COUNT, 2).commit();
        MainActivity activity = launch();
        back(activity);
        AlertDialog dialog = exitDialog();
        ((CheckBox) dialog.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // The box is checked before declining, so the choice is saved even though the app stays
        // open.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        // The next back press finishes at once; assertSame shows that no new dialog was shown on
        // the way.
        back(activity);
        assertTrue(activity.isFinishing());
        assertSame(dialog, exitDialog());
    }

    @Test
    public void theProPromptComesOnTheThirdAndEighthLaunchAndOkOpensItsStorePageAndStopsIt() {
        StringBuilder prompts = new StringBuilder();
        Intent store = null;
        // Thirteen launches: the prompt seen before launch 8 is declined and the one at launch 8
        // is accepted, after which none of launches 9 to 13 may prompt again.
        for (int i = 1; i <= 13; i++) {
            MaterialDialog dialog = launchForPrompt();
            if (dialog != null) {
                prompts.append(i).append(' ');
                dialog.getActionButton(i < 8 ? DialogAction.NEGATIVE : DialogAction.POSITIVE).performClick();
                // Holds the intent started by the last prompt answered, which is the accepted one
                // at launch 8.
                store = shadowOf(app).getNextStartedActivity();
            }
        }
        assertEquals("3 8 ", prompts.toString());
        // The store page must be the one for this app's package name with ".pro" appended.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName() + ".pro", store.getDataString());
    }

    @Test
    public void splashTriesEachOpenAppAdThenShowsThePagesAndTheBannersRunTheirChains() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The splash covers the screen right after setup and is gone after 1000 ms of looper time,
        // along with the progress view.
        assertEquals(VISIBLE, activity.findViewById(R.id.rl_splash).getVisibility());
        idle(1000);
        assertEquals(GONE, activity.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(GONE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(3, activity.getPager().getAdapter().getCount());
        assertEquals(GONE, activity.findViewById(R.id.iv_gift_home).getVisibility());
        StringBuilder log = new StringBuilder();
        // Joins every message logged under the DebugLog tag into one string that can be searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugLog")) {
            log.append(item.msg);
        }
        for (String chain : new String[] {"InterstitialOPA", "BannerAds", "BannerDialogQuitApp", "BannerAdsPage",
                "InterstitialGift"}) {
            for (int i = 0; i < 4; i++) {
                // Each of the five chains must log attempts 0, 1 and 2 but not 3; the trailing
                // newline keeps ": 1" from matching ": 10".
                assertEquals(chain + i, i < 3, log.indexOf("tryToReload" + chain + ": " + i + "\n") >= 0);
            }
        }

        shadowOf(app).clearNextStartedActivities();
        // The locale broadcast arrives while the activity is stopped; on recreate it must relaunch
        // MainActivity with CLEAR_TASK and finish itself.
        controller.pause().stop();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle(0);
        controller.recreate();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aSplashClosedBeforeItEndsRunsNoStartUp() {
        // Destroyed before the splash can end; 8000 ms of looper time later the
        // GET_PRO_APP_VERSION preference must still read 0.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        idle(8000);
        assertEquals(0, SharedPreference.getInt(app, "GET_PRO_APP_VERSION", 0));
    }

    private MainActivity launch() {
        // Setup runs create, start and resume; the following second of looper time is what the
        // splash test shows to be enough to end it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    /** Launches the app; the pro dialog it opened, or null. */
    private MaterialDialog launchForPrompt() {
        // Compares by identity, so a dialog left from an earlier launch is not counted twice.
        Dialog before = ShadowDialog.getLatestDialog();
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && dialog instanceof MaterialDialog ? (MaterialDialog) dialog : null;
    }

    private void back(MainActivity activity) {
        activity.onBackPressed();
        idle(0);
    }

    /** MainActivity starts the rate dialog and closes once the dialog's answer (either one) requests the exit. */
    private void answerRate(MainActivity activity) {
        assertEquals(RateDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The activity must stay open after the rate screen starts and finish only once the exit
        // flag is set and more looper time has passed.
        idle(200);
        assertFalse(activity.isFinishing());
        ExitStateManager.setExitRequested(true);
        idle(200);
        assertTrue(activity.isFinishing());
    }

    private static AlertDialog exitDialog() {
        // Throws if no dialog was ever shown; gives null when the last shown dialog is not an
        // AlertDialog.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog last = shown.get(shown.size() - 1);
        return last instanceof AlertDialog ? (AlertDialog) last : null;
    }

    private static void idle(long ms) {
        // Moves the looper clock forward and runs all that falls due; idle(0) runs only what is
        // due already.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
