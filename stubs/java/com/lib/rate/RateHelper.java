// Stand-in for the outside library's com.lib.rate.RateHelper (counts exits and starts RateDialogActivity).
package com.lib.rate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.chanel.lib.RateDialogActivity;

public class RateHelper {

    /**
     * Counts one call in RateDialogActivity.PREFS_NAME / KEY_COUNT and starts the rate dialog
     * while the count is at most maxCount, then again on every repeatEvery-th count
     * (0 or less: never again). The app calls it as (this, 2, -1, 5, -1), and its own check
     * (count > 2) stops calling it after the second dialog. minDays and minLaunches are -1
     * there (no condition) and this stand-in keeps no such conditions.
     *
     * @return whether the dialog was started
     */
    public static boolean showRateDialog(Activity activity, int maxCount, int minDays,
            int repeatEvery, int minLaunches) {
        SharedPreferences prefs = activity.getSharedPreferences(RateDialogActivity.PREFS_NAME,
                Context.MODE_PRIVATE);
        int count = prefs.getInt(RateDialogActivity.KEY_COUNT, 0) + 1;
        prefs.edit().putInt(RateDialogActivity.KEY_COUNT, count).apply();
        if (count > maxCount && (repeatEvery <= 0 || count % repeatEvery != 0)) {
            return false;
        }
        activity.startActivity(new Intent(activity, RateDialogActivity.class));
        return true;
    }
}
