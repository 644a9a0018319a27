/*
 * Runs the app's navigation drawer: menu rows either pass a page type to an optional listener or
 * start an app action, and toggles switch the lock screen, daily and ongoing notifications,
 * weather news and dark background, each saved to preferences. initViews sets toggle states before
 * attaching listeners, and onResume resyncs them from storage. The lock-screen toggle shares the
 * ignoreCheckChange flag with the unlock receiver, the off-dialog's Keep button and
 * onActivityResult, so code-driven changes skip its handler. The language row resolves a country
 * code on an I/O thread, shows a language list and, on a new choice, saves it and relaunches
 * MainActivity.
 */
package com.caltavo.weather.forecast.radar.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.caltavo.weather.forecast.radar.AppConfig;
import com.caltavo.weather.forecast.radar.MainActivity;
import com.caltavo.weather.forecast.radar.R;
import com.caltavo.weather.forecast.radar.activities.SettingActivity;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.helper.DeviceSettingsHelper;
import com.caltavo.weather.forecast.radar.models.Event;
import com.caltavo.weather.forecast.radar.models.Settings;
import com.caltavo.weather.forecast.radar.network.PlainHttpClient;
import com.caltavo.weather.forecast.radar.news.NewsNotifier;
import com.caltavo.weather.forecast.radar.service.ServiceLockScreen;
import com.caltavo.weather.forecast.radar.utils.AppActions;
import com.caltavo.weather.forecast.radar.utils.AuxActions;
import com.caltavo.weather.forecast.radar.utils.LanguagePrefs;
import com.caltavo.weather.forecast.radar.utils.LocationUtils;
import com.caltavo.weather.forecast.radar.utils.NotificationChecker;
import com.caltavo.weather.forecast.radar.utils.NotificationScheduler;
import com.caltavo.weather.forecast.radar.utils.Pages.PageType;
import com.caltavo.weather.forecast.radar.utils.WeatherFormatter;
import com.caltavo.weather.forecast.radar.widgets.WidgetHelper;
import com.caltavo.weather.forecast.radar.widget_guide.AppWidgetsGuideActivity;
import com.google.gson.reflect.TypeToken;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Extends BaseFragment and acts as the click listener for every menu row, which onClick tells
 * apart by view id.
 */
public class NavigationMenuRadar extends BaseFragment implements View.OnClickListener {
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton newsToggle;
    private ToggleButton darkBackgroundToggle;
    private View fullVersionView;
    /**
     * ButterKnife binding made in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;

    /**
     * Held so showOverlayPermissionDialog can skip building a second dialog while this one is
     * still showing.
     */
    private MaterialDialog overlayDialog;
    /**
     * Created in onCreate, so it exists before initViews runs, and it gates both notification
     * toggles.
     */
    private NotificationChecker notificationChecker;

