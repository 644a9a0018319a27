package com.caltavo.weather.forecast.radar.database;

import android.content.Context;

import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.weather.Currently;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;

import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Addresses and the per-address weather cache, on top of PreferenceHelper.
 */
public class ApplicationModules {
    /** Passed to PreferenceHelper.saveKeyWeatherDataCurAllChange when the current address moved. */
    public static final boolean IS_NEED_UPDATE_CURRENT = true;

    private static ApplicationModules instance;

    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /** The current location (when KEY_CURRENT_LOCATION is on and one is stored), then the saved list. */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        Address current = getCurrentAddress(context);
        if (current != null && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            addresses.add(current);
        }
        addresses.addAll(Preference.getAddressList(context));
        return addresses;
    }

    /** The stored current location (KEY_OBJECT_ADDRESS), or null. */
    public static Address getCurrentAddress(Context context) {
        Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (current != null) {
            current.isCurrentAddress = true;
        }
        return current;
    }

    /** "lat,lng" with four decimals; the name when the address has no coordinates. */
    public static String getAddressId(Address address) {
        if (address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return address.getFormatted_address();
        }
        return String.format(Locale.US, "%.4f,%.4f", address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());
    }

    public WeatherEntity getWeatherData(Context context, String addressId) {
        return (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_WEATHER_" + addressId, WeatherEntity.class, context);
    }

    public void saveWeatherData(Context context, String addressId, WeatherEntity weather) {
        PreferenceHelper.saveObjectSPR(weather, "KEY_WEATHER_" + addressId, context);
    }

    /**
     * Parses a forecast answer for the address, stamps it with now and the address name, and
     * caches it. Returns it, or null when the answer doesn't parse (the cache stays as it was).
     */
    public WeatherEntity saveWeatherResponse(Context context, Address address, String json) {
        WeatherEntity weather = WeatherFormatter.parseWeather(json);
        if (weather != null) {
            weather.setUpdatedTime(System.currentTimeMillis());
            weather.setAddressFormatted(address.getFormatted_address());
            saveWeatherData(context, getAddressId(address), weather);
        }
        return weather;
    }

    /** Drops, from every address's cached weather, the hourly entries whose hour is over. */
    public void clearOldDataOfHourlyWeather(Context context) {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        for (Address address : getAddressList(context)) {
            String id = getAddressId(address);
            WeatherEntity weather = getWeatherData(context, id);
            if (weather == null || weather.getHourly() == null || weather.getHourly().getData() == null) {
                continue;
            }
            boolean removed = false;
            Iterator<Currently> hours = weather.getHourly().getData().iterator();
            while (hours.hasNext()) {
                if (hours.next().getTime() + 3600L <= nowSeconds) {
                    hours.remove();
                    removed = true;
                }
            }
            if (removed) {
                saveWeatherData(context, id, weather);
            }
        }
    }
}
