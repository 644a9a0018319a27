/*
 * Holds one IP-location answer; country_code is read directly as a public field, the other four
 * fields only through getters.
 */
package com.caltavo.weather.forecast.radar.models;

/**
 * The IP-location answer: {"city", "country", "country_code", "latitude", "longitude"}.
 */
public class LocationNetwork {
    private String city;
    private String country;
    public String country_code;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
