/*
 * Looks up system bar sizes by name among the platform's "dimen" resources and returns them in
 * pixels.
 */
package com.caltavo.weather.forecast.radar.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * System bar sizes, from the platform's dimen resources (0 where the platform has none).
 */
public class DimensionUtils {

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    private static int systemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no such resource, so the method returns 0
        // for it.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
