package com.caltavo.weather.forecast.radar.models.weather;

/**
 * A forecast as the forecast server answers it (Dark Sky shape), plus the time it was fetched and
 * the address name, which the app adds before caching it.
 */
public class WeatherEntity {
    private String timezone;
    private double offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    /** Hours from UTC. */
    public double getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    /** When it was fetched, in ms. */
    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
