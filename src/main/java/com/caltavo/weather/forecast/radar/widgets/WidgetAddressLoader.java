package com.caltavo.weather.forecast.radar.widgets;

import android.content.Context;

import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;

import java.util.List;

/**
 * A widget's address and its cached weather.
 */
public class WidgetAddressLoader {

    /** The address at addressId in ApplicationModules.getAddressList, or null when there is none. */
    public Address getAddress(Context context, int addressId, int widgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        return addressId >= 0 && addressId < addresses.size() ? addresses.get(addressId) : null;
    }

    public WeatherEntity loadWeather(Context context, Address address) {
        return ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
    }
}
