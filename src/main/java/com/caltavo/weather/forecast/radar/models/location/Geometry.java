/*
 * Holds the Location of an Address, set only in the constructor.
 */
package com.caltavo.weather.forecast.radar.models.location;

public class Geometry {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
