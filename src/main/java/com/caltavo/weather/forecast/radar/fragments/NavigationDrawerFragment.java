/*
 * Adapts the drawer menu to MainActivity. setUp stores the drawer layout and view in static
 * fields. setNavigationListener maps the chosen page type to a position, closes the drawer and
 * calls the listener. updateAutoChangeBackground gives the drawer the same background as the home
 * screen.
 */
package com.caltavo.weather.forecast.radar.fragments;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.utils.Pages.PageType;

/**
 * MainActivity's drawer: NavigationMenuRadar's items, joined to MainActivity's listener and
 * drawer layout.
 */
public class NavigationDrawerFragment extends NavigationMenuRadar {
    /**
     * Static, so every instance shares the last drawer passed to setUp.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;

    public interface NavigationListener {
        void onNavigationItemSelected(int position);
    }

    /**
     * Every pick closes the drawer; Locations is position 0 and Home position 1.
     */
    public void setNavigationListener(NavigationListener listener) {
        // If setUp has not run yet, a pick still reaches the listener; only closing the drawer is
        // skipped.
        setPageListener(pageType -> {
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerView);
            }
            // Page types other than these two are ignored apart from closing the drawer.
            if (pageType == PageType.MANAGER_LOCATION) {
                listener.onNavigationItemSelected(0);
            } else if (pageType == PageType.HOME) {
                listener.onNavigationItemSelected(1);
            }
        });
    }

    public void setUp(int fragmentId, DrawerLayout layout, Toolbar toolbar) {
        // fragmentId is looked up in the activity, so the call needs the fragment attached.
        drawerView = getActivity().findViewById(fragmentId);
        drawerLayout = layout;
    }

    /**
     * The drawer shows the home background while auto change is on, else the plain blue colour.
     */
    public void updateAutoChangeBackground() {
        // Returns without action before the view exists or when the host activity is not
        // MainActivity.
        if (getView() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }
        int resId = ((MainActivity) getActivity()).getBackgroundResId();
        // The setting counts as on when it was never stored.
        if (PreferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true)) {
            // A resource id of 0 means no background has been chosen yet, so bg1 is used.
            getView().setBackgroundResource(resId != 0 ? resId : R.drawable.bg1);
        } else {
            getView().setBackgroundResource(R.color.blue_background_2);
        }
    }
}
