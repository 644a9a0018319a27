// Plain stand-in for the ad SDK (com.google.android.gms.ads): an ad request, nothing more.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {

    /** The error every load of this stand-in ends with. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** How every load of this stand-in ends: "no fill", posted on the main looper like the real callbacks. */
    static void noFill(final AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(ERROR_CODE_NO_FILL));
        }
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
