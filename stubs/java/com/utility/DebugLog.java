// Stand-in for the outside library's com.utility.DebugLog (error logger).
package com.utility;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void loge(String message) {
        Log.e(TAG, message);
    }

    public static void loge(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }
}
