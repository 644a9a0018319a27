package com.caltavo.weather.forecast.radar.models.weather;

/**
 * One day of the daily forecast. Temperatures in °F, wind in mph.
 */
public class DataDay {
    private long time;
    private String summary;
    private String icon;
    private double temperatureMax;
    private double temperatureMin;
    private String moonPhase;
    private double humidity;
    private double windSpeed;
    private String precipProbability;

    /** Unix seconds. */
    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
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

    public double getHumidity() {
        return humidity;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }
}
