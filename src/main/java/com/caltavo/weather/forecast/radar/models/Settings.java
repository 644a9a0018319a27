package com.caltavo.weather.forecast.radar.models;

/**
 * The choices of the setup screen, saved as JSON under KEY_SETTINGS.
 */
public class Settings {
    public boolean isLockScreen;
    public boolean isDailyNotification;
    public boolean isOngoingNotification;
    public boolean isTimeFormat12;
    public boolean isDistanceKm;
    public boolean isTemperatureF;
    /** 0 mm, 1 inch. */
    public int precipitationUnit;
    /** 0 km/h, 1 mi/h, 2 m/s. */
    public int windSpeedUnit;
    /** 0 mmHg, 1 hPa, 2 atm, 3 mbar. */
    public int pressureUnit;
}
