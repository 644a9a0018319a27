package com.caltavo.weather.forecast.radar.models.location;

/**
 * A place: its name and coordinates, as the place search answers it. The ad page is an Address
 * with isAdView set; the current location is one with isCurrentAddress set.
 */
public class Address {
    private String formatted_address;
    private Geometry geometry;
    private boolean isAdView;
    public boolean isCurrentAddress;

    public Address() {
    }

    public Address(String formattedAddress, boolean isAdView) {
        this.formatted_address = formattedAddress;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formattedAddress) {
        this.formatted_address = formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return isAdView;
    }
}
