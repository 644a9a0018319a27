/*
 * Lets the user choose display units (temperature, time format, precipitation, wind speed,
 * pressure) and notification and lock-screen options. The choices are held in an in-memory
 * Settings object, and only the Done button writes them to preferences. On a normal launch,
 * onCreate first checks a remembered flag and forwards straight to MainActivity when it is set.
 * Otherwise it binds the views, attaches all listeners, and then fills the views from stored
 * preferences through loadSettingsToViews. Each unit row opens a dropdown tooltip built in code,
 * tracked through five nullable fields. Done persists every value, schedules or cancels the
 * AlarmManager alarms for AlarmService and NotificationService, and finishes the screen.
 */
package com.caltavo.weather.forecast.radar.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import android.support.v7.widget.Toolbar;

import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.models.LocationNetwork;
import com.caltavo.weather.forecast.radar.models.Settings;
import com.caltavo.weather.forecast.radar.network.IpLocationRequester;
import com.caltavo.weather.forecast.radar.network.NetworkRequest;
import com.caltavo.weather.forecast.radar.service.AlarmService;
import com.caltavo.weather.forecast.radar.service.NotificationService;
import com.caltavo.weather.forecast.radar.utils.DimensionUtils;
import com.caltavo.weather.forecast.radar.utils.LocationUtils;
import com.caltavo.weather.forecast.radar.utils.NotificationChecker;
import com.caltavo.weather.forecast.radar.weather.AdCache;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.Calendar;
import java.util.Random;

import lib.ui.setup.ActivityInitializer;

/**
 * Implements the tooltip click listener so that each dropdown can report a click on its own view
 * back to onToolTipViewClicked.
 */
public class SettingActivity extends BaseActivity implements ToolTipView.OnToolTipViewClickedListener {


    /**
     * Each dropdown field is null while its tooltip is closed. The row click handlers test for
     * null to choose between opening and closing, so any code that removes a tooltip must also
     * null its field.
     */
    private ToolTipView temperatureTooltip;
    private ToolTipView timeFormatTooltip;
    private ToolTipView precipitationTooltip;
    private ToolTipView windSpeedTooltip;
    private ToolTipView pressureTooltip;

    private TextView temperatureText;
    private TextView timeFormatText;
    private TextView precipitationText;
    private TextView windSpeedText;
    private TextView pressureText;

    private LinearLayout temperatureLayout;
    private LinearLayout timeLayout;
    private LinearLayout precipitationLayout;
    private LinearLayout windSpeedLayout;
    private LinearLayout pressureLayout;

    /**
     * Working copy of the user's choices. Its fields change as the user taps, loadSettingsToViews
     * overwrites them from preferences during onCreate, and nothing is persisted until Done.
     */
    private Settings settings = new Settings();
    private ToolTipRelativeLayout tooltipParentLayout;

    private ToggleButton lockScreenToggle;
    ToggleButton dailyNotificationToggle;
    ToggleButton ongoingNotificationToggle;

    /**
     * True only when the screen was opened with the key_resetting_unit extra. It skips the
     * remembered redirect and hides the lock-screen, notification and status-bar rows.
     */
    private boolean resettingUnit = false;

