/*
 * Lists the saved places and lets the user pick one, delete one or add one by name. The addresses
 * field holds the combined list from ApplicationModules and is rebuilt from storage by reloadList
 * after each change. Deletions and additions write straight to Preference and set listChanged.
 * resultData turns that flag into KEY_ADDRESS_LIST_BE_CHANGED, both on a pick and on back.
 */
package com.caltavo.weather.forecast.radar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.caltavo.weather.forecast.radar.AppConfig;
import com.caltavo.weather.forecast.radar.BaseApplication;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.Preference;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The locations screen: picks an address (KEY_FORMATTED_ADDRESS), removes a saved one or adds one
 * found by name through the place search; a changed list is reported with
 * KEY_ADDRESS_LIST_BE_CHANGED when the screen closes.
 */
public class MyLocationActivity extends BaseActivity {
    /**
     * The adapter's backing list; reloadList refills this same instance so the adapter keeps
     * pointing at it.
     */
    private final ArrayList<Address> addresses = new ArrayList<>();
    private ArrayAdapter<Address> adapter;
    private EditText searchText;
    /**
     * Set by any removal or addition and never reset, so the result reports a change even if the
     * list ended up as before.
     */
    private boolean listChanged;

    /** The place search's answer; its results have the Address JSON shape. */
    static class PlaceResults {
        /**
         * Filled by Gson from the place search reply.
         */
        List<Address> results;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        Toolbar toolbar = findViewById(R.id.toolbar_my_location);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        searchText = findViewById(R.id.et_search_place);
        // Leading and trailing spaces are trimmed, so a query of only spaces is ignored by
        // searchPlace.
        findViewById(R.id.btn_search_place).setOnClickListener(v -> searchPlace(searchText.getText().toString().trim()));
        adapter = new ArrayAdapter<Address>(this, R.layout.item_location, R.id.tv_location_name, addresses) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Address address = getItem(position);
                ((TextView) row.findViewById(R.id.tv_location_name)).setText(address.getFormatted_address());
                View delete = row.findViewById(R.id.iv_delete_location);
                // The current location is not in the saved list, so it gets no delete icon.
                delete.setVisibility(address.isCurrentAddress ? View.GONE : View.VISIBLE);
                delete.setOnClickListener(v -> removeAddress(address));
                return row;
            }
        };
        ListView listView = findViewById(R.id.lv_locations);
        listView.setAdapter(adapter);
        // A pick returns both the chosen address and, if edits were made, the change flag.
        // finish() is called directly because the result is already set.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = resultData();
            data.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
            setResult(RESULT_OK, data);
            finish();
        });
        reloadList();
    }

    private void reloadList() {
        addresses.clear();
        addresses.addAll(ApplicationModules.getAddressList(this));
        adapter.notifyDataSetChanged();
    }

    /** Only saved addresses are removed; the current one follows KEY_CURRENT_LOCATION. */
    private void removeAddress(Address address) {
        // Removes the first saved entry whose id matches. Ids use four decimals, so 45.12341 and
        // 45.12344 at the same longitude count as the same place.
        ArrayList<Address> saved = Preference.getAddressList(this);
        String id = ApplicationModules.getAddressId(address);
        for (int i = 0; i < saved.size(); i++) {
            if (ApplicationModules.getAddressId(saved.get(i)).equals(id)) {
                saved.remove(i);
                break;
            }
        }
        Preference.saveAddressList(this, saved);
        listChanged = true;
        reloadList();
    }

    private void searchPlace(String name) {
        // An empty query sends no request.
        if (name.isEmpty()) {
            return;
        }
        String url;
        try {
            // Encoding escapes spaces and symbols, e.g. "New York" becomes q=New+York. UTF-8 is
            // always supported, so the catch does not run in practice.
            url = AppConfig.placeSearchUrl() + "?q=" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        StringRequest request = new StringRequest(url, response -> onPlacesFound(name, response),
                error -> Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_SHORT).show());
        // The request is queued under the PLACE_SEARCH tag; the reply arrives on the response
        // listener.
        BaseApplication.getInstance().addToRequestQueue(request, "PLACE_SEARCH");
    }

    /** Saves the first place found; a search that finds nothing changes nothing and says so. */
    private void onPlacesFound(String name, String json) {
        PlaceResults places = new Gson().fromJson(json, PlaceResults.class);
        // Any missing level of the reply is treated as no result.
        if (places == null || places.results == null || places.results.isEmpty()) {
            Toast.makeText(this, getString(R.string.msg_place_not_found, name), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Address> saved = Preference.getAddressList(this);
        // Only the first result is saved. The user cannot pick among several.
        saved.add(places.results.get(0));
        Preference.saveAddressList(this, saved);
        listChanged = true;
        // Clearing the field confirms that the place was added.
        searchText.setText("");
        reloadList();
    }

    private Intent resultData() {
        Intent data = new Intent();
        if (listChanged) {
            data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        }
        return data;
    }

    @Override
    protected void finishScreen() {
        // With no change, setResult is not called, so the caller gets Android's default
        // RESULT_CANCELED.
        if (listChanged) {
            setResult(RESULT_OK, resultData());
        }
        super.finishScreen();
    }
}
