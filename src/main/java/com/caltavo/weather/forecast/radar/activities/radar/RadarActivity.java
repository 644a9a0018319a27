/*
 * Shows a radar web page for one location. The page URL is built from the radar address setting
 * and the ADDRESS_LAT and ADDRESS_LNG extras. When the screen closes, it returns the ADDRESS_NAME
 * it received.
 */
package com.caltavo.weather.forecast.radar.activities.radar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltavo.weather.forecast.radar.AppConfig;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.activities.BaseActivity;

/**
 * The radar map page for ADDRESS_LAT / ADDRESS_LNG from the radar URL setting, titled
 * ADDRESS_NAME; back returns that name so MainActivity selects the address again.
 */
public class RadarActivity extends BaseActivity {
    private String addressName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        Intent intent = getIntent();
        // Kept so finishScreen can hand it back; it may be null if the extra is missing.
        addressName = intent.getStringExtra("ADDRESS_NAME");
        Toolbar toolbar = findViewById(R.id.toolbar_radar);
        toolbar.setTitle(addressName);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        WebView webView = findViewById(R.id.wv_radar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Missing coordinates default to 0. For example, lat 45.5 and lng -73.6 give
        // radarUrl()?lat=45.5&lng=-73.6.
        webView.loadUrl(AppConfig.radarUrl() + "?lat=" + intent.getDoubleExtra("ADDRESS_LAT", 0)
                + "&lng=" + intent.getDoubleExtra("ADDRESS_LNG", 0));
    }

    @Override
    protected void finishScreen() {
        // Always RESULT_OK, with the name the screen was opened with.
        setResult(RESULT_OK, new Intent().putExtra("ADDRESS_NAME", addressName));
        super.finishScreen();
    }
}
