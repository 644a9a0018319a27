package com.caltavo.weather.forecast.radar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.news.NewsNotifier;

/**
 * Network, location-provider and overlay-permission checks, and a few screen helpers.
 */
public class LocationUtils {
    /** Result code of the overlay ("draw over other apps") settings screen. */
    private static final int REQUEST_DRAW_OVERLAYS = 1102;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Opens the overlay permission screen for this app; the answer comes back as 1102. */
    public static void requestDrawOverlays(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_DRAW_OVERLAYS);
    }

    /** The news needs the overlay: once granted, its daily job is scheduled. */
    public static void onDrawOverlaysGranted(Context context) {
        NewsNotifier.schedule(context);
    }

    public static boolean isLocationProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Whether a sub-screen fragment is showing over the pages (KEY_FRAGMENT_SHOWING). */
    public static void setFragmentShowing(Context context, boolean showing) {
        PreferenceHelper.saveBooleanSPR("KEY_FRAGMENT_SHOWING", showing, context);
    }

    /** Fills the image view with one colour, over any image or background it had. */
    public static void setBackgroundColor(Context context, int colorRes, ImageView imageView) {
        int color = ContextCompat.getColor(context, colorRes);
        imageView.setImageDrawable(new ColorDrawable(color));
        imageView.setBackgroundColor(color);
    }

    /** Remembers when the app was first set up (KEY_FIRST_LAUNCH_TIME, ms), once. */
    public static void initFirstLaunch(Context context) {
        if (PreferenceHelper.getStringKey("KEY_FIRST_LAUNCH_TIME", context) == null) {
            PreferenceHelper.saveStringSPR("KEY_FIRST_LAUNCH_TIME", String.valueOf(System.currentTimeMillis()), context);
        }
    }
}
