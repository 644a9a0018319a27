package com.caltavo.weather.forecast.radar.widget_guide;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.activities.BaseActivity;

/**
 * Lists the widget sizes the app offers and how to add one to the home screen.
 */
public class AppWidgetsGuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widgets_guide);
        ((Toolbar) findViewById(R.id.toolbar_widgets_guide)).setNavigationOnClickListener(v -> finish());
    }
}