    /**
     * This instance is used for the boolean keys, while string, int and object keys go through
     * static PreferenceHelper methods.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private NotificationChecker notificationChecker;

    private ScrollView settingScroll;
    private LinearLayout statusBarOverlay;
    private Toolbar toolbar;
    private LinearLayout mainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializer errors are printed and ignored, so the settings screen still opens.
        try {
            ActivityInitializer.init(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setContentView(R.layout.activity_setting);

        // With no extras, getExtras returns null and this call throws. The empty catch then leaves
        // resettingUnit false, which is treated as a normal launch.
        try {
            resettingUnit = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (Exception e) {

        }
        // The redirect check runs only on a normal launch. If it forwards to MainActivity,
        // onCreate returns before any view is looked up, so none of the view fields below are set
        // in that case.
        if (!resettingUnit) {
            if (redirectIfRemembered()) {
                return;
            }
        }

        notificationChecker = new NotificationChecker(getContext());

        TextView doneTV = findViewById(R.id.tvDone);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        temperatureLayout = findViewById(R.id.layout_temp_setting);
        timeLayout = findViewById(R.id.layout_time_setting);
        precipitationLayout = findViewById(R.id.layout_precipitation_setting_setting);
        windSpeedLayout = findViewById(R.id.layout_wind_speed_setting_setting);
        pressureLayout = findViewById(R.id.layout_pressure_setting);

        // The two notification toggles and the lock toggle get their checked state later, from
        // loadSettingsToViews, after their listeners are attached.
        dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);
        ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);
        temperatureText = findViewById(R.id.txt_temp_setting);
        timeFormatText = findViewById(R.id.txt_time_setting);
        precipitationText = findViewById(R.id.txt_precipitation_setting);
        windSpeedText = findViewById(R.id.txt_wind_speed_setting);
        pressureText = findViewById(R.id.txt_pressure_setting);
        settingScroll = findViewById(R.id.setting_scroll);
        toolbar = findViewById(R.id.toolbar);
        mainView = findViewById(R.id.main_view);
        statusBarOverlay = findViewById(R.id.status_bar_overlay);

        // setup lockscreen toggle
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Turning the toggle on asks for the draw-over-other-apps permission when it is
                // missing. The flag is still set at once, and onActivityResult unchecks the toggle
                // if the permission is still absent on return.
                if (isChecked) {
                    if (!LocationUtils.canDrawOverlays(SettingActivity.this)) {
                        LocationUtils.requestDrawOverlays(SettingActivity.this);
                    }
                }
                settings.isLockScreen = isChecked;

            }
        });

        // setup daily notification toggle
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // dismiss tooltip when user click settings
                dismissTooltips();

                // Only the in-memory flag changes here. Alarms are started or cancelled in the
                // Done handler.
                settings.isDailyNotification = isChecked;

            }
        });

        // setup ongoing notification toggle
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // dismiss tooltip when user click settings
                dismissTooltips();

                settings.isOngoingNotification = isChecked;

            }
        });

        // When the app's notifications are disabled, both notification toggles stop responding to
        // taps. They still show the stored state that loadSettingsToViews sets.
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        // Done
        doneTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Go to the next screen
                Intent intent = new Intent(getContext(), MainActivity.class);
                // MainActivity is started before the preferences below are written. The writes
                // still run in this same handler, before finish is called.
                startActivity(intent);
                overridePendingTransition(R.anim.enter_anim,
                        R.anim.exit_anim);

                // Save first changed
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS",
                        true, getContext());

                // Remember that the settings were completed
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true",
                        BaseActivity.getAppContext());

                // The whole Settings object is stored under KEY_SETTINGS, and the same values are
                // also stored under separate keys. loadSettingsToViews reads only the separate
                // keys.
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS",
                        getContext());

                // Time format, distance and temperature flags are written as the strings "true" or
                // "false" through + "", and they are read back with Boolean.parseBoolean, so both
                // sides must keep the string form. No control on this screen changes isDistanceKm,
                // so it is saved as Settings holds it.
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H",
                        settings.isTimeFormat12 + "", BaseActivity.getAppContext());
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE",
                        settings.isDistanceKm + "", BaseActivity.getAppContext());

                // keys for temperature SPR stores
                PreferenceHelper.saveStringSPR(
                        "KEY_FAHRENHEIT_TEMPERATURE",
                        settings.isTemperatureF + "", BaseActivity.getAppContext());

                // keys for lock screen key stores
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN",
                        settings.isLockScreen, getContext());

                // keys for daily notification key stores
                PreferenceHelper.saveStringSPR(
                        "KEY_DAILY_NOTIFICATION",
                        settings.isDailyNotification + "", getContext());

                // keys for ongoing notification key stores
                preferenceHelper.saveBooleanSPR(
                        "KEY_NOTIFICATION_ONGOING",
                        settings.isOngoingNotification, getContext());

                // The current-location flag is set to true on every Done, whatever the user chose.
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true,
                        getContext());


                // Unit codes are the list positions in the dropdowns. Precipitation uses 0 for
                // mm_str and 1 for inch_str. Wind speed uses 0, 1 and 2 for distance_km,
                // distance_mi and distance_mpers. Pressure uses 0 to 3 for mmhg_str, hpa_str,
                // atm_str and mbar_str. loadSettingsToViews maps the same numbers back.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingActivity.this);

                // Alarms are changed only when notifications are enabled. Otherwise the daily
                // schedule is left as it was, and a toast asks the user to enable notifications.
                if (notificationChecker.areNotificationsEnabled()) {
                    if (settings.isDailyNotification) {
                        scheduleDailyAlarms();
                    } else {
                        cancelDailyAlarms();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // The ongoing schedule is handled the same way as the daily one, under its own
                // check of the notification state.
                if (notificationChecker.areNotificationsEnabled()) {
                    // Plan alarm to show ongoing notification
                    if (settings.isOngoingNotification) {

                        startOngoingNotification();
                    } else {
                        cancelOngoingNotification();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                AdCache.OpenApp.clear();
                AdCache.Banner.clear();
                AdCache.Refresher.clear();
                // finish runs after startActivity, so this screen is not kept in the back stack
                // behind MainActivity.
                finish();
                overridePendingTransition(R.anim.left_to_right_anim,
                        R.anim.right_to_left_anim);
            }
        });

        // The tooltip container is shown here. Every dropdown is added to it through
        // showToolTipForView, anchored to a row's dropdown icon.
        tooltipParentLayout = findViewById(R.id.popup_parrent);
        tooltipParentLayout.setVisibility(View.VISIBLE);

        // make click listener of temp layout
        temperatureLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping a row toggles its dropdown. If its tooltip is open, the tooltip is
                // removed and its field nulled. Otherwise any other open tooltip is closed first,
                // so at most one dropdown is shown. The four rows below follow the same pattern.
                if (temperatureTooltip == null) {
                    // dismiss tooltip when user click settings
                    dismissTooltips();

                    showTemperatureDropdown();

                } else {
                    temperatureTooltip.remove();
                    temperatureTooltip = null;
                }

            }
        });

        // make click listener of time format layout
        timeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (timeFormatTooltip == null) {
                    // dismiss tooltip when user click settings
                    dismissTooltips();

                    showTimeFormatDropdown();

                } else {
                    timeFormatTooltip.remove();
                    timeFormatTooltip = null;
                }
            }
        });

        // make click listener of precipitation layout
        precipitationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (precipitationTooltip == null) {
                    // dismiss tooltip when user click settings
                    dismissTooltips();

                    showPrecipitationDropdown();

                } else {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });

        // make click listener of wind speed layout
        windSpeedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (windSpeedTooltip == null) {
                    // dismiss tooltip when user click settings
                    dismissTooltips();

                    showWindSpeedDropdown();

                } else {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        // make click listener of pressure layout
        pressureLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pressureTooltip == null) {
                    // dismiss tooltip when user click settings
                    dismissTooltips();

                    showPressureDropdown();

                } else {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });


        // Taps on the background and any scroll of the settings list both close whatever dropdown
        // is open.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTooltips();
            }
        });

        settingScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                dismissTooltips();
            }
        });

        // This runs after all listeners are attached. Its setChecked calls therefore fire the
        // toggle listeners whenever the state changes, which writes the same values into settings
        // and may request overlay permission for the lock toggle.
        loadSettingsToViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // On return from request 1102, the overlay permission is checked again, and the result
            // code is not used. Unchecking the toggle fires its listener, which resets
            // settings.isLockScreen to false.
            case 1102:
                if (!LocationUtils.canDrawOverlays(this)) {
                    lockScreenToggle.setChecked(false);
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Nothing on the back path writes preferences. Only the Done handler saves, so in-memory
        // changes are not stored on this path.
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    /**
     * The IP location request is sent every time the screen resumes. Its answer arrives in
     * onLocationLoaded.
     */
    @Override
    protected void onResume() {
        super.onResume();

        new IpLocationRequester(this).requestLocation(this);
    }

