package com.caltavo.weather.forecast.radar.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the app's details settings, where the user can let it run in the background.
 */
public class AuxActions {
    /**
     * The second argument is not used (the drawer passes null).
     */
    public static void openAutoStartManager(Context context, Object unused) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
