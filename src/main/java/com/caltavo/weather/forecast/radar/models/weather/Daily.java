/*
 * The forecast's days; WeatherNewsJob reads entry 0 as today.
 */
package com.caltavo.weather.forecast.radar.models.weather;

import java.util.List;

public class Daily {
    private List<DataDay> data;

    public List<DataDay> getData() {
        return data;
    }
}
