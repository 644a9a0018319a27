package com.caltavo.weather.forecast.radar.models;

/**
 * Events posted on EventBus.
 */
public enum Event {
    DARK_BACKGROUND_ENABLE
}