    /**
     * Builds a two-option list, with the C and F strings, inside a tooltip anchored to
     * img_temp_dropdown. Picking an option copies its text to the row label, sets isTemperatureF,
     * and removes the tooltip.
     */
    private void showTemperatureDropdown() {
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        final TextView tv1 = new TextView(this);
        tv1.setText(getString(R.string.C));
        tv1.setTextColor(Color.parseColor("#E91E63"));
        // setPadding takes pixels, so this option spacing is not scaled by screen density.
        tv1.setPadding(50, 10, 50, 10);
        ll.addView(tv1);
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temperatureText.setText(tv1.getText());
                settings.isTemperatureF = false;
                // The field can already be null if another path closed this tooltip, so it is
                // checked before remove.
                if (temperatureTooltip != null) {
                    temperatureTooltip.remove();
                    temperatureTooltip = null;
                }
            }
        });

        final TextView tv2 = new TextView(this);
        tv2.setText(getString(R.string.F));
        tv2.setTextColor(Color.parseColor("#E91E63"));
        ll.addView(tv2);
        tv2.setPadding(50, 10, 50, 10);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                temperatureText.setText(tv2.getText());
                settings.isTemperatureF = true;
                if (temperatureTooltip != null) {
                    temperatureTooltip.remove();
                    temperatureTooltip = null;
                }
            }
        });

        ToolTip builder = new ToolTip();
        builder.withContentView(ll);

        // create the tool tip view
        temperatureTooltip = tooltipParentLayout.showToolTipForView(builder,
                findViewById(R.id.img_temp_dropdown));
        // Registering this activity lets onToolTipViewClicked null the field when the tooltip
        // itself is clicked.
        temperatureTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Same pattern as the temperature dropdown. TwelveHour sets isTimeFormat12 to true, and
     * TwentyFourHour sets it to false.
     */
    private void showTimeFormatDropdown() {
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        final TextView tv1 = new TextView(this);
        tv1.setText(getString(R.string.TwelveHour));
        tv1.setTextColor(Color.parseColor("#E91E63"));
        tv1.setPadding(50, 10, 50, 10);
        ll.addView(tv1);

        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeFormatText.setText(tv1.getText());
                settings.isTimeFormat12 = true;
                if (timeFormatTooltip != null) {
                    timeFormatTooltip.remove();
                    timeFormatTooltip = null;
                }
            }
        });

        final TextView tv2 = new TextView(this);
        tv2.setText(getString(R.string.TwentyFourHour));
        tv2.setTextColor(Color.parseColor("#E91E63"));
        ll.addView(tv2);
        tv2.setPadding(50, 10, 50, 10);

        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeFormatText.setText(tv2.getText());
                settings.isTimeFormat12 = false;
                if (timeFormatTooltip != null) {
                    timeFormatTooltip.remove();
                    timeFormatTooltip = null;
                }
            }
        });

        ToolTip builder = new ToolTip();
        builder.withContentView(ll);

        timeFormatTooltip = tooltipParentLayout.showToolTipForView(builder,
                findViewById(R.id.img_time_dropdown));
        timeFormatTooltip.setOnToolTipViewClickedListener(this);
    }


    /**
     * The option order fixes the stored code. The first option, mm_str, writes 0, and the second,
     * inch_str, writes 1.
     */
    private void showPrecipitationDropdown() {
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        // milimiters
        final TextView tv1 = new TextView(this);
        tv1.setText(getString(R.string.mm_str));
        tv1.setTextColor(Color.parseColor("#E91E63"));
        tv1.setPadding(50, 10, 50, 10);
        ll.addView(tv1);

        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                precipitationText.setText(tv1.getText());
                settings.precipitationUnit = 0;
                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });

        // inches
        final TextView tv2 = new TextView(this);
        tv2.setText(getString(R.string.inch_str));
        tv2.setTextColor(Color.parseColor("#E91E63"));
        ll.addView(tv2);
        tv2.setPadding(50, 10, 50, 10);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                precipitationText.setText(tv2.getText());
                settings.precipitationUnit = 1;
                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });

        ToolTip builder = new ToolTip();
        builder.withContentView(ll);

        precipitationTooltip = tooltipParentLayout.showToolTipForView(builder,
                findViewById(R.id.img_precipitation_dropdown));
        precipitationTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * The three options write windSpeedUnit 0, 1 and 2 in list order. loadSettingsToViews shows
     * the same strings for those codes.
     */
    private void showWindSpeedDropdown() {
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        // km/h
        final TextView tv1 = new TextView(this);
        tv1.setText(getString(R.string.distance_km));
        tv1.setTextColor(Color.parseColor("#E91E63"));
        tv1.setPadding(50, 10, 50, 10);
        ll.addView(tv1);

        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(tv1.getText());
                settings.windSpeedUnit = 0;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        // mi/h
        final TextView tv2 = new TextView(this);
        tv2.setText(getString(R.string.distance_mi));
        tv2.setTextColor(Color.parseColor("#E91E63"));
        ll.addView(tv2);
        tv2.setPadding(50, 10, 50, 10);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(tv2.getText());
                settings.windSpeedUnit = 1;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        // m/s
        final TextView tv3 = new TextView(this);
        tv3.setText(getString(R.string.distance_mpers));
        tv3.setTextColor(Color.parseColor("#E91E63"));
        ll.addView(tv3);
        tv3.setPadding(50, 10, 50, 10);
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(tv3.getText());
                settings.windSpeedUnit = 2;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        ToolTip builder = new ToolTip();
        builder.withContentView(ll);

        windSpeedTooltip = tooltipParentLayout.showToolTipForView(builder,
                findViewById(R.id.img_wind_speed_dropdown));
        windSpeedTooltip.setOnToolTipViewClickedListener(this);
    }


    /**
     * The four options write pressureUnit 0 to 3 in list order: mmhg_str, hpa_str, atm_str, then
     * mbar_str.
     */
    private void showPressureDropdown() {
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        // mmHg
        final TextView tv1 = new TextView(this);
        tv1.setText(getString(R.string.mmhg_str));
        tv1.setTextColor(Color.parseColor("#E91E63"));
        tv1.setPadding(50, 10, 50, 10);
        ll.addView(tv1);

        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(tv1.getText());
                settings.pressureUnit = 0;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        // hPa
        final TextView tv2 = new TextView(this);
        tv2.setText(getString(R.string.hpa_str));
        tv2.setTextColor(Color.parseColor("#E91E63"));
        ll.addView(tv2);
        tv2.setPadding(50, 10, 50, 10);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(tv2.getText());
                settings.pressureUnit = 1;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        // atm
        final TextView tv3 = new TextView(this);
        tv3.setText(getString(R.string.atm_str));
        tv3.setTextColor(Color.parseColor("#E91E63"));
        ll.addView(tv3);
        tv3.setPadding(50, 10, 50, 10);
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(tv3.getText());
                settings.pressureUnit = 2;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        // mbar
        final TextView tv4 = new TextView(this);
        tv4.setText(getString(R.string.mbar_str));
        tv4.setTextColor(Color.parseColor("#E91E63"));
        ll.addView(tv4);
        tv4.setPadding(50, 10, 50, 10);
        tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(tv4.getText());
                settings.pressureUnit = 3;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        ToolTip builder = new ToolTip();
        builder.withContentView(ll);

        pressureTooltip = tooltipParentLayout.showToolTipForView(builder,
                findViewById(R.id.img_pressure_dropdown));
        pressureTooltip.setOnToolTipViewClickedListener(this);
    }


    /**
     * Compares the clicked view by reference against each field and nulls only the one that
     * matches. The next tap on that row then opens a new dropdown instead of calling remove on
     * this one. A view that matches no field is ignored.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        if (temperatureTooltip == toolTipView) {
            temperatureTooltip = null;
        } else if (timeFormatTooltip == toolTipView) {
            timeFormatTooltip = null;
        } else if (precipitationTooltip == toolTipView) {
            precipitationTooltip = null;
        } else if (windSpeedTooltip == toolTipView) {
            windSpeedTooltip = null;
        } else if (pressureTooltip == toolTipView) {
            pressureTooltip = null;
        }
    }

    /**
     * Closes every open dropdown and nulls its field. It runs before a new dropdown opens, on
     * notification toggle changes, on background taps and on scrolling. With none open it changes
     * nothing.
     */
    private void dismissTooltips() {
        if (temperatureTooltip != null) {
            temperatureTooltip.remove();
            temperatureTooltip = null;
        }
        if (timeFormatTooltip != null) {
            timeFormatTooltip.remove();
            timeFormatTooltip = null;
        }
        if (precipitationTooltip != null) {
            precipitationTooltip.remove();
            precipitationTooltip = null;
        }
        if (windSpeedTooltip != null) {
            windSpeedTooltip.remove();
            windSpeedTooltip = null;
        }
        if (pressureTooltip != null) {
            pressureTooltip.remove();
            pressureTooltip = null;
        }
    }

    /**
     * AlarmManager.cancel matches by intent and request code. These calls must therefore use
     * AlarmService and the codes 111, 112 and 113 that scheduleDailyAlarms passes to
     * scheduleAlarm.
     */
    private void cancelDailyAlarms() {
        Intent intent = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        // cancel daily alarms
        alarmManager.cancel(PendingIntent.getService(this, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT)); // 6am
        alarmManager.cancel(PendingIntent.getService(this, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT)); // 12pm
        alarmManager.cancel(PendingIntent.getService(this, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT)); // 6pm
    }

    /**
     * One random minute and second are drawn and shared by all three alarms. nextInt(5) gives
     * 0..4, the minute, and nextInt(59) gives 0..58. For example, 3 and 40 give
     * 06:03:40, 12:03:40 and 18:03:40.
     */
    private void scheduleDailyAlarms() {
        // Random minute from 0 to 4 and random second from 0 to 58
        int randomMinute = new Random().nextInt(5);
        int randomSecond = new Random().nextInt(59);

        // Each call builds its PendingIntent with FLAG_CANCEL_CURRENT for a fixed request code.
        // Pressing Done again reschedules all three with a fresh random minute and second.
        scheduleAlarm(111, 6, randomMinute, randomSecond);
        scheduleAlarm(112, 12, randomMinute, randomSecond);
        scheduleAlarm(113, 18, randomMinute, randomSecond);
    }

    /**
     * Request code 0 with NotificationService is the one slot shared with
     * cancelOngoingNotification, and both must keep it. The first run is now, then every half hour.
     */
    private void startOngoingNotification() {
        Intent intent = new Intent(getContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pintent = PendingIntent.getService(getContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar
                        .getInstance().getTimeInMillis(),
                AlarmManager.INTERVAL_HALF_HOUR, pintent);
    }

    /**
     * Rebuilds the PendingIntent that startOngoingNotification uses, with the same service and
     * request code 0, so that cancel finds the repeating alarm.
     */
    private void cancelOngoingNotification() {
        Intent intent = new Intent(getContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pintent = PendingIntent.getService(getContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // remove ongoing service
        alarmManager.cancel(pintent);
    }


    /**
     * Sets hour, minute and second on today's date, keeping the current milliseconds, and repeats
     * daily. For example, hour 6, minute 3 and second 40 requested at 14:00 gives a trigger of
     * 06:03:40 today, which has already passed, and AlarmManager fires a past trigger right away
     * before repeating each day.
     */
    private void scheduleAlarm(int requestCode, int hourOfDay, int minute, int second) {
        Intent intent = new Intent(getContext(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                pendingIntent);

    }

    /**
     * Returns true after forwarding to MainActivity when KEY_REMEMBER parses as true, which the
     * Done handler writes. parseBoolean gives false for any string other than "true", ignoring
     * case, so a first launch stays on this screen.
     */
    private boolean redirectIfRemembered() {


        boolean dontShowAgain = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_REMEMBER", this));

        if (dontShowAgain) {
            // Go to the next screen
            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity starts with NEW_TASK, CLEAR_TOP and NO_ANIMATION, and finish then
            // removes this screen, so back from MainActivity does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A KEY_LOCATION_WIDGET extra is passed on unchanged, and KEY_HAS_WIDGET is set to
            // true, so MainActivity receives the widget value after the redirect.
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_to_right_anim,
                    R.anim.right_to_left_anim);
        } else {
            // This runs only while the remembered flag is not set, which means before the first
            // Done.
            LocationUtils.initFirstLaunch(getContext());
        }

        return dontShowAgain;
    }

    /**
     * Closes with the same slide animation used on the back and Done paths, after the base class
     * handling.
     */
    @Override
    protected synchronized void finishScreen() {
        super.finishScreen();
        finish();
        overridePendingTransition(R.anim.left_to_right_anim,
                R.anim.right_to_left_anim);
    }

    @Override
    public void onLocationLoaded(NetworkRequest request, String response,
                                  String requestAddress) {
        super.onLocationLoaded(request, response, requestAddress);
        // Acts only on the CURRENT_LOCATION_IP request, and only when the text contains
        // country_code. The body is parsed into a LocationNetwork through a JsonObject, and any
        // parse exception is ignored.
        if (request.equals(NetworkRequest.CURRENT_LOCATION_IP)
                && response.contains("country_code")) {
            try {
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                LocationNetwork userLocation = gson.fromJson(jsonObject,
                        new TypeToken<LocationNetwork>() {
                        }.getType());
                String countryCode = userLocation.country_code;

            } catch (Exception e) {
            }

        }

    }

    /**
     * Reads each stored value, sets the row label or toggle, and copies the value into settings.
     * Done then writes back the same values for anything the user did not touch.
     */
    private void loadSettingsToViews() {
        // parseBoolean returns false for a missing or unexpected string, so the defaults are
        // Celsius and 24-hour time.
        Boolean isFTemperature = Boolean
                .parseBoolean(PreferenceHelper.getStringKey(
                        "KEY_FAHRENHEIT_TEMPERATURE", this));
        temperatureText
                .setText(isFTemperature ? getString(R.string.F) : getString(R.string.C));
        settings.isTemperatureF = isFTemperature;

        Boolean is12Time = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FORMAT_TIME_12H", this));
        timeFormatText.setText(is12Time ? getString(R.string.TwelveHour)
                : getString(R.string.TwentyFourHour));
        settings.isTimeFormat12 = is12Time;

        // precipitation
        int prUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0);
        // The default precipitation code is 0, the mm_str label. Any code other than 0 shows
        // inch_str.
        precipitationText.setText(prUnit == 0 ? getString(R.string.mm_str) : getString(R.string.inch_str));
        settings.precipitationUnit = prUnit;

        // wind speed
        int wsUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0);
        // The default wind code is 0. Codes other than 1 and 2 show distance_km, while
        // windSpeedUnit keeps the stored number.
        windSpeedText.setText(wsUnit == 1 ? getString(R.string.distance_mi) : (wsUnit == 2 ? getString(R.string.distance_mpers) : getString(R.string.distance_km)));
        settings.windSpeedUnit = wsUnit;


        // pressure
        int pressUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this, 1);
        // The default pressure code is 1, the hpa_str label. Codes outside 0 to 3 also show
        // hpa_str. For example, a stored 5 gives the hpa_str label while settings.pressureUnit
        // stays 5.
        pressureText.setText(pressUnit == 0 ? getString(R.string.mmhg_str) : (pressUnit == 1 ? getString(R.string.hpa_str)
                : (pressUnit == 2 ? getString(R.string.atm_str) : (pressUnit == 3 ? getString(R.string.mbar_str) : getString(R.string.hpa_str)))));
        settings.pressureUnit = pressUnit;

        // daily notification
        Boolean isDaily = Boolean.parseBoolean(PreferenceHelper
                .getStringKey("KEY_DAILY_NOTIFICATION", this));

        // setChecked fires the daily listener when the state changes, which writes the same flag
        // and closes tooltips.
        dailyNotificationToggle.setChecked(isDaily);

        settings.isDailyNotification = isDaily;


        // ongoing notification
        Boolean isOngoing = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",
                this);

        ongoingNotificationToggle.setChecked(isOngoing);
        settings.isOngoingNotification = isOngoing;


        // lockscreen
        Boolean isLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",
                this);

        // If the stored value is true while overlay permission is missing, the lock listener asks
        // for the permission during onCreate.
        lockScreenToggle.setChecked(isLockScreen);
        settings.isLockScreen = isLockScreen;


        // The hidden rows keep the values loaded above, so Done writes back their stored state
        // unchanged in this mode. The status bar overlay takes the status bar height, the content
        // gets bottom padding for the navigation bar, and the toolbar's navigation button acts as
        // back.
        if (resettingUnit) {
            findViewById(R.id.ll_lockscreen).setVisibility(View.GONE);
            findViewById(R.id.ll_nottif_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_status_bar_setting).setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
            params.height = DimensionUtils.getStatusBarHeight(this);
            statusBarOverlay.setLayoutParams(params);
            mainView.setPadding(0, 0, 0, DimensionUtils.getNavigationBarHeight(this));

            toolbar.setVisibility(View.VISIBLE);


            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        } else {
            // On a normal launch the toolbar is left as the layout defines it. The content is
            // padded at the top by the status bar height and at the bottom by the navigation bar
            // height.
            mainView.setPadding(0, DimensionUtils.getStatusBarHeight(this), 0, DimensionUtils.getNavigationBarHeight(this));
        }
    }
}
