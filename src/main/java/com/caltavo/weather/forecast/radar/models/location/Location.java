/*
 * Holds one latitude and longitude in degrees, set only by the constructor; LocationService fills
 * it from a device fix.
 */
package com.caltavo.weather.forecast.radar.models.location;

/**
 * Coordinates of an Address (not android.location.Location).
 */
public class Location {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
