package com.caltavo.weather.forecast.radar.weather.customview;

import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;

import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.adapters.WeatherPagerAdapter;
import com.caltavo.weather.forecast.radar.custom.CustomViewPager;
import com.caltavo.weather.forecast.radar.models.location.Address;

import java.util.ArrayList;

/**
 * Puts the page's address name in MainActivity's title (again when the list changes) and shows the page again; a
 * swipe that settles on a mirror page (0 or N + 1) moves without animation to the real page it mirrors.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final CustomViewPager pager;
    private final WeatherPagerAdapter adapter;
    private final ArrayList<Address> addresses;
    private int page;

    public PageChangeListener(CustomViewPager pager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
        this.page = pager.getCurrentItem();
        // A rebuilt list keeps the pager on its page, which then may show another address.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                onPageSelected(pager.getCurrentItem());
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        page = position;
        if (addresses.isEmpty()) {
            return;
        }
        Address address = addresses.get(adapter.getAddressPosition(position));
        if (pager.getContext() instanceof MainActivity) {
            ((MainActivity) pager.getContext()).setTitleText(address.getFormatted_address());
        }
        adapter.refreshPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int last = adapter.getCount() - 1;
        if (state != ViewPager.SCROLL_STATE_IDLE || last < 2) {
            return;
        }
        if (page == 0) {
            pager.setCurrentItem(last - 1, false);
        } else if (page == last) {
            pager.setCurrentItem(1, false);
        }
    }
}
