package com.caltavo.weather.forecast.radar.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.caltavo.weather.forecast.radar.fragments.WeatherFragment;
import com.caltavo.weather.forecast.radar.models.location.Address;

import java.util.ArrayList;

/**
 * One WeatherFragment per address of the shared list (which MainActivity edits in place): page
 * i + 1 shows entry i, and pages 0 and N + 1 mirror the last and the first entry, so that
 * swiping goes round.
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Address> addresses;
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        return addresses.isEmpty() ? 0 : addresses.size() + 2;
    }

    /** The index into the address list that a pager page shows. */
    public int getAddressPosition(int page) {
        int size = addresses.size();
        if (page <= 0) {
            return size - 1;
        }
        return page > size ? 0 : page - 1;
    }

    @Override
    public Fragment getItem(int page) {
        return WeatherFragment.newInstance(addresses.get(getAddressPosition(page)));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int page) {
        Fragment fragment = (Fragment) super.instantiateItem(container, page);
        fragments.put(page, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int page, Object object) {
        fragments.remove(page);
        super.destroyItem(container, page, object);
    }

    /** Every page is built again on notifyDataSetChanged, as the list may have changed. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public Fragment getFragment(int page) {
        return fragments.get(page);
    }

    /** Fetches the page's weather again. */
    public void reloadWeather(int page) {
        WeatherFragment fragment = weatherFragment(page);
        if (fragment != null) {
            fragment.reloadWeather();
        }
    }

    /** Fetches the page's weather when the cached one is stale. */
    public void updateWeather(int page) {
        WeatherFragment fragment = weatherFragment(page);
        if (fragment != null) {
            fragment.updateWeather();
        }
    }

    /** Shows the page again, e.g. after the units or the banner changed. */
    public void refreshPage(int page) {
        WeatherFragment fragment = weatherFragment(page);
        if (fragment != null) {
            fragment.refreshPage();
        }
    }

    private WeatherFragment weatherFragment(int page) {
        Fragment fragment = fragments.get(page);
        return fragment instanceof WeatherFragment ? (WeatherFragment) fragment : null;
    }
}
