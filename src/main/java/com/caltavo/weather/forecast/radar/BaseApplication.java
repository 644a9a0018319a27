/*
 * Application entry point that keeps a static reference to itself, a lazily built Volley request
 * queue and a process-wide foreground flag. onCreate stores the instance and ends the process
 * early when resources are missing. Otherwise it sets up the job manager, preference mode, news
 * notifier and widgets, and restores the ongoing notification on older Android versions. Requests
 * reach the shared queue through addToRequestQueue, which tags them first.
 */
package com.caltavo.weather.forecast.radar;

import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.jobs.AppJobCreator;
import com.caltavo.weather.forecast.radar.news.NewsNotifier;
import com.caltavo.weather.forecast.radar.utils.NotificationScheduler;
import com.caltavo.weather.forecast.radar.widgets.WidgetHelper;
import com.evernote.android.job.JobManager;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class BaseApplication extends MultiDexApplication {
    public static final String LOG_TAG = "BaseApplication";
    private static BaseApplication instance;
    public static boolean debugLogging;

    /**
     * Static flag set and cleared by callers of markForeground and markBackground; it starts false
     * and is read without a lock.
     */
    private static boolean inForeground = false;
    public static boolean isInForeground() {
        return inForeground;
    }
    public static void markForeground() {
        inForeground = true;
    }
    public static void markBackground() {
        inForeground = false;
    }

    private RequestQueue requestQueue;

    /**
     * Once onCreate has run, this returns the running application stored there.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use with the application context, so later calls share one queue.
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(this.getApplicationContext());
        }
        return this.requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // TextUtils.isEmpty is true for both null and "", so either one falls back to LOG_TAG as
        // the tag.
        request.setTag(TextUtils.isEmpty(tag) ? LOG_TAG : tag);
        getRequestQueue().add(request);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the replace check, so getInstance returns this object even if the process
        // is then killed.
        instance = this;

        if (killIfReplacing()) {
            return;
        }

        JobManager.create(this).addJobCreator(new AppJobCreator());

        SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_PRIVATE);

        NewsNotifier.initialize(this);
        NewsNotifier.schedule(this);

        WidgetHelper.initialize(this);
        WidgetHelper.refresh(this);

        // Shown only when the saved setting is on and the device runs below Android 8.0 (API 26).
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationScheduler.showOngoingNotification(this);
        }
    }

    private boolean killIfReplacing() {
        // Resources are missing while the app is being replaced; end the process
        if (this.getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return false;
    }
}
