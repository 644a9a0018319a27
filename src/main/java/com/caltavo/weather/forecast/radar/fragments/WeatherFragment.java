/*
 * One pager page for an address. It shows the current weather and the days ahead, or the page
 * banner ad when the address is the ad entry. loadWeather shows the cached weather at once, then
 * requests new data when the cache is missing, at least 15 minutes old, or forced. The response is
 * saved through ApplicationModules and shown again. The visible page also sets MainActivity's
 * background from the weather icon.
 */
package com.caltavo.weather.forecast.radar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.weather.Currently;
import com.caltavo.weather.forecast.radar.models.weather.DataDay;
import com.caltavo.weather.forecast.radar.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.network.RequestType;
import com.caltavo.weather.forecast.radar.network.WeatherListener;
import com.caltavo.weather.forecast.radar.network.WeatherRequest;
import com.caltavo.weather.forecast.radar.utils.AdManager;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.caltavo.weather.forecast.radar.weather.AdCache;
import com.caltavo.weather.forecast.radar.widgets.base.AbstractWidgetProvider;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One page of the main pager: an address's current weather and the days ahead in the stored
 * units, or the page banner for the ad entry. Cached weather younger than 15 minutes is shown as
 * is; older or missing weather is fetched and saved.
 */
public class WeatherFragment extends BaseFragment implements WeatherListener {
    /**
     * 15 minutes in milliseconds, which is 900000.
     */
    private static final long CACHE_MAX_AGE = 15 * 60 * 1000L;
    private Address address;
    private WeatherEntity weather;
    private Context appContext;

    public static WeatherFragment newInstance(Address address) {
        Bundle args = new Bundle();
        // The address travels as JSON in the arguments, so a fragment rebuilt by the pager's state
        // adapter gets it back in onCreate.
        args.putString("ADDRESS", new Gson().toJson(address));
        WeatherFragment fragment = new WeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        address = new Gson().fromJson(getArguments().getString("ADDRESS"), Address.class);
        // The application context is kept so a reply arriving after the fragment detaches can
        // still be saved.
        appContext = getContext().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather, container, false);
        // Assumes the host is MainActivity.
        view.findViewById(R.id.btn_radar).setOnClickListener(v -> ((MainActivity) getActivity()).openRadarActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads only after the view exists, since showWeather needs getView.
        loadWeather(false);
    }

    /** The pager marks its current page visible: that page's background is shown. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only once the view exists; before that, showWeather sets the background instead.
        if (isVisibleToUser && getView() != null) {
            reloadBackground();
        }
    }

    public void reloadWeather() {
        loadWeather(true);
    }

    public void updateWeather() {
        loadWeather(false);
    }

    public void refreshPage() {
        showWeather();
    }

    /** Hands the background of the current weather to MainActivity, which shows it while auto change is on. */
    public void reloadBackground() {
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        // Ad pages use the fixed bg1 background. Without weather, the background is left as it
        // was.
        if (address.isAdView()) {
            ((MainActivity) getActivity()).setBackgroundImage(R.drawable.bg1);
        } else if (weather != null && weather.getCurrently() != null) {
            ((MainActivity) getActivity()).setBackgroundImage(getBackground(weather.getCurrently().getIcon()));
        }
    }

