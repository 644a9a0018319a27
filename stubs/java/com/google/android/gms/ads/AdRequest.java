// Plain stand-in for the ad SDK (com.google.android.gms.ads): an ad request, nothing more.
package com.google.android.gms.ads;

public class AdRequest {

    /** The error every load of this stand-in ends with. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
