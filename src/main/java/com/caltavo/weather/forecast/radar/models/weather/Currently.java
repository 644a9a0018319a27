package com.caltavo.weather.forecast.radar.models.weather;

/**
 * Conditions at one time (the "currently" block and each hourly entry). Temperatures in °F,
 * pressure in hPa, wind in mph, precipitation intensity in inches per hour.
 */
public class Currently {
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double uvIndex;
    private String precipType;
    private String precipProbability;
    private double precipIntensity;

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

    public double getTemperature() {
        return temperature;
    }

    /** A fraction, 0..1. */
    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public String getPrecipType() {
        return precipType;
    }

    /** A fraction, 0..1, as text. */
    public String getPrecipProbability() {
        return precipProbability;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }
}