    /**
     * Maps an icon name to a background. String.valueOf turns null into "null", which falls to
     * bg1. For example, "partly-cloudy-night" gives bg_clear_night and "sleet" gives bg_snow.
     */
    static int getBackground(String icon) {
        switch (String.valueOf(icon)) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
            case "partly-cloudy-night":
                return R.drawable.bg_clear_night;
            case "rain":
                return R.drawable.bg_rain;
            case "snow":
            case "sleet":
                return R.drawable.bg_snow;
            case "fog":
                return R.drawable.bg_fog;
            case "cloudy":
            case "partly-cloudy-day":
            case "wind":
                return R.drawable.bg_cloudy;
            default:
                return R.drawable.bg1;
        }
    }

    private void loadWeather(boolean force) {
        // Ad entries and addresses without coordinates are shown without any request.
        if (address.isAdView() || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            showWeather();
            return;
        }
        weather = ApplicationModules.getInstance().getWeatherData(appContext, ApplicationModules.getAddressId(address));
        // Cached data is drawn before the request so the page is never blank while waiting.
        showWeather();
        // Example: saved 10 minutes ago, 600000 < 900000, so the cache is kept. Saved 20 minutes
        // ago, it is refetched. A force skips this check.
        if (!force && weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < CACHE_MAX_AGE) {
            return;
        }
        new WeatherRequest(RequestType.WEATHER, this).requestWeather(
                address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
    }

    @Override
    public void onSuccess(RequestType requestType, String message, String siteLink) {
        // saveWeatherResponse returns null when the reply does not parse. The previous weather
        // then stays on screen.
        WeatherEntity fetched = ApplicationModules.getInstance().saveWeatherResponse(appContext, address, message);
        if (fetched != null) {
            weather = fetched;
        }
        showWeather();
    }

    @Override
    public void onFailure(RequestType requestType, int code, String message) {
        // A failure redraws whatever was cached.
        showWeather();
    }

    private void showWeather() {
        View view = getView();
        // Replies can arrive after the view is destroyed; then nothing is drawn.
        if (view == null) {
            return;
        }
        LinearLayout adContainer = view.findViewById(R.id.ll_page_ad);
        view.findViewById(R.id.sv_weather).setVisibility(address.isAdView() ? View.GONE : View.VISIBLE);
        // Exactly one of the weather scroll view and the ad container is visible.
        adContainer.setVisibility(address.isAdView() ? View.VISIBLE : View.GONE);
        if (address.isAdView()) {
            AdManager.addAdView(adContainer, AdCache.pageBanner);
        } else {
            bindWeather(view);
        }
        // Only the visible page sets the background, so pages built off screen do not override it.
        if (getUserVisibleHint()) {
            reloadBackground();
        }
    }

    private void bindWeather(View view) {
        Context context = view.getContext();
        // Without current data, every field shows the no-data text and the icon is hidden.
        Currently now = weather == null ? null : weather.getCurrently();
        String none = getString(R.string.weather_no_data);
        ImageView icon = view.findViewById(R.id.iv_weather_icon);
        icon.setVisibility(now == null ? View.INVISIBLE : View.VISIBLE);
        setText(view, R.id.tv_temperature, now == null ? none : WeatherFormatter.formatTemperature(context, now.getTemperature()));
        setText(view, R.id.tv_summary, now == null ? none : WeatherFormatter.formatSummary(now.getSummary(), context));
        setText(view, R.id.tv_humidity, getString(R.string.weather_humidity,
                now == null ? none : Math.round(now.getHumidity() * 100) + "%"));
        setText(view, R.id.tv_wind, getString(R.string.weather_wind,
                now == null ? none : WeatherFormatter.formatWind(context, now.getWindSpeed())));
        setText(view, R.id.tv_pressure, getString(R.string.weather_pressure,
                now == null ? none : WeatherFormatter.formatPressure(context, now.getPressure())));
        setText(view, R.id.tv_precipitation, getString(R.string.weather_precipitation,
                now == null ? none : WeatherFormatter.formatPrecipitation(context, now.getPrecipIntensity())));
        LinearLayout days = view.findViewById(R.id.ll_days);
        // Old day rows are removed first, since showWeather runs again on every load and refresh.
        days.removeAllViews();
        if (now == null) {
            return;
        }
        icon.setImageResource(AbstractWidgetProvider.getSummaryIcon(now.getSummary(), now.getIcon()));
        if (weather.getDaily() == null) {
            return;
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d", Locale.getDefault());
        // Days are labelled in the address's own time zone; an unknown zone id makes TimeZone fall
        // back to GMT.
        dayFormat.setTimeZone(TimeZone.getTimeZone(weather.getTimezone()));
        for (DataDay day : weather.getDaily().getData()) {
            TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.item_weather_day, days, false);
            // Day times are in seconds, hence the multiplication by 1000 for Date.
            row.setText(getString(R.string.weather_day, dayFormat.format(new Date(day.getTime() * 1000L)),
                    WeatherFormatter.formatTemperature(context, day.getTemperatureMax()),
                    WeatherFormatter.formatTemperature(context, day.getTemperatureMin())));
            days.addView(row);
        }
    }

    private static void setText(View view, int id, CharSequence text) {
        ((TextView) view.findViewById(id)).setText(text);
    }
}
