package com.caltavo.weather.forecast.radar.models.weather;

/**
 * One day of the daily forecast. Temperatures in °F.
 */
public class DataDay {
    private long time;
    private double temperatureMax;
    private double temperatureMin;
    private String moonPhase;

    /** Unix seconds. */
    public long getTime() {
        return time;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    /** 0 (new moon) to 1, as text. */
    public String getMoonPhase() {
        return moonPhase;
    }
}
