package com.caltavo.weather.forecast.radar.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a second tap coming within 600 ms of the last one it passed on.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 600L;
    private long lastClick = -MIN_INTERVAL;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < MIN_INTERVAL) {
            return;
        }
        lastClick = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
