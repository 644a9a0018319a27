/*
 * The hourly forecast's entries, each a Currently.
 */
package com.caltavo.weather.forecast.radar.models.weather;

import java.util.List;

public class Hourly {
    private List<Currently> data;

    public List<Currently> getData() {
        return data;
    }
}
