package com.caltavo.weather.forecast.radar;

/**
 * Static flags and the server base URLs. Each URL is a Java system property with a default on
 * 127.0.0.1 (the stand-in server in stubs/).
 */
public class AppConfig {
    public static boolean adsEnabled = true;
    public static boolean testAds = false;
    public static boolean isProVersion = false;

    public static String serverUrl() {
        return System.getProperty("weather.server", "http://127.0.0.1:8642");
    }

    public static String forecastUrl() {
        return System.getProperty("weather.forecast.url", serverUrl() + "/forecast");
    }

    public static String ipLocationUrl() {
        return System.getProperty("weather.iplocation.url", serverUrl() + "/ip");
    }

    public static String placeSearchUrl() {
        return System.getProperty("weather.places.url", serverUrl() + "/places");
    }

    public static String radarUrl() {
        return System.getProperty("weather.radar.url", serverUrl() + "/radar");
    }
}
