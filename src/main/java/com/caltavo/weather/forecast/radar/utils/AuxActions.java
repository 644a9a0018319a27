package com.caltavo.weather.forecast.radar.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the device's auto-start settings where the device has them.
 */
public class AuxActions {
    private static final String[][] AUTO_START_SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
    };

    /**
     * The first vendor auto-start screen that resolves, else the app's details settings. The
     * second argument is not used (the drawer passes null).
     */
    public static void openAutoStartManager(Context context, Object unused) {
        Intent intent = null;
        for (String[] screen : AUTO_START_SCREENS) {
            Intent candidate = new Intent().setComponent(new ComponentName(screen[0], screen[1]));
            if (candidate.resolveActivity(context.getPackageManager()) != null) {
                intent = candidate;
                break;
            }
        }
        if (intent == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
