package com.caltavo.weather.forecast.radar.weather;

/**
 * Told when the lock screen is turned on or off; source names the control that changed it.
 */
public interface LockListener {
    void onLockChanged(boolean locked, String source);
}