    /**
     * hideRate travels in the arguments bundle so it survives fragment recreation; onCreate reads
     * it back and initViews hides the rate row when it is true.
     */
    public static NavigationMenuRadar newInstance(boolean hideRate) {
        Bundle args = new Bundle();
        args.putBoolean("hideRate", hideRate);

        NavigationMenuRadar fragment = new NavigationMenuRadar();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Listener dùng để thông báo khi cần chuyển sang một màn hình khác.
     */
    public interface PageSelectionListener {
        void onPageSelected(PageType pageType);
    }

    /**
     * May stay null; navigateTo then does nothing.
     */
    private PageSelectionListener pageListener;
    public void setPageListener(PageSelectionListener listener) {
        this.pageListener = listener;
    }

    /**
     * Set to true only when code's next setChecked will change the lock-screen toggle. The next
     * onLockScreenChanged call then clears it and returns without saving, starting the service or
     * showing a dialog.
     */
    private boolean ignoreCheckChange = false;

    /**
     * On the unlock broadcast, copies the stored lock-screen and daily-notification values back
     * onto their toggles.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setChecked only notifies the listener when the state actually changes, so the flag
            // is raised only then; for example, toggle checked and stored value false gives true,
            // and the listener fired by the next line clears it. Raising it with no change would
            // leave it set and swallow the user's next tap.
            ignoreCheckChange = lockScreenToggle.isChecked() != PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            // No guard here, so if the state changes, onDailyNotificationChanged runs and, when
            // notifications are enabled, reschedules or cancels and rewrites the stored value.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };
    /**
     * Stays false when no arguments were supplied.
     */
    private boolean hideRate = false;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hideRate = getArguments().getBoolean("hideRate");
        }
        notificationChecker = new NotificationChecker(getActivity());
        setHasOptionsMenu(true);
    }

    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Binding must come before initViews because initViews uses the bound rlAutoStartManager.
        unbinder = ButterKnife.bind(this, rootView);
        initViews();
        try {
            // The receiver is unregistered in onDestroy(). Any failure to register is swallowed so the
            // view is still returned.
            getActivity().registerReceiver(this.unlockReceiver, new IntentFilter("com.caltavo.weather.forecast.radar.unlock"));
        } catch (Exception ignored) {

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are already attached here, so any toggle whose stored value differs from its
        // current state runs its change handler.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        newsToggle.setChecked(NewsNotifier.isWeatherNewsEnabled(getActivity()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
    }

    public void initViews() {
        TextView tvVersion = this.rootView.findViewById(R.id.tv_version);
        // If the package info can't be read, the version label keeps its layout text.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + info.versionName);
        } catch (Exception ignored) {
        }
        LinearLayout llOpen = rootView.findViewById(R.id.llNavigation);
        LinearLayout llOpenHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llGetFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llUnitSettings = this.rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llReportProblem = this.rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llWeatherWidgets = this.rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llLanguagesSettings = this.rootView.findViewById(R.id.ll_languages_settings);
        View ivAutoStartDescription = this.rootView.findViewById(R.id.iv_auto_start_description);


        // The auto-start row is always hidden; the rate row is hidden only when requested through
        // newInstance.
        rlAutoStartManager.setVisibility(View.GONE);
        if (hideRate) {
            llRate.setVisibility(View.GONE);
        }

        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);

        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        newsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = rootView.findViewById(R.id.tg_dark_background);

        // Every row below routes to onClick in this class.
        llLocation.setOnClickListener(this);
        llOpen.setOnClickListener(this);
        llOpenHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llLanguagesSettings.setOnClickListener(this);
        ivAutoStartDescription.setOnClickListener(this);
        // The radar and dark-background rows get listeners but are hidden from view.
        llWeatherRadar.setVisibility(View.GONE);
        this.rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);

        // The stored Settings object is read back with a Gson TypeToken; when nothing is stored, a
        // default Settings instance is used instead.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getActivity());
        if (settings == null) {
            settings = new Settings();
        }

        // Stored as a string; Boolean.parseBoolean gives false for null or for anything other than
        // "true" in any case.
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // The daily toggle is made unclickable without notification permission; the ongoing
        // toggle's state set here is overwritten by the branch that follows.
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }


        // With KEY_REMEMBER true, states come from the individual saved keys; otherwise they come
        // from the stored Settings object.
        if (isRemember) {
            dailyNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // Listeners are attached only after the initial setChecked calls above, so setting up the
        // screen does not save, schedule or start anything.
        lockScreenToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onLockScreenChanged(compoundButton, isChecked));

        dailyNotificationToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onDailyNotificationChanged(compoundButton, isChecked));

        ongoingNotificationToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onOngoingNotificationChanged(compoundButton, isChecked));

        newsToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onWeatherNewsChanged(compoundButton, isChecked));

        darkBackgroundToggle.setOnCheckedChangeListener((compoundButton, isChecked) -> onDarkBackgroundChanged(compoundButton, isChecked));

        // Runs last so the pro-version check sees the already-found full-version view.
        hideFullVersionView();
    }

    /**
     * Turning on needs overlay permission; without it the toggle stays checked, nothing is saved,
     * and the permission result is handled in onActivityResult. Turning off saves nothing here;
     * the dialog decides.
     */
    private void onLockScreenChanged(final CompoundButton compoundButton, final boolean isChecked) {
        if (ignoreCheckChange) {
            ignoreCheckChange = false;
            return;
        }
        if (isChecked) {

            if (LocationUtils.canDrawOverlays(getActivity())) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreenService();
            } else {
                LocationUtils.requestDrawOverlays(getActivity());
            }
        } else {
            showLockScreenOffDialog();
        }
    }

    /**
     * Without notification permission only a toast is shown, and the toggle keeps its new state
     * while nothing is saved. The value is saved as the string "true" or "false", matching the
     * parseBoolean reads elsewhere.
     */
    private void onDailyNotificationChanged(CompoundButton compoundButton, boolean isChecked) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationScheduler.scheduleDailyNotification(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
            } else {
                NotificationScheduler.cancelDailyNotification(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    private void onOngoingNotificationChanged(CompoundButton compoundButton, boolean isChecked) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                // The ongoing notification is prepared first when it is not ready yet, then shown.
                if (!WeatherFormatter.isOngoingNotificationReady(getContext())) {
                    DeviceSettingsHelper.prepareOngoingNotification();
                }
                NotificationScheduler.showOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationScheduler.cancelOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Enabling only writes the setting when news is not already enabled, then asks for overlay
     * permission if missing. Disabling never writes directly; it goes through the confirmation
     * dialog, and only when news is currently enabled.
     */
    private void onWeatherNewsChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            boolean isShow = NewsNotifier.isWeatherNewsEnabled(getActivity());
            if (!isShow) {
                NewsNotifier.setWeatherNewsEnabled(
                        getActivity(),
                        true
                );

                if (!LocationUtils.canDrawOverlays(getActivity())) {
                    showOverlayPermissionDialog();
                }
            }
        } else {
            boolean isShow = NewsNotifier.isWeatherNewsEnabled(getActivity());
            if (isShow) {
                showWeatherNewsOffDialog();
            }
        }
    }

    /**
     * Both branches post the same event, so receivers must read KEY_DARK_BACKGROUND_ENABLE to
     * learn the new value; widgets are refreshed in either case.
     */
    private void onDarkBackgroundChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        } else {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        }
        WidgetHelper.refresh(getContext());
    }

    /**
     * Shows only when news is enabled and overlay permission is missing, and only if the previous
     * dialog is not still on screen.
     */
    public void showOverlayPermissionDialog() {
        boolean isShow = NewsNotifier.isWeatherNewsEnabled(getActivity());
        if (isShow && !LocationUtils.canDrawOverlays(getActivity())) {
            if (overlayDialog != null) {
                if (overlayDialog.isShowing()) {
                    return;
                }
            }

            overlayDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.lbl_today_weather_news)
                    .content(R.string.lbl_description_today_weather_news_permission)
                    .negativeText(R.string.button_cancel)
                    .positiveText(R.string.lbl_grant)
                    .onPositive((dialog, action) -> requestOverlayPermission(dialog, action))
                    .build();
            overlayDialog.show();
        }
    }

    /**
     * Grant button handler; the dialog and action arguments are not used.
     */
    private void requestOverlayPermission(MaterialDialog dialog, DialogAction action) {
        RuntimePermissions.requestOverlayPermission(getActivity());
    }

    /**
     * The toggle is set back on first, so it stays on unless the user confirms. That
     * setChecked(true) runs onWeatherNewsChanged with true, which does nothing because news is
     * still enabled.
     */
    public void showWeatherNewsOffDialog() {
        newsToggle.setChecked(true);

        // Turn off is the negative button and Keep the positive one; dismissing the dialog keeps
        // news on.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, action) -> onWeatherNewsOffConfirmed(dialog, action))
                .positiveText(R.string.txt_keep)
                .build().show();
    }

    /**
     * The setting is disabled before unchecking, so the handler fired by setChecked(false) sees
     * news already off and does not open the dialog again.
     */
    private void onWeatherNewsOffConfirmed(MaterialDialog dialog, DialogAction action) {
        NewsNotifier.setWeatherNewsEnabled(getActivity(), false);
        newsToggle.setChecked(false);
    }

    /**
     * In the pro version the full-version row is removed; otherwise it keeps its layout
     * visibility.
     */
    public void hideFullVersionView() {
        if (AppConfig.isProVersion) {
            fullVersionView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the toggle handler and onActivityResult once overlay permission is confirmed;
     * callers save KEY_LOCK_SCREEN before calling it.
     */
    private void startLockScreenService() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent lockScreenIntent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(lockScreenIntent);
    }

    /**
     * Not cancelable, so the user must pick one button. Turn off stops the service and stores
     * false; Keep raises ignoreCheckChange and rechecks the toggle, so the handler returns without
     * restarting the service.
     */
    private void showLockScreenOffDialog() {

        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
            }
        })
                .negativeText(R.string.txt_keep).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                ignoreCheckChange = true;
                lockScreenToggle.setChecked(true);
            }
        })
                .build().show();
    }

    /**
     * Rows that only start an action call this with null before acting.
     */
    private void navigateTo(PageType pageType) {
        if (pageListener != null) pageListener.onPageSelected(pageType);
    }

    private void showUnitSettings() {

        // The Handler is created on the calling thread's looper, the main thread for clicks, and
        // opens the settings screen 500 ms later.
        new Handler().postDelayed(() -> showUnitDialog(), 500);
    }

    private void showUnitDialog() {
        // Opens SettingActivity in its unit-reset mode.
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        intent.putExtra("key_resetting_unit", true);
        startActivity(intent);
    }

    /**
     * Builds the list as Auto at index 0, English at 1, then the detected country's language if it
     * is a supported key other than "en", then the remaining names sorted. Each name is shown in
     * its own locale.
     */
    private void showLanguageDialog(String countryCode) {
        final String key[] = getContext().getResources().getStringArray(R.array.key_language_support);
        List<String> lstValue = new ArrayList<>();


        String currentLanguage = getContext().getString(R.string.lbl_auto);
        String languageCode = WeatherFormatter.getLanguageByCountry(getContext(), countryCode);
        boolean isFindLanguage = false;
        for (String s : key) {
            Locale locale;
            // Keys with a dash, such as "pt-BR", become a language plus country locale; others are
            // language-only.
            String[] part = s.split("-");
            if (part.length > 1) {
                locale = new Locale(part[0], part[1]);
            } else {
                locale = new Locale(s);
            }

            // currentLanguage becomes the display name of the stored language; when the stored
            // value matches no key, as with "auto", it keeps the Auto label.
            if (s.equalsIgnoreCase(LanguagePrefs.getLanguage(getContext()))) {
                currentLanguage = locale.getDisplayName(locale);
            }

            // English is left out here because it is always inserted at a fixed position below.
            if (!s.equalsIgnoreCase("en")) {
                if (s.equalsIgnoreCase(languageCode)) {
                    isFindLanguage = true;
                }
                lstValue.add(WeatherFormatter.capitalize(locale.getDisplayName(locale)));
            }

        }
        Collections.sort(lstValue);
        if (!languageCode.equalsIgnoreCase("en")) {
            if (isFindLanguage) {
                Locale locale = new Locale(languageCode);
                lstValue.add(0, WeatherFormatter.capitalize(locale.getDisplayName(locale)));
            }
        }

        Locale locale = new Locale("en");
        // The two insertions at index 0 leave Auto first and English second.
        lstValue.add(0, WeatherFormatter.capitalize(locale.getDisplayName(locale)));
        lstValue.add(0, WeatherFormatter.capitalize(getContext().getString(R.string.lbl_auto)));

        // The preselected row is the first entry matching currentLanguage, ignoring case, which
        // absorbs the capitalizing; with the stored value "auto" it matches the Auto label at
        // index 0.
        int defaultSelectedValue = 0;
        for (int i = 0; i < lstValue.size(); i++) {
            if (lstValue.get(i).equalsIgnoreCase(currentLanguage)) {
                defaultSelectedValue = i;
                break;
            }
        }
        // A final copy is needed to capture the starting index in the Done lambda.
        final int finalDefaultSelectedValue = defaultSelectedValue;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(lstValue).itemsCallbackSingleChoice(defaultSelectedValue, (dialog, itemView, position, text) -> allowLanguageSelection(dialog, itemView, position, text)).positiveText(R.string.Done)
                .onPositive((dialog, action) -> onLanguageSelected(finalDefaultSelectedValue, lstValue, key, dialog, action)).show();
    }

    /**
     * Does nothing when the selection did not move. Index 0 stores "auto"; any other entry is
     * mapped back to its key by comparing it with each key's own-locale display name, ignoring
     * case, so the entry "English" maps to "en". Only a matched key triggers the restart.
     */
    private void onLanguageSelected(int finalDefaultSelectedValue, List<String> lstValue, String[] key, MaterialDialog dialog, DialogAction action) {
        if (dialog.getSelectedIndex() != finalDefaultSelectedValue) {
            if (dialog.getSelectedIndex() == 0) {
                LanguagePrefs.setLanguage(getContext(), "auto");
                showRestartDialog();
            } else {
                String languageName = lstValue.get(dialog.getSelectedIndex());
                for (String s : key) {
                    Locale locale;
                    String[] part = s.split("-");
                    if (part.length > 1) {
                        locale = new Locale(part[0], part[1]);
                    } else {
                        locale = new Locale(s);
                    }
                    if (languageName.equalsIgnoreCase(locale.getDisplayName(locale))) {

                        LanguagePrefs.setLanguage(getContext(), s);

                        showRestartDialog();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Accepts every radio choice; the chosen index is read from the dialog when Done is pressed.
     */
    private static boolean allowLanguageSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        return true;
    }

    /**
     * Shows a notice the user can't dismiss, then restarts 3000 ms later through restartApp, which
     * closes it.
     */
    private void showRestartDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false).show();

        new Handler().postDelayed(() -> restartApp(dialog), 3000);
    }

    /**
     * Re-posts the ongoing notification when its toggle is on and refreshes widgets before
     * relaunching.
     */
    private void restartApp(MaterialDialog dialog) {
        dialog.dismiss();

        if (ongoingNotificationToggle.isChecked()) {
            NotificationScheduler.showOngoingNotification(getContext());
        }
        WidgetHelper.refresh(getContext());
        Intent restartApp = new Intent(getContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the current task and starts MainActivity as its new
        // root.
        restartApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        restartApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        restartApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(restartApp);
    }

    /**
     * concat subscribes to the SIM lookup first and to the IP lookup only if the SIM lookup
     * completes without a non-empty code; first takes the first non-empty code, or "US" when none
     * arrives. Both lookups run on the I/O scheduler and the dialog is shown on the main thread.
     * The returned Disposable is not kept.
     */
    @SuppressLint("CheckResult")
    void detectCountryAndShowLanguages() {
        Observable.concat(countryCodeBySimObservable(), countryCodeByIpObservable())
                .filter(NavigationMenuRadar::isNotEmpty)
                .first("US")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCountryCodeReady, this::onCountryCodeError);
    }

    private static boolean isNotEmpty(String countryCode) {
        return !TextUtils.isEmpty(countryCode);
    }

    private void onCountryCodeReady(String countryCode) {
        showLanguageDialog(countryCode);
    }

    /**
     * Any error in the chain still opens the dialog, using "US".
     */
    private void onCountryCodeError(Throwable throwable) {
        showLanguageDialog("US");
    }

    public Observable<String> countryCodeByIpObservable() {
        return Observable.create(this::fetchCountryCodeByIp);
    }

    /**
     * A cached code is emitted first when present. If reading the cache throws, an empty string is
     * emitted, which the filter drops. Otherwise the code is fetched over HTTP, cached when
     * non-empty, and emitted in lower case; any exception in that step is swallowed, so the stream
     * completes without a value.
     */
    private void fetchCountryCodeByIp(ObservableEmitter<String> emitter) {
        try {
            String countryCode = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
            if (!countryCode.isEmpty()) {
                emitter.onNext(countryCode);
                emitter.onComplete();
                return;
            }
        } catch (Exception ignored) {
            emitter.onNext("");
            emitter.onComplete();
            return;
        }

        try {
            PlainHttpClient httpClient = new PlainHttpClient();
            String serverUrl = "http://gsp1.apple.com/pep/gcc";
            String countryCode = httpClient.fetch(serverUrl);

            if (countryCode != null && !countryCode.isEmpty()) {
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
            }
            emitter.onNext(countryCode.toLowerCase());
        } catch (Exception ignored) {
        }
        emitter.onComplete();
    }

    private Observable<String> countryCodeBySimObservable() {
        return Observable.create(this::fetchCountryCodeBySim);
    }

    /**
     * The SIM country is used when it has exactly two characters; otherwise, unless the phone type
     * is CDMA, the network country is tried under the same rule, lowercased with Locale.US. An
     * exception emits an empty string, which is filtered out, and the stream always completes.
     */
    private void fetchCountryCodeBySim(ObservableEmitter<String> emitter) {
        try {
            TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = manager.getSimCountryIso();

            if (simCountryIso != null && simCountryIso.length() == 2) {
                emitter.onNext(simCountryIso.toLowerCase(Locale.US));
            } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountryIso = manager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) {
                    emitter.onNext(networkCountryIso.toLowerCase(Locale.US));
                }
            }
        } catch (Exception ignored) {
            emitter.onNext("");
        }
        emitter.onComplete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1102 the overlay permission is checked again rather than relying on
        // resultCode.
        if (requestCode == 1102) {
            if (!LocationUtils.canDrawOverlays(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                // The flag is raised only when the toggle is checked, because only then will
                // setChecked(false) fire the listener and clear it.
                ignoreCheckChange = lockScreenToggle.isChecked();
                lockScreenToggle.setChecked(false);
            } else {
                // Permission is now granted, so the pending enable from onLockScreenChanged is
                // completed here.
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreenService();
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver is not registered. That failure is
            // swallowed so super.onDestroy() still runs.
            getActivity().unregisterReceiver(this.unlockReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Home, location and radar rows pass their page type; the other handled rows send null to the
     * listener and then run their own action. Unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
            case R.id.llHome:
                navigateTo(PageType.HOME);
                break;
            case R.id.llShare:
                navigateTo(null);
                AppActions.shareApp(getActivity());
                break;
            case R.id.llRate:
                navigateTo(null);
                AppActions.rateApp(getActivity());
                break;
            case R.id.llMoreApp:
                navigateTo(null);
                AppActions.openMoreApps(getActivity());
                break;

            case R.id.llLocation:
                navigateTo(PageType.MANAGER_LOCATION);
                break;
            case R.id.llWeatherRadar:
                navigateTo(PageType.WEATHER_FORECAST);
                break;
            case R.id.ll_get_full_version:
                navigateTo(null);
                AppActions.getFullVersion(getActivity());
                break;

            case R.id.ll_report_problem:
                navigateTo(null);
                AppActions.reportProblem(getContext());
                break;
            case R.id.ll_weather_widgets:
                navigateTo(null);
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                navigateTo(null);
                showUnitSettings();
                break;
            case R.id.ll_languages_settings:
                navigateTo(null);
                detectCountryAndShowLanguages();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings along with the view.
        unbinder.unbind();
    }

    /**
     * Bound through ButterKnife to the auto-start row, which initViews always hides.
     */
    @OnClick(R.id.rl_auto_start_manager)
    public void onViewClicked() {
        AuxActions.openAutoStartManager(getContext(), null);
    }

    /**
     * Shown from the auto-start description icon; it only informs and has no button actions.
     */
    private void showAutoStartDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .build()
                .show();
    }
}
