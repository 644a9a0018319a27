package com.caltavo.weather.forecast.radar.database;

import android.content.Context;

import com.caltavo.weather.forecast.radar.models.location.Address;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved address list (the places the user added), as JSON under KEY_ADDRESS_LIST.
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /** The saved addresses; an empty list when none was saved. */
    @SuppressWarnings("unchecked")
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        return list == null ? new ArrayList<Address>() : list;
    }

    public static void saveAddressList(Context context, List<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
