/*
 * Runs the main weather screen: a swipeable pager of saved addresses with an advertisement entry
 * kept at the end, plus a toolbar, a navigation drawer, a splash overlay and a lock-screen toggle.
 * onCreate shows the splash, preloads an open-app interstitial, registers five broadcast receivers
 * and starts location lookup; the splash timer then shows that ad or calls continueAfterAd
 * directly, and the ad's close callback resumes the same path. Addresses come from
 * ApplicationModules, from the location service broadcast or from an IP lookup answered in
 * onLocationLoaded. Each path refills the shared addresses list, runs addAdAddressLast, then
 * rebuilds or notifies the pager adapter.
 */
package com.caltavo.weather.forecast.radar;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;

import android.support.v4.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.chanel.lib.ExitStateManager;
import com.chanel.lib.RateDialogActivity;
import com.caltavo.weather.forecast.radar.activities.BaseActivity;
import com.caltavo.weather.forecast.radar.activities.MyLocationActivity;
import com.caltavo.weather.forecast.radar.activities.radar.RadarActivity;
import com.caltavo.weather.forecast.radar.adapters.WeatherPagerAdapter;
import com.caltavo.weather.forecast.radar.custom.CustomViewPager;
import com.caltavo.weather.forecast.radar.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.database.Preference;
import com.caltavo.weather.forecast.radar.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.fragments.ContentFragment;
import com.caltavo.weather.forecast.radar.fragments.ForecastFragment;
import com.caltavo.weather.forecast.radar.fragments.NavigationDrawerFragment;
import com.caltavo.weather.forecast.radar.fragments.RadarFragment;
import com.caltavo.weather.forecast.radar.fragments.WeatherFragment;
import com.caltavo.weather.forecast.radar.models.LocationNetwork;
import com.caltavo.weather.forecast.radar.models.location.Address;
import com.caltavo.weather.forecast.radar.models.location.Geometry;
import com.caltavo.weather.forecast.radar.models.location.Location;
import com.caltavo.weather.forecast.radar.network.IpLocationRequester;
import com.caltavo.weather.forecast.radar.network.NetworkRequest;
import com.caltavo.weather.forecast.radar.news.NewsNotifier;
import com.caltavo.weather.forecast.radar.service.LocationService;
import com.caltavo.weather.forecast.radar.service.NotificationService;
import com.caltavo.weather.forecast.radar.service.ServiceLockScreen;
import com.caltavo.weather.forecast.radar.utils.AdManager;
import com.caltavo.weather.forecast.radar.utils.CountryTracker;
import com.caltavo.weather.forecast.radar.utils.DimensionUtils;
import com.caltavo.weather.forecast.radar.utils.LocationUtils;
import com.caltavo.weather.forecast.radar.utils.LockScreenManager;
import com.caltavo.weather.forecast.radar.utils.AppActions;
import com.caltavo.weather.forecast.radar.weather.AdCache;
import com.caltavo.weather.forecast.radar.weather.CirclePageIndicator;
import com.caltavo.weather.forecast.radar.weather.LockListener;
import com.caltavo.weather.forecast.radar.weather.OnSingleClickListener;
import com.caltavo.weather.forecast.radar.weather.customview.PageChangeListener;
import com.caltavo.weather.forecast.radar.widgets.WidgetHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lib.rate.RateHelper;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity
		implements NavigationDrawerFragment.NavigationListener, ActivityCompat.OnRequestPermissionsResultCallback, LockListener {
	/**
	 * Set to the running activity in onCreate so other classes can reach it through getInstance.
	 */
	public static MainActivity			instance;
	private LinearLayout				lockHomeLayout;
	/**
	 * Set true at the end of onCreate and false in onStop.
	 */
	public static boolean				isForeground	= false;
	/**
	 * Minimum splash time. startSplashTimer adds 5 000 ms for non-Pro builds to wait for the
	 * open-app ad, so the countdown is 2 000 ms for Pro and 7 000 ms otherwise.
	 */
	private static int					splashDelayMs	= 2_000;
	/**
	 * Cancelled in onDestroy, and by onTick once the ad is ready, so onFinish cannot fire on a
	 * dead screen or twice.
	 */
	private CountDownTimer				splashTimer;
	/**
	 * These three fragments are only read by refreshFragments, which skips any that is null.
	 */
	public ForecastFragment				forecastFragment;
	public RadarFragment				radarFragment;
	public ContentFragment				contentFragment;
	/**
	 * Static so drawer code elsewhere can reach it. It is looked up from the layout in initViews,
	 * and lockReceiver and onActivityResult forward calls to it.
	 */
	public static NavigationDrawerFragment				navigationFragment;
	private CustomViewPager				pager;
	private ImageView					homeImage;
	private ImageView					locationImage;
	private ImageView					lockImage;
	private ImageView					giftImage;
	private LinearLayout				titleLayout;
	private LinearLayout				locationLayout;
	private RelativeLayout				optionLayout;
	private TextView					titleView;
	private Toolbar						toolbar;
	private TextView					lockTextView;
	/**
	 * Null until setupPager first runs. Each receiver and callback checks it before notifying, and
	 * builds the adapter instead when it is missing.
	 */
	private WeatherPagerAdapter			pagerAdapter;
	private PageChangeListener			pageChangeListener;
	private CirclePageIndicator			pageIndicator;
	/**
	 * The single list instance handed to WeatherPagerAdapter and PageChangeListener. Every refill
	 * clears it and adds in place rather than reassigning, so both objects always see the same
	 * entries.
	 */
	private ArrayList<Address>			addresses				= new ArrayList();
	/**
	 * Zero until a background is applied. setLockBackground falls back to bg1 while it is zero.
	 */
	private int							backgroundResId;
	/**
	 * Written by localeReceiver from a broadcast callback and consumed once in
	 * onRestoreInstanceState, hence static and volatile.
	 */
	public static volatile boolean		localeChanged			= false;
	/**
	 * Cleared in onDestroy. The IP-location callbacks drop their results while it is false, so
	 * they never touch views of a destroyed screen.
	 */
	public volatile boolean				active					= true;
	/**
	 * Drives finishRunnable's polling and is set to null once that runnable ends the activity.
	 */
	private Handler						handler					= new Handler();
	private ProgressDialog				progressDialog;
	/**
	 * Set to this activity in onCreate, so lock changes made here reach onLockChanged and update
	 * the toolbar icon.
	 */
	private LockListener				lockListener;
	private boolean						lockScreenEnabled		= false;
	/**
	 * Loaded from KEY_FIRT_SETTINGS in onCreate. It allows the GPS settings dialog during launch
	 * and after returning from Wi-Fi settings, and is cleared together with the preference once
	 * that dialog is shown at launch.
	 */
	private boolean						firstSettings			= false;
	/**
	 * Set when the user taps the location icon. The next address update consumes it to jump to the
	 * first address page once. A cancelled GPS dialog uses it to choose IP lookup over the
	 * location service.
	 */
	private boolean						locationRequested		= false;
	Handler								titleHandler;
	/**
	 * Snapshot taken once in onCreate and used by the startup posts. The connectivity receiver and
	 * refreshLocationState compute their own local value instead.
	 */
	private boolean						networkAvailable		= false;
	private boolean						currentLocationEnabled;
	private PreferenceHelper			preferenceHelper		= new PreferenceHelper();
	private View						splashView;
	/** Tải lại: số lần thử tải quảng cáo khi lỗi. */
	private int							bannerRetryCount		= 0;
	/**
	 * Each ad kind has its own counter that climbs 0, 1, 2 as failures move to fallback ids. After
	 * a third failure it goes back to 0. Banners also reset it on a successful load; the gift and
	 * open-app counters are reset only after the last failure.
	 */
	private int							pageAdRetryCount		= 0;
	private int							dialogAdRetryCount		= 0;
	int									giftRetryCount;
	private int							openAdRetryCount		= 0;
	/**
	 * Full-screen ad shown by showInterstitialIfReady; its listener reloads it after every close.
	 */
	private InterstitialAd				interstitialAd;
	/**
	 * Splash ad. Each retry replaces it, and it becomes null after the last retry fails, which
	 * lets the splash timer stop waiting.
	 */
	private InterstitialAd				openAppAd;
	private ImageView					autoChangeBgImage;
	private IpLocationRequester			ipLocationRequester;
	/**
	 * Zero until the first onResume records a baseline; afterwards it marks the last time the
	 * current page was refreshed on resume.
	 */
	private long						lastResumeTime			= 0L;
	/**
	 * Read from the launch intent in initViews. While it is true, later address loads jump back to
	 * widgetLocation. Tapping the location icon clears it.
	 */
	private boolean						hasWidgetExtra;
	private String						widgetLocation;
	/**
	 * Assigned in onCreate before initViews, and used only by openWifiSettingsIfDisconnected.
	 */
	private ConnectivityManager			connectivityManager;
	private AlertDialog					exitDialog;
	/**
	 * Holds the network error dialog so that a returning connection can dismiss it.
	 */
	private AlertDialog					locationDialog;
	private MaterialDialog					newsDialog;
	/**
	 * Title saved by setTitleText, so it can be put back when the fragment back stack empties.
	 */
	private String						currentTitle;
	/**
	 * Counts loaded-ad opportunities for showInterstitialIfReady's every-third rule.
	 */
	private int							autoAdCount				= 0;
	/**
	 * Progress overlay that stays visible while the splash ad is on screen. It is hidden when the
	 * ad closes or when no ad is shown.
	 */
	FrameLayout							loadingView;
	private volatile boolean			openAdLoading			= false;
	/** Đánh dấu OPA được hiển thị từ màn hình chờ; khi đóng sẽ tiếp tục luồng khởi động. */
	private volatile boolean			interstitialPending		= false;
	private boolean						firstSettingsPromptDone	= false;
	/** Khi true, bỏ qua OPA ở màn hình chờ. */
	public volatile boolean				splashAdSkipped			= false;
	/**
	 * Once set by handleOpenSettingsExtra it is never cleared here, so every later call of that
	 * method toggles the drawer.
	 */
	public boolean						openSettingsRequested	= false;

	/**
	 * Bật chạy chữ cho tiêu đề.
	 */
	Runnable							marqueeRunnable			= new Runnable() {
																	// Posted by resetTitleMarquee 3 seconds after a
																	// title change. A repeat limit of -1 makes the
																	// marquee scroll without end.
																	public void run() {
																		titleView.setEllipsize(
																				TextUtils.TruncateAt.MARQUEE);
																		titleView.setMarqueeRepeatLimit(-1);
																		titleView.setSingleLine(true);
																		titleView.setFocusable(true);
																	}
																};
	// Kiểm tra mỗi 100ms, finish khi có yêu cầu thoát.
	private Runnable					finishRunnable			= new Runnable() {
																	// Polls every 100 ms, started by scheduleFinish. On
																	// exit it clears the flag so the next launch does
																	// not close at once, and stops its own posting.
																	// Because handler becomes null here, scheduleFinish
																	// must not run again on this instance.
																	@Override
																	public void run() {
																		if (ExitStateManager.isExitRequested()) {
																			ExitStateManager.setExitRequested(false);
																			handler.removeCallbacks(this);
																			finishRunnable	= null;
																			handler			= null;
																			finish();
																		} else
																			handler.postDelayed(this, 100);
																	}
																};
	/**
	 * Nhận thông báo khi dịch vụ vị trí cập nhật danh sách địa chỉ.
	 * Tải lại danh sách và cập nhật pager.
	 */
	private BroadcastReceiver			addressReceiver			= new BroadcastReceiver() {
																	// Broadcast from the location service. Pages sit one
																	// place after list indices, as selectAddressByName
																	// shows, so page 1 is the first address. For
																	// example, [Current, Paris, Ad] has size 3, and a
																	// pending user request jumps to page 1, showing
																	// Current.
																	@Override
																	public void onReceive(Context context,
																			Intent intent) {
																		dismissProgressDialog();
																		List<Address> addressList	= ApplicationModules
																				.getAddressList(context);
																		addresses.clear();
																		addresses.addAll(addressList);
																		addAdAddressLast(addresses);
																		if (pagerAdapter == null)
																			setupPager();
																		else
																			pagerAdapter.notifyDataSetChanged();
																		if (pager != null && addresses.size() >= 2
																				&& locationRequested) {
																			locationRequested = false;
																			pager.setCurrentItem(1);
																		}
																		// Page 1 is reloaded only when it is the visible
																		// page, so a user browsing another city is not
																		// disturbed.
																		if (pager.getCurrentItem() == 1)
																			pagerAdapter.reloadWeather(1);
																	}
																};
	/** Khi ngôn ngữ đổi, set [localeChanged](dùng ở [onRestoreInstanceState]). */
	private BroadcastReceiver			localeReceiver			= new BroadcastReceiver() {
																	@Override
																	public void onReceive(Context context,
																			Intent intent) {
																		localeChanged = true;
																	}
																};
	boolean								needLocationRetry		= false;
	/**
	 * Theo dõi thay đổi trạng thái kết nối mạng.
	 * Khi có mạng trở lại, lấy vị trí hiện tại hoặc tải lại danh sách địa chỉ.
	 */
	private BroadcastReceiver			connectivityReceiver	= new BroadcastReceiver() {
																	// Registered for connectivity changes in onCreate
																	// and unregistered in onDestroy.
																	@Override
																	public void onReceive(Context context,
																			Intent intent) {
																		/** Bỏ qua sticky broadcast lần đầu. */
																		if (isInitialStickyBroadcast())
																			return;
																		// A local value, deliberately separate from the
																		// field snapshot taken in onCreate. A failing check
																		// counts as offline.
																		boolean networkAvailable	= false;
																		try {
																			networkAvailable = LocationUtils
																					.isNetworkAvailable(MainActivity.this);
																		} catch (Exception e) {
																			// ignore
																		}
																		try {
																			// In the background nothing is changed now.
																			// needLocationRetry makes onResume run
																			// refreshLocationState instead.
																			if (!BaseApplication.isInForeground()) {
																				// Xử lý lại ở onResume.
																				needLocationRetry = true;
																				return;
																			}
																			if (networkAvailable) {
																				needLocationRetry = false;
																				if (locationDialog != null
																						&& locationDialog.isShowing())
																					locationDialog.dismiss();
																				boolean currentLocation	= preferenceHelper
																						.getBooleanSPR(
																								"KEY_CURRENT_LOCATION",
																								MainActivity.this);
																				// With current location on and no stored current
																				// address, an IP lookup fills it in. Otherwise the
																				// stored list is rebuilt into the pager through
																				// refreshAddresses.
																				if (ApplicationModules
																						.getCurrentAddress(
																								getContext()) == null
																						&& currentLocation) {
																					requestIpLocation(true);
																				} else
																					refreshAddresses(
																							new ArrayList(
																									ApplicationModules
																											.getAddressList(
																													getContext())));
																			} else {
																				// Offline: any pending progress dialog is closed so
																				// the screen is not stuck, and a toast reports it.
																				dismissProgressDialog();
																				Toast.makeText(getContext(),
																						getContext().getString(
																								R.string.network_not_found),
																						Toast.LENGTH_LONG).show();
																			}
																		} catch (Exception e) {
																			// ignore
																		}
																	}
																};
	// Cập nhật icon khóa màn hình khi nhận broadcast unlock.
	private BroadcastReceiver			lockReceiver			= new BroadcastReceiver() {
																	// Brings the toolbar lock icon in line with the
																	// stored preference, then calls the drawer
																	// fragment's onResume so its own lock switch
																	// refreshes as well.
																	@Override
																	public void onReceive(Context context,
																			Intent intent) {
																		if (preferenceHelper.getBooleanSPR(
																				"KEY_LOCK_SCREEN",
																				context)) {
																			lockImage.setImageResource(
																					R.drawable.ic_lock_home);
																		} else {
																			lockImage.setImageResource(
																					R.drawable.ic_unlock_home);
																		}
																		if (navigationFragment != null)
																			navigationFragment.onResume();
																	}
																};
	/** Gọi mỗi phút theo clock (TIME_TICK). */
	public BroadcastReceiver			timeTickReceiver		= new BroadcastReceiver() {
																	// ACTION_TIME_TICK is delivered once a minute and
																	// only to receivers registered at runtime, which is
																	// why it is registered in onCreate. Each tick is
																	// forwarded to AdCache.Refresher.
																	@Override
																	public void onReceive(Context context,
																			Intent intent) {
																		AdCache.Refresher.onTimeTick();
																	}
																};

	/**
	 * Gắn view, toolbar, drawer và các sự kiện click của màn hình chính.
	 */
	private void initViews() {
		// Widget extras are read first, because the posted runnable below needs them to choose the
		// page after the pager is built.
		boolean currentLocation	= preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
		widgetLocation	= getIntent().getStringExtra("KEY_LOCATION_WIDGET");
		hasWidgetExtra	= getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
		pager			= findViewById(R.id.pager);
		pageIndicator	= findViewById(R.id.indicatorHome);
		// Posted with zero delay, so the address load and pager setup run on the main thread after
		// onCreate returns, when every view found below exists. pager and pageIndicator are looked
		// up before this post because the runnable uses them.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				reloadAddressesOnStart();
				setupPager();
				if (hasWidgetExtra) {
					selectAddressByName(widgetLocation);
				}
			}
		}, 0L);
		locationLayout	= findViewById(R.id.llLocation);
		DrawerLayout drawerLayout	= findViewById(R.id.drawer_layout);
		View drawerView	= findViewById(R.id.navigation_drawer);
		optionLayout	= findViewById(R.id.rl_option_home);
		titleLayout		= findViewById(R.id.llTitleToolbar);
		homeImage		= findViewById(R.id.ivHome);
		locationImage	= findViewById(R.id.ivLocation);
		giftImage		= findViewById(R.id.iv_gift_home);
		lockImage		= findViewById(R.id.iv_lock_home);
		lockHomeLayout	= findViewById(R.id.ll_lock_home);
		lockTextView	= findViewById(R.id.tv_lock_home);
		lockTextView.setSelected(true);
		lockTextView.setHorizontalFadingEdgeEnabled(false);
		toolbar			= findViewById(R.id.toolbar);
		autoChangeBgImage	= findViewById(R.id.auto_change_bg);
		// Called before any adapter exists, so at this point only the toggle icon or the fixed
		// colour is applied.
		updateAutoBackground();
		autoChangeBgImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The auto-change preference defaults to true, so the first tap turns the feature
				// off.
				if (preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true)) {
					disableAutoChangeBackground();
				} else {
					preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
					updateAutoBackground();
				}
			}
		});
		toolbar.setNavigationIcon(R.drawable.ic_menu);
		titleView	= toolbar.findViewById(R.id.tvTitle);
		// Placeholder title until a page sets the real one through setTitleText.
		titleView.setText(getString(R.string.txt_advertisement));
		titleView.setSelected(true);
		giftImage.setVisibility(View.GONE);
		// Must be found before setUp below and before any receiver calls navigationFragment.
		navigationFragment	= (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationFragment.setNavigationListener(this);
		DisplayMetrics metrics	= new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels	= metrics.widthPixels;
		// Drawer chiếm 80% chiều rộng màn hình.
		drawerView.getLayoutParams().width = widthPixels * 8 / 10;
		if (currentLocation) {
			locationImage.setVisibility(View.VISIBLE);
		} else {
			locationImage.setVisibility(View.GONE);
		}
		navigationFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(View v) {
				// Pager taps are blocked while the drawer covers it and are restored on close.
				pager.setClickable(false);
			}

			@Override
			public void onDrawerClosed(View v) {
				pager.setClickable(true);
			}

			@Override
			public void onDrawerStateChanged(int state) {
			}

			@Override
			public void onDrawerSlide(View v, float offset) {
			}
		});
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleNavigationClick();
			}
		});
		titleLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Ignored while the drawer is open. Otherwise it opens MyLocationActivity under
				// request 110 and locks the drawer closed, and onActivityResult unlocks it for
				// that code whatever the result.
				if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
					return;
				}
				if (LocationUtils.isNetworkAvailable(MainActivity.this)) {
					Intent intent	= new Intent(MainActivity.this, MyLocationActivity.class);
					startActivityForResult(intent, 110);
					overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
					NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				} else {
					showNetworkErrorDialog();
				}
			}
		});
		locationImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing hasWidgetExtra stops later address loads from jumping back to the
				// widget's city. Checks run in order: network, then location permission, then GPS.
				// Only when all pass is a progress dialog shown and the location service started.
				hasWidgetExtra		= false;
				locationRequested	= true;
				if (LocationUtils.isNetworkAvailable(MainActivity.this)) {
					if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
						if (isGpsEnabled()) {
							showProgressDialog(getString(R.string.alert_detecting_data));
							requestLocationUpdates();
						} else {
							showGpsSettingsDialog();
						}
					} else {
						RuntimePermissions.requestLocationPermission(getContext());
					}
				} else {
					showNetworkErrorDialog();
				}
			}
		});
		giftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline, it opens Wi-Fi settings only when there is no connected active network.
				if (LocationUtils.isNetworkAvailable(getContext())) {
					showGiftAd();
				} else {
					openWifiSettingsIfDisconnected();
				}
			}
		});
		lockHomeLayout.setVisibility(View.GONE);
		lockHomeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preference is read fresh on each tap instead of trusting the field. Turning
				// the lock on needs the draw-over-apps permission; without it only the permission
				// screen is opened and nothing is saved.
				lockScreenEnabled	= preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
				AdCache.lockScreenPrompted = false;
				if (!lockScreenEnabled) {
					if (LocationUtils.canDrawOverlays(MainActivity.this)) {
						preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
						lockImage.setImageResource(R.drawable.ic_lock_home);
						lockListener.onLockChanged(true, "LOCK_HOME");
						Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
						startLockService();
					} else {
						LocationUtils.requestDrawOverlays(MainActivity.this);
					}
				} else {
					showLockOffDialog();
				}
			}
		});
	}

	/**
	 * Tải các quảng cáo banner, gift và toàn màn hình.
	 */
	private void loadAds() {
		// Skipped entirely when ads are off or there is no connection. Each loader is then given
		// its first ad id and handles its own retries.
		if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext()))
			return;
		new Thread( () -> {
			// Banner quảng cáo
			loadMainBannerAd(getString(R.string.banner_id_main_retry_0));
			loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_0));
			loadPageBannerAd(getString(R.string.banner_medium_ad_page_retry_0));
			// loadGiftAd hides giftImage first, so initViews must have run before this method.
			loadGiftAd(getString(R.string.interstitial_gift_retry0));
			loadInterstitialAd();
		}).run();
	}

	/**
	 * Load quảng cáo toàn màn hình; khi đóng lại tải quảng cáo khác.
	 */
	private void loadInterstitialAd() {
		// Uses the test unit when AppConfig.testAds is set. A failed load is not retried here, so
		// the ad stays unloaded until this method runs again.
		if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) return;
		interstitialAd = new InterstitialAd(this);
		if (AppConfig.testAds) {
			interstitialAd.setAdUnitId(getString(R.string.interstitial_test_id));
		} else {
			interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
		}
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Reloading the same object after it closes means the next back press can find a
				// loaded ad.
				try {
					interstitialAd.loadAd(AdManager.adRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
		interstitialAd.loadAd(AdManager.adRequest);
	}

	/**
	 * Tạo adapter cho pager từ danh sách địa chỉ và gắn indicator.
	 */
	private void setupPager() {
		try {
			// A new adapter is built on every call, while the addresses list it shares stays the
			// same object. Any exception is swallowed, which leaves the old adapter in place.
			pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
			pager.setAdapter(pagerAdapter);
			pager.setOffscreenPageLimit(4);
			// The indicator dot radius is 5 dp converted to pixels, for example 15 px at density
			// 3.0.
			pageIndicator.setViewPager(pager);
			DisplayMetrics	displayMetrics	= getResources().getDisplayMetrics();
			float			density			= displayMetrics.density;
			pageIndicator.setRadius(5.0F * density);
			pageChangeListener	= new PageChangeListener(pager, pagerAdapter, addresses);
			pageIndicator.setOnPageChangeListener(pageChangeListener);
			// Two entries means at least one real address besides the trailing ad entry, so page
			// 1, the first address, is selected. For a list holding only the ad entry the pager
			// keeps its default page.
			if (addresses.size() >= 2)
				pager.setCurrentItem(1);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Restores the title and location controls after a child fragment closes. The location icon is
	 * shown only while current location is enabled.
	 */
	private void updateLocationButton() {
		titleLayout.setEnabled(true);
		boolean currentLocation	= preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
		if (currentLocation) {
			locationImage.setEnabled(true);
			locationImage.setVisibility(View.VISIBLE);
		} else {
			locationImage.setVisibility(View.GONE);
		}
	}

	private void updateLockService() {
		// Brings the lock-screen service in line with the KEY_LOCK_SCREEN preference.
		if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
			startLockService();
		} else {
			stopLockService();
		}
	}

	/**
	 * Hiển thị OPA nếu đã tải xong, nếu không thì tiếp tục luồng khởi động.
	 */
	private void showSplashInterstitial() {
		// In every branch the splash image is hidden. When the ad is shown, continueAfterAd and
		// hiding loadingView are left to the ad's onAdClosed, which acts only while
		// interstitialPending is true.
		if (splashAdSkipped) {
			continueAfterAd();
			loadingView.setVisibility( View.GONE );
		} else if (openAppAd != null && openAppAd.isLoaded()) {
			interstitialPending = true;
			openAppAd.show();
		} else {
			continueAfterAd();
			loadingView.setVisibility( View.GONE );
		}
		splashView.setVisibility( View.GONE );
	}

	/**
	 * Called when the main banner loads, so the visible page and the three fragments can place the
	 * new banner. Null fragments or a missing pager are skipped.
	 */
	private void refreshFragments() {
		if (pagerAdapter != null && pager != null) {
			pagerAdapter.refreshPage(pager.getCurrentItem());
		}
		if (radarFragment != null) {
			radarFragment.refreshBannerAd();
		}
		if (forecastFragment != null) {
			forecastFragment.refreshBannerAd();
		}
		if (contentFragment != null) {
			contentFragment.refreshBannerAd();
		}
	}

	/**
	 * Tiếp tục sau Open App Ads: kiểm tra quyền/GPS, lấy vị trí, dịch vụ khóa màn hình và hộp thoại Pro.
	 */
	private void continueAfterAd() {
		// Offline, the location steps are skipped, but the lock service, the settings extra and
		// the Pro prompt still run.
		if (LocationUtils.isNetworkAvailable(this)) {
			if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
				// The GPS dialog is shown only when GPS is off and firstSettingsPromptDone is set.
				// The flag and KEY_FIRT_SETTINGS are cleared first, so that prompt is not
				// repeated.
				if (!isGpsEnabled() && firstSettingsPromptDone) {
					firstSettingsPromptDone = false;
					preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
					showGpsSettingsDialog();
				} else
					requestLocationUpdates();
			} else
				RuntimePermissions.requestLocationPermission(getContext());
		}
		updateLockService();
		handleOpenSettingsExtra();
		if (!AppConfig.isProVersion)
			scheduleProVersionPrompt();
	}

	/**
	 * Used when the rating dialog is shown on back. finishRunnable then closes this activity once
	 * the rating library requests an exit.
	 */
	private void scheduleFinish() {
		handler.postDelayed(finishRunnable, 100);
	}

	/**
	 * Đếm số lần mở; hiện hộp thoại bản Pro ở lần thứ 3 và ở mỗi bội số của 5.
	 */
	private void scheduleProVersionPrompt() {
		// Runs 500 ms later on the main thread. Once the user picks OK or No thanks,
		// GET_PRO_APP_VERSION_DISABLE stops all counting.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (!SharedPreference.getBoolean(getContext(),
						"GET_PRO_APP_VERSION_DISABLE", false)) {
					int promptCount =
							SharedPreference.getInt(getContext(),
									"GET_PRO_APP_VERSION", 0) + 1;
					SharedPreference.setInt(getContext() ,
							"GET_PRO_APP_VERSION", promptCount );
					// Trace: launches 1 and 2 store 1 and 2; launch 3 stores 3, then jumps the
					// stored value to 5 and shows the dialog. Launches 4 to 8 store 6 to 10, so
					// the dialog shows again on the eighth launch, then at 15, 20 and so on.
					if (promptCount > 0
							&& (promptCount == 3 || promptCount % 5 == 0)) {
						if (promptCount == 3)
							SharedPreference.
									setInt(getContext(), "GET_PRO_APP_VERSION", 5 );
						showProVersionDialog();
					}
				}
			}
		}, 500L );
	}

	/**
	 * Đếm ngược màn hình chờ; hiện OPA khi đã tải xong hoặc hết giờ.
	 */
	private void startSplashTimer() {
		// Ticks every 100 ms. When openAppAd is null, for example in Pro builds or after all
		// retries fail, the first tick ends the splash at once.
		splashView.setVisibility( View.VISIBLE );
		long delay = AppConfig.isProVersion ? splashDelayMs : (splashDelayMs + 5_000L);
		splashTimer = new CountDownTimer(delay, 100) {
			public void onFinish() {
				showSplashInterstitial();
			}

			public void onTick(long l) {
				// It keeps waiting while an ad object exists but is not loaded, or the app is in
				// the background. In that case only the splash image is hidden once the minimum
				// time has passed. Example: delay 7 000 and l 4 900 give 2 100 ms elapsed, so the
				// image is hidden while loadingView stays.
				if (openAppAd != null && (!openAppAd.isLoaded() || !BaseApplication.isInForeground())) {
					if ((delay - l) >= splashDelayMs)
						splashView.setVisibility( View.GONE );
				} else {
					// Reached when no ad object exists or a loaded ad can be shown in the
					// foreground. The timer is cancelled first so onFinish does not call
					// showSplashInterstitial a second time.
					splashTimer.cancel();
					showSplashInterstitial();
				}
			}
		};
		splashTimer.start();
	}

	private void startLockService() {
		// Starts ServiceLockScreen every time, and also asks LockScreenManager to start its lock
		// screen when it reports that one is not running.
		startService(new Intent( this, ServiceLockScreen.class ) );
		if (! LockScreenManager.getInstance().isServiceRunning( getContext() ))
			LockScreenManager.getInstance().startLockScreen( getContext() ) ;
	}

	private void stopLockService() {
		// Stops only ServiceLockScreen; LockScreenManager is not told.
		stopService( new Intent( this, ServiceLockScreen.class ) );
	}

	// ***** Xử lý kết quả Activity.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Read once and used by the 115 branch below.
		boolean currentLocation	= preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
		// 115 is the code used by openWifiSettingsIfDisconnected when it opens Wi-Fi settings.
		if (requestCode == 115) {
			Address currentAddress	= ApplicationModules.getCurrentAddress(this);
			if (LocationUtils.isNetworkAvailable(this)) {
				if (locationDialog != null && locationDialog.isShowing())
					locationDialog.dismiss();
				// The GPS dialog appears here only while firstSettings is still set, so a device
				// with GPS off is not prompted after every Wi-Fi visit.
				if (RuntimePermissions.checkAccessLocationPermission(getContext())
						&& currentLocation
						&& !isGpsEnabled() && firstSettings) {
					showGpsSettingsDialog();
				}
				// A current address without coordinates is filled in by the location service when
				// a provider and permission are available, and by IP lookup otherwise. When
				// coordinates exist, only the visible page's weather is reloaded.
				if ((currentAddress == null || currentAddress.getGeometry() == null) && currentLocation) {
					if (LocationUtils.isLocationProviderEnabled(getContext()) && (RuntimePermissions.checkAccessLocationPermission(getContext())))
						requestLocationUpdates();
					else
						requestIpLocation(true);
				} else if (pagerAdapter != null) {
					pagerAdapter.reloadWeather(pager.getCurrentItem());
				}
			} else {
				showNetworkErrorDialog();
			}
		}
		// 110 returns from MyLocationActivity, which locked the drawer, whatever its result. The
		// indicator is hidden while the pager is rebuilt and shown again afterwards.
		if (requestCode == 110)
			NavigationDrawerFragment.drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
		if (resultCode == RESULT_OK && requestCode == 110) {
			// data is assumed non-null whenever the result is RESULT_OK. The indicator is hidden
			// while the pager is rebuilt, and widgets are refreshed because the saved list
			// changed.
			if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
				reloadAddressesOnResult();
				if (pageIndicator != null) {
					pageIndicator.setVisibility(View.GONE);
				}
				setupPager();
				if (pageIndicator != null) {
					pageIndicator.setVisibility(View.VISIBLE);
				}
				WidgetHelper.refresh(this);
			}
			if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
				String formattedAddress	= data.getStringExtra("KEY_FORMATTED_ADDRESS");
				selectAddressByName(formattedAddress);
			}
		}
		// 116 is the code used when the GPS dialogs open location source settings. GPS on starts
		// the location service with a progress dialog; GPS still off falls back to IP lookup.
		if (requestCode == 116) {
			if (isGpsEnabled()) {
				showProgressDialog(getString(R.string.alert_detecting_data));
				requestLocationUpdates();
			} else {
				requestIpLocation(true);
			}
		}
		// When the overlay permission is still missing, the lock is reported as off and the result
		// is passed to the drawer fragment. When it was granted, the same steps as the lock tap
		// run: save, icon, listener, toast, service.
		if (requestCode == 1102) {
			if (!LocationUtils.canDrawOverlays(this)) {
				lockListener.onLockChanged(false, "LOCK_HOME");
				navigationFragment.onActivityResult(requestCode, resultCode, data);
			} else {
				preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
				lockImage.setImageResource(R.drawable.ic_lock_home);
				lockListener.onLockChanged(true, "LOCK_HOME");
				Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
				startLockService();
			}
		}
		// 888 is the code used by openRadarActivity. The radar screen may return an edited list
		// together with the name of the city to show.
		if (resultCode == RESULT_OK && requestCode == 888) {
			if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
				if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
					reloadAddressesOnResult();
					setupPager();
					WidgetHelper.refresh(this);
				}
				String formattedAddress	= data.getExtras().getString("ADDRESS_NAME");
				selectAddressByName(formattedAddress);
			}
		}
		// For 1002 only the granted case is acted on, through LocationUtils.onDrawOverlaysGranted.
		if (requestCode == 1002) {
			if (LocationUtils.canDrawOverlays(this)) {
				LocationUtils.onDrawOverlaysGranted(this);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Xử lý phím back: quay lại từ fragment con, đóng drawer, hỏi đánh giá hoặc hỏi thoát.
	 */
	public void onBack() {
		try {
			// Order matters: a child fragment is closed first, then an open drawer, and only then
			// are rating or exit handled.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
				pager.setVisibility( View.VISIBLE );
				optionLayout.setVisibility( View.VISIBLE );
				// Each fragment pop counts as one ad opportunity for showInterstitialIfReady.
				showInterstitialIfReady();
				LocationUtils.setFragmentShowing( this, false );
				// popBackStack is asynchronous, so the count read here still includes the entry
				// being popped. A count of 1 means the main pager is about to be the only content,
				// and its toolbar state is restored.
				if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
					NavigationDrawerFragment.drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
					setLockBackground(false);
					setTitleText( currentTitle );
					setToolbarIcon( getResources().getDrawable( R.drawable.ic_menu ) );
					updateLocationButton();
					optionLayout.setVisibility( View.VISIBLE );
					setNavigationLocked( false );
					if (pagerAdapter != null && pager != null) {
						pagerAdapter.refreshPage(pager.getCurrentItem());
					}
				}
			} else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen( GravityCompat.START )) {
				NavigationDrawerFragment.drawerLayout.closeDrawer( NavigationDrawerFragment.drawerView );
			} else if (shouldShowRatePrompt(this, 2) || !RateHelper.showRateDialog(this, 2, -1, 5, -1)) {
				// EXIT_APP_SEL is written by the exit dialog's never-show-again checkbox, and when
				// set, back closes the screen directly.
				if (!getSharedPreferences("com.caltavo.weather.forecast.radar.EXIT_APP_PREF", Context.MODE_PRIVATE)
						.getBoolean("EXIT_APP_SEL", false)) {
					showExitPrompt();
				} else {
					finish();
				}
			} else {
				scheduleFinish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tải lại danh sách địa chỉ sau khi thay đổi; lấy vị trí hiện tại nếu chưa có tọa độ.
	 */
	private void reloadAddressesOnResult() {
		// Used after the address list was edited elsewhere.
		List<Address> addressList	= ApplicationModules.getAddressList(getContext());
		addresses.clear();
		addresses.addAll(addressList);
		addAdAddressLast(addresses);
		if (!addresses.isEmpty()) {
			// The first entry is the current-location placeholder from addAdAddressLast whenever
			// no current address is stored. It has no geometry then, so an IP lookup is started to
			// fill it in.
			if (addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
				requestIpLocation(true);
			}
		}
		if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
			locationImage.setVisibility(View.VISIBLE);
		} else {
			locationImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Nạp danh sách địa chỉ khi khởi động; lấy vị trí theo IP nếu cần, báo lỗi khi không có mạng.
	 */
	private void reloadAddressesOnStart() {
		// networkAvailable is the onCreate snapshot, so this runs with the network state from
		// launch. Offline, the list is still built and the pager set up by the caller, but an
		// error dialog is shown.
		List<Address> addressList	= ApplicationModules.getAddressList(getContext());
		addresses.clear();
		addresses.addAll(addressList);
		addAdAddressLast(addresses);
		currentLocationEnabled	= preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
		if (networkAvailable && currentLocationEnabled) {
			Address currentAddress	= ApplicationModules.getCurrentAddress(getContext());
			if (currentAddress == null || currentAddress.getGeometry() == null) {
				requestIpLocation(true);
			}
		} else if (!networkAvailable) {
			showNetworkErrorDialog();
		}
	}

	/**
	 * Kéo pager tới địa chỉ có tên tương ứng.
	 */
	private void selectAddressByName(String formattedAddress) {
		// Matching ignores case and stops at the first hit. Page i + 1 is shown because pages sit
		// one place after list indices. A null name never matches, and an entry whose name is null
		// throws into the catch, leaving the page unchanged.
		try {
			if (pager == null) return;
			for (int i = 0; i < addresses.size(); i++) {
				if (addresses.get( i ).getFormatted_address().equalsIgnoreCase( formattedAddress )) {
					pager.setCurrentItem( i + 1 );
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fallback used when the IP lookup fails. A null stored list keeps the current entries, and
	 * the ad entry is still moved to the end before the pager is rebuilt.
	 */
	private void loadSavedAddresses() {
		try {
			dismissProgressDialog();
			ArrayList<Address> addressList	= Preference.getAddressList(MainActivity.this);
			if (addressList != null) {
				addresses.clear();
				addresses.addAll(addressList);
			}
			addAdAddressLast(addresses);
			setupPager();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Đóng ProgressDialog nếu đang hiển thị.
	 */
	private void dismissProgressDialog() {
		// Setting the field to null makes a second call a no-op. The catch covers dismissing after
		// the dialog's window is gone.
		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dọn dữ liệu thời tiết theo giờ đã cũ.
	 */
	private void clearOldWeatherData() {
		// Posted with zero delay, so the cleanup runs on the main thread after onCreate finishes
		// rather than during it.
		new Handler().postDelayed(() -> ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getContext()), 0L);
	}

	private void finishAfterDelay() {
		// The 150 ms delay lets the exit dialog finish dismissing before the activity closes.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 150L);
	}

	public static MainActivity getInstance() {
		if (instance == null)
			instance = new MainActivity();
		return instance;
	}

	/**
	 * Chuyển chuỗi locationData thành đối tượng LocationNetwork.
	 */
	private LocationNetwork parseLocationNetwork(String locationData) {
		// Parses the text into a JsonObject first and then into LocationNetwork with Gson.
		// Malformed text is logged and gives null, which onLocationLoaded's inner catch turns into
		// the placeholder name.
		try {
			Gson gson = new Gson();
			JsonObject root = gson.fromJson(locationData, JsonObject.class);
			return gson.fromJson(root, new TypeToken<LocationNetwork>() {}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void showProgressDialog(String message) {
		try {
			// Any earlier dialog is closed first, so at most one exists. It cannot be cancelled by
			// the user; only dismissProgressDialog closes it.
			dismissProgressDialog();
			progressDialog = new ProgressDialog( this );
			progressDialog.setMessage( message );
			progressDialog.setCancelable( false );
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The title starts with an end ellipsis and switches to marquee after 3 seconds. Removing the
	 * pending runnable first means each new title restarts the 3-second wait.
	 */
	public void resetTitleMarquee() {
		titleView.setEllipsize( TextUtils.TruncateAt.END );
		titleView.setSingleLine( true );
		titleView.setFocusable( true );
		if (titleHandler == null)
			titleHandler = new Handler();
		titleHandler.removeCallbacks( marqueeRunnable );
		titleHandler.postDelayed( marqueeRunnable, 3_000L );
	}

	public void handleNavigationClick() {
		try {
			// Like onBack's first step but without the interstitial. Because popBackStack is
			// asynchronous, a count above 1 means more fragments stay, so the back arrow is kept.
			// Otherwise the menu icon and the main toolbar state return.
			if (getSupportFragmentManager().getBackStackEntryCount( ) > 0 ) {
				getSupportFragmentManager().popBackStack() ;
				pager.setVisibility( View.VISIBLE );
				optionLayout.setVisibility( View.VISIBLE );
				homeImage.setBackgroundResource( backgroundResId );
				LocationUtils.setFragmentShowing( this, false );
				if (getSupportFragmentManager().getBackStackEntryCount( ) > 1) {
					setToolbarIcon( getResources().getDrawable( R.drawable.ic_back ) );
				} else {
					NavigationDrawerFragment.drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
					setLockBackground(false);
					setToolbarIcon( getResources().getDrawable( R.drawable.ic_menu ) );
					updateLocationButton();
					setTitleText( currentTitle );
					setNavigationLocked( false );
					optionLayout.setVisibility(View.VISIBLE);
				}
			} else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen( GravityCompat.START )) {
				NavigationDrawerFragment.drawerLayout.closeDrawer( NavigationDrawerFragment.drawerView );
			} else {
				// With no fragment and a closed drawer, the toolbar button opens the drawer.
				NavigationDrawerFragment.drawerLayout.openDrawer( NavigationDrawerFragment.drawerView );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hiển thị quảng cáo gift khi chọn vào icon gift.
	 */
	public void showGiftAd() {
		if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext()))
			return;
		// The gift icon is hidden after showing. It reappears only when a later loadGiftAd call
		// succeeds.
		if (AdCache.giftInterstitial != null && AdCache.giftInterstitial.isLoaded()) {
			AdCache.giftInterstitial.show();
			giftImage.setVisibility( View.GONE );
		}
	}

	/**
	 * Hiển thị hộp thoại cho phép nâng cấp bản Pro.
	 */
	public void showProVersionDialog() {
		try {
			MaterialDialog.Builder builder = new MaterialDialog.Builder( this );
			builder.title( R.string.lbl_get_pro_version_title );
			builder.negativeText( getString( R.string.lbl_later ) );
			builder.positiveText( getString( R.string.lbl_ok ) );
			// Both OK and No thanks set the disable flag, which stops scheduleProVersionPrompt for
			// good; Later leaves the counter running.
			builder.onPositive( new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// Ok
					SharedPreference.setBoolean(getContext(),
							              "GET_PRO_APP_VERSION_DISABLE", true );
					AppActions.getFullVersion(getContext());
				}
			} );
			builder.neutralText( getString( R.string.lbl_no_thanks ) );
			builder.onNeutral( new MaterialDialog.SingleButtonCallback( ) {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// No Thanks
					SharedPreference.setBoolean(getContext() ,
					                            "GET_PRO_APP_VERSION_DISABLE", true );
				}
			} );
			builder.build().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mở màn hình radar cho địa chỉ đang chọn.
	 */
	public void openRadarActivity() {
		if (pagerAdapter == null)
			return;
		try {
			// The adapter maps the current page to a list index. An empty list is refilled first
			// so that the lookup below has entries.
			int position	= pagerAdapter.getAddressPosition(pager.getCurrentItem());
			if (addresses != null && addresses.size() == 0) {
				List<Address> addressList	= ApplicationModules.getAddressList(getContext());
				addresses.clear();
				addresses.addAll(addressList);
				addAdAddressLast(addresses);
			}
			Address address	= addresses.get(position);
			// A missing address or missing coordinates become 0,0, so the intent always gets
			// numbers.
			if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
				if (address == null)
					address	= new Address();
				Location loc	= new Location( 0.0, 0.0 );
				Geometry geometry	= new Geometry( loc );
				address.setGeometry( geometry );
			}
			String formatAddress	= "";
			try {
				formatAddress	= addresses.get( position ).getFormatted_address( );
				// The ad entry is last, so the last position, or an ad entry in a list of two or
				// more, sends the first address instead. For example, [Current, Paris, Ad] at
				// position 2 opens the radar for Current.
				if (position == addresses.size( ) - 1 || address.isAdView( ) && addresses.size( ) >= 2) {
					address	= addresses.get(0);
					formatAddress			= addresses.get(0).getFormatted_address( );
				}
			} catch (Exception e) {
				e.printStackTrace( );
			}
			Intent intent			= new Intent( getContext( ), RadarActivity.class );
			intent.putExtra( "ADDRESS_NAME", formatAddress );
			intent.putExtra( "ADDRESS_LAT" , address.getGeometry().getLocation().getLat() );
			intent.putExtra( "ADDRESS_LNG" , address.getGeometry().getLocation().getLng() );
			intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
			startActivityForResult( intent, 888 );
		} catch (Exception e) {
			DebugLog.loge( e );
		}
	}

	/**
	 * Cảnh báo khi GPS bật nhưng không ở chế độ độ chính xác cao, rồi khởi chạy LocationService.
	 */
	public boolean requestLocationUpdates() {
		// A warning is shown when GPS is on but the mode is not high accuracy. The service is
		// started either way, so the return value is always true.
		if (!isLocationModeEnabled() && isGpsEnabled()) {
			showLocationAccuracyDialog();
		}
		LocationService.start( this, new Intent( this, LocationService.class ) );
		return true;
	}

	public void openMyLocation() {
		// The same request as the title click, so onActivityResult code 110 unlocks the drawer
		// afterwards.
		Intent intent = new Intent(this, MyLocationActivity.class);
		startActivityForResult( intent, 110 );
		overridePendingTransition( R.anim.enter_anim, R.anim.exit_anim );
		NavigationDrawerFragment.drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
	}

	/**
	 * Cập nhật icon tự đổi nền và nền của màn hình.
	 */
	public void updateAutoBackground() {
		// When the feature is on, the visible page's WeatherFragment is asked to redraw its
		// background. When off, a fixed colour replaces it. The drawer fragment is always told, so
		// its own switch matches.
		if (autoChangeBgImage != null) {
			boolean enable =
					preferenceHelper.getBooleanSPR(
					              "key_auto_change_bg", this, true);
			if (enable) {
				autoChangeBgImage.setImageResource(R.drawable.ic_auto_change_bg);
				if (( pagerAdapter != null )
						&& (pagerAdapter.getFragment( pager.getCurrentItem() )
								instanceof WeatherFragment)) {
					try {
						WeatherFragment wf = (WeatherFragment) pagerAdapter
								.getFragment( pager.getCurrentItem());
						wf.reloadBackground();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				autoChangeBgImage.setImageResource(R.drawable.ic_auto_change_bg_on);
				// Tắt tự đổi nền: dùng màu nền cố định.
				LocationUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
			}
		}
		if (navigationFragment != null)
			navigationFragment.updateAutoChangeBackground();
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Routes the Up button through onBackPressed and then reports the superclass result.
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	public synchronized void handleBackKey() {
		onBack();
	}

	/**
	 * Nếu bật KEY_NOTIFICATION_ONGOING thì đặt alarm và khởi chạy NotificationService.
	 */
	public void scheduleNotification() {
		// Runs on every onStart. FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the
		// repeating half-hour RTC_WAKEUP alarm is reset, starting now, rather than added again.
		// The service is also started at once.
		if (preferenceHelper.getBooleanSPR(
				"KEY_NOTIFICATION_ONGOING", this )) {
			Intent intent	= new Intent( this, NotificationService.class );
			AlarmManager alarm	= (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent =
					PendingIntent.getService( this, 0, intent,
							PendingIntent.FLAG_CANCEL_CURRENT );
			long interval	= AlarmManager.INTERVAL_HALF_HOUR;
			long firstMillis    = Calendar.getInstance().getTimeInMillis();
			alarm.setRepeating (AlarmManager.RTC_WAKEUP,
					         firstMillis,
					         interval,
					         pendingIntent);
			startService( new Intent( this, NotificationService.class ) );
		}
	}

	/**
	 * Hiển thị hộp thoại hỏi thoát ứng dụng.
	 */
	public void showExitPrompt() {
		showExitDialog();
	}

	/**
	 * Mở drawer cài đặt nếu Intent yêu cầu OPEN_APP_SETTINGS.
	 */
	public void handleOpenSettingsExtra() {
		// The extra only sets the flag; the drawer toggle is posted 200 ms later through
		// handleNavigationClick.
		if (getIntent().getExtras() != null &&
				getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
			openSettingsRequested = true;
		}
		new Handler().postDelayed(() -> {
			if (openSettingsRequested) handleNavigationClick();
		},200);
	}

	public int getBackgroundResId() {
		return backgroundResId;
	}

	public TextView getLockTextView() {
		return lockTextView;
	}

	public ViewPager getPager() {
		return pager;
	}

	/**
	 * Returns true when Wi-Fi settings were opened, which happens under request 115 only when no
	 * connected active network exists.
	 */
	public boolean openWifiSettingsIfDisconnected() {
		NetworkInfo active	= connectivityManager.getActiveNetworkInfo();
		if (active == null || !active.isConnected()) {
			startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
			return true;
		}
		return false;
	}

	/**
	 * Kiểm tra location mode độ chính xác cao (API 19+) hoặc location_providers_allowed.
	 */
	public boolean isLocationModeEnabled() {
		// On KitKat and later only high-accuracy mode counts, so battery-saving or device-only
		// modes return false, and a missing setting is read as 0 and also gives false. Earlier
		// releases accept any non-empty allowed-provider list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode;
			try {
				locationMode	= Settings.Secure.getInt(getContext().getContentResolver(),
						Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				locationMode	= 0;
			}
			return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
		} else {
			String str = Settings.Secure.getString(getContext().getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(str);
		}
	}

	/**
	 * Checks only the GPS provider and ignores network location.
	 */
	public boolean isGpsEnabled() {
		LocationManager manager	= (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		boolean locationEnabled	= manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		DebugLog.loge( "Location enable:  " + locationEnabled );
		return locationEnabled;
	}

	// ***** Tải quảng cáo.
	/**
	 * Tải OPA (Open App Ad): kiểm tra thời gian giãn cách trước khi tải; thử lại tối đa 2 lần với id khác.
	 */
	private void loadOpenAppAd(String adsId) {
		// The spacing check runs before the ad request. When it fails, openAppAd is left as it
		// was, which can be null.
		if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext()))
			return;
		if (!PreferenceHelper.canShowAdsOPA(getContext())) {
			DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
			return;
		}
		openAppAd = AdManager.loadInterstitial(
				getContext(),
				adsId,
				new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						// interstitialPending is true only when the splash showed this ad, so only
						// that close resumes startup.
						if (interstitialPending) {
							interstitialPending = false;
							loadingView.setVisibility( View.GONE );
							continueAfterAd();
						}
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						DebugLog.loge("\n---\nadsId: " + adsId +
						              "\ntryToReloadInterstitialOPA: " +
						              openAdRetryCount + "\n---");
						// Trace: retry_0 fails, count 1 loads retry_1; that fails, count 2 loads
						// retry_2; that fails, openAppAd becomes null and the count returns to 0.
						if (openAdRetryCount < 2) {
							// Đổi id quảng cáo và tải lại
							openAdRetryCount++;
							if (openAdRetryCount == 1) {
								loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));
							} else if (openAdRetryCount == 2) {
								loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));
							}
						} else {
							openAppAd = null;
							openAdRetryCount = 0;
						}
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
						// The open time is saved so canShowAdsOPA can space out the next load.
						PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
						if (openAdLoading) openAdLoading = false;
					}
				});
	}

	/**
	 * Tải banner vừa cho trang thời tiết; khi lỗi thử lại tối đa 2 lần với id khác.
	 */
	private void loadPageBannerAd(String adsId) {
		if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext()))
			return;
		// The banner view is stored in AdCache, where fragments and dialogs pick it up.
		AdCache.pageBanner = AdManager.loadMediumBanner(
				getContext(), adsId,
				new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						if (AdCache.pageBanner != null) {
							AdCache.pageBanner.setVisibility(View.GONE);
						}
						DebugLog.loge("\n---\nadsId: " + adsId +
						              "\ntryToReloadBannerAdsPage: " +
						              pageAdRetryCount + "\n---");
						if (pageAdRetryCount < 2) {
							// A failed view is removed from its parent before retrying, so the
							// next view stored in AdCache can be attached where it was.
							if (AdCache.pageBanner != null &&
							    AdCache.pageBanner.getParent() != null) {
								((ViewGroup) AdCache.pageBanner.getParent()).
										removeView(AdCache.pageBanner);
							}
							pageAdRetryCount++;
							if (pageAdRetryCount == 1) {
								loadPageBannerAd(getString(R.string.
										banner_medium_ad_page_retry_1));
							} else if (pageAdRetryCount == 2) {
								loadPageBannerAd(getString(R.string.
										banner_medium_ad_page_retry_2));
							}
						} else {
							pageAdRetryCount = 0;
						}
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						pageAdRetryCount = 0;
						if (AdCache.pageBanner != null) {
							AdCache.pageBanner.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	private void loadGiftAd(String adsId) {
		// The icon is hidden at the start of every attempt and shown only from onAdLoaded.
		giftImage.setVisibility( View.GONE );
		if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext()))
			return;
		// Gift loads are spaced using the open time saved in onAdOpened below.
		if (!PreferenceHelper.canShowAdsGift(getContext())) {
			DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
			return;
		}
		AdCache.giftInterstitial = AdManager.loadInterstitial(
				getContext(),
				adsId,
				new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						DebugLog.loge("\n---\nadsId: " + adsId
								+ "\ntryToReloadInterstitialGift: "
								+ giftRetryCount + "\n---");
						// Same chain as the open-app ad: retry1, then retry2; after the third
						// failure the cached ad is cleared and the icon stays hidden.
						if (giftRetryCount < 2) {
							giftRetryCount++;
							if (giftRetryCount == 1) {
								loadGiftAd(getString(R.string.interstitial_gift_retry1));
							} else if (giftRetryCount == 2) {
								loadGiftAd(getString(R.string.interstitial_gift_retry2));
							}
						} else {
							AdCache.giftInterstitial = null;
							giftRetryCount = 0;
							giftImage.setVisibility( View.GONE );
						}
					}
					@Override
					public void onAdLoaded() {
						giftImage.setVisibility( View.VISIBLE );
						super.onAdLoaded();
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
						PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
					}
				});
	}

	private void loadDialogBannerAd(String adsId) {
		if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext()))
			return;
		// The dialog banner is the one showExitDialog places in the exit prompt.
		AdCache.dialogBanner = AdManager.loadMediumBanner(
				getContext(), adsId,
				new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						if (AdCache.dialogBanner != null) {
							AdCache.dialogBanner.setVisibility(View.GONE);
						}
						DebugLog.loge("\n---\nadsId: " + adsId +
						              "\ntryToReloadBannerDialogQuitApp: " +
						              dialogAdRetryCount + "\n---");
						if (dialogAdRetryCount < 2) {
							if (AdCache.dialogBanner != null && AdCache.dialogBanner.getParent() != null) {
								((ViewGroup) AdCache.dialogBanner.getParent()).removeView(AdCache.dialogBanner);
							}
							dialogAdRetryCount++;
							if (dialogAdRetryCount == 1) {
								loadDialogBannerAd(
										getString(R.string.banner_medium_ad_dialog_retry_1));
							} else if (dialogAdRetryCount == 2) {
								loadDialogBannerAd(
										getString(R.string.banner_medium_ad_dialog_retry_2));
							}
						} else {
							dialogAdRetryCount = 0;
						}
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						dialogAdRetryCount = 0;
						if (AdCache.dialogBanner != null) {
							AdCache.dialogBanner.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * Tải banner chính; khi lỗi thử lại tối đa 2 lần với id khác.
	 */
	private void loadMainBannerAd(String adsId) {
		// Unlike the other loaders it has no network check of its own; loadAds checks before
		// calling it.
		if (!AppConfig.adsEnabled)
			return;
		AdCache.mainBanner = AdManager.loadBanner(
				getContext(), adsId,
				new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						if (AdCache.mainBanner != null) {
							AdCache.mainBanner.setVisibility(View.GONE);
						}
						DebugLog.loge("\n---\nadsId: " + adsId +
						              "\ntryToReloadBannerAds: " +
						              bannerRetryCount + "\n---");
						if (bannerRetryCount < 2) {
							if (AdCache.mainBanner != null &&
							    AdCache.mainBanner.getParent() != null) {
								((ViewGroup) AdCache.mainBanner.getParent()).
										removeView(AdCache.mainBanner);
							}
							bannerRetryCount++;
							if (bannerRetryCount == 1) {
								loadMainBannerAd(getString(R.string.
										banner_id_main_retry_1));
							} else if (bannerRetryCount == 2) {
								loadMainBannerAd(getString(R.string.
										banner_id_main_retry_2));
							}
						} else {
							bannerRetryCount = 0;
						}
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						bannerRetryCount = 0;
						if (AdCache.mainBanner != null) {
							AdCache.mainBanner.setVisibility(View.VISIBLE);
						}
						// The fragments are refreshed so each one can attach the newly loaded
						// banner.
						refreshFragments();
					}
				});
	}

	public void setTitleText(String text) {
		// The text is saved in currentTitle so the back handlers can restore it after a child
		// fragment.
		titleView.setText( text );
		resetTitleMarquee();
		currentTitle = text;
	}

	private void requestIpLocation(boolean showProgress) {
		// Returns early while a lookup is in flight, so repeated triggers share one request.
		// Offline it does nothing, not even a progress dialog. The handlers below act only on
		// CURRENT_LOCATION_IP answers.
		if (ipLocationRequester.isLoading()) {
			return;
		}
		if (LocationUtils.isNetworkAvailable(this)) {
			DebugLog.loge("requestLocationIP");
			if (showProgress)
				showProgressDialog(
						getString( R.string.alert_detecting_data ));
			ipLocationRequester.requestLocation(getContext());
		}
	}

	public void setLocationClickable(boolean status) {
		// Sets both the location row and the title row to the same clickable state.
		locationLayout.setClickable(status);
		titleLayout.setClickable(status);
	}

	public void setBackgroundImage(int resId) {
		// When auto-change is off, resId is ignored and backgroundResId keeps its old value.
		boolean enable = preferenceHelper.getBooleanSPR(
				        "key_auto_change_bg", this, true);
		if (enable) {
			backgroundResId = resId;
			homeImage.setImageResource( resId );
		} else {
			LocationUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
		}
	}

	@Override
	public void onNavigationItemSelected(int pos) {
		// Item 0 does the same as a title tap, item 1 jumps to the first address page, and other
		// positions are ignored.
		switch (pos) {
			case 0:
				if (LocationUtils.isNetworkAvailable(this)) {
					Intent intent	= new Intent(this, MyLocationActivity.class);
					startActivityForResult(intent, 110);
					overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
					NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
							        DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				} else {
					showNetworkErrorDialog();
				}
				break;
			case 1:
				pager.setCurrentItem(1);
				break;
		}
	}

	public void setLockListener(LockListener listener) {
		this.lockListener = listener;
	}

	/**
	 * Thay danh sách địa chỉ, dựng lại pager và chọn địa chỉ của widget nếu có.
	 */
	public void refreshAddresses(ArrayList<Address> addressnew) {
		// The ad entry is handled before the null check; addAdAddressLast works on its own list
		// when given null. The caller's list is changed in place and then copied into addresses.
		addAdAddressLast(addressnew);
		if (addressnew != null) {
			addresses.clear();
			addresses.addAll(addressnew);
			setupPager();
			if (hasWidgetExtra)
				selectAddressByName(widgetLocation);
		}
	}

	/**
	 * Khóa hoặc mở khả năng bấm vào vùng tiêu đề và địa điểm.
	 */
	public void setNavigationLocked(boolean state) {
		// true blocks taps on the title and location rows, false allows them again.
		if (state) {
			locationLayout.setClickable(false);
			titleLayout.setClickable(false);
		} else {
			locationLayout.setClickable(true);
			titleLayout.setClickable(true);
		}
	}

	/**
	 * Đặt nền và ẩn pager, nút vị trí và thanh tùy chọn khi đang bật tự đổi nền.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void applyBackgroundResource(int resId) {
		// backgroundResId is updated even when auto-change is off, so it takes effect once the
		// feature is turned back on.
		backgroundResId = resId;
		boolean enable = preferenceHelper.getBooleanSPR(
				        "key_auto_change_bg", this, true);
		if (enable) {
			homeImage.setBackgroundResource( resId );
			locationImage.setVisibility( View.GONE );
			pager.setVisibility( View.GONE );
			optionLayout.setVisibility(View.GONE);
		} else {
			LocationUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
		}
	}

	/**
	 * Đưa item quảng cáo về cuối danh sách, thêm mới nếu chưa có.
	 */
	private void addAdAddressLast(ArrayList<Address> ad) {
		try {
			// Steps: add a current-location placeholder when needed, take out the first ad entry,
			// then append it, or a new one when none was found. Only the first ad entry is moved.
			// A null argument is replaced by a local list, so a null from the caller stays null.
			Address addressAd		= null;
			if (ad == null) {
				ad					= new ArrayList();
			}
			// While current location is on and none is stored yet, the list begins with its entry,
			// without coordinates until the lookup answers.
			if (preferenceHelper.getBooleanSPR( "KEY_CURRENT_LOCATION", this )
					&& ApplicationModules.getCurrentAddress( this ) == null) {
				Address current	= new Address( getString( R.string.txt_current_location ), false );
				current.isCurrentAddress	= true;
				ad.add( 0, current );
			}
			// Example: [Ad, Paris] with current location on and none stored becomes [Current, Ad,
			// Paris], then [Current, Paris, Ad].
			for (int i = 0; i < ad.size(); i++) {
				Address address	= ad.get(i);
				if (address.isAdView( )) {
					ad.remove(i);
					addressAd = address;
					break;
				}
			}
			if (addressAd != null) {
				ad.add( addressAd );
			} else {
				Address addressNew	= new Address( getString( R.string.txt_advertisement ), true );
				ad.add( addressNew );
			}
		} catch (Exception e) {
			DebugLog.loge( e );
		}
	}

	/**
	 * Thiết lập icon cho navigation.
	 */
	public void setToolbarIcon(Drawable drawable) {
		// Replaces the toolbar navigation icon; the back handlers switch it between menu and back.
		toolbar.setNavigationIcon( drawable );
	}

	public void setLockBackground(boolean isMyLocation) {
		// Any value other than false shows the search-location background; otherwise the saved
		// background, or bg1 when none is saved.
		if (!isMyLocation) {
			if (backgroundResId != 0) {
				homeImage.setBackgroundResource( backgroundResId );
			} else {
				homeImage.setBackgroundResource( R.drawable.bg1 );
			}
		} else {
			homeImage.setBackgroundResource( R.drawable.bg_search_location );
		}
	}

	// ***** Location service callbacks.
	@Override
	public void onLocationError(NetworkRequest requestType, int statusCode, String message) {
		super.onLocationError(requestType, statusCode, message);
		// Only IP-lookup failures are handled. If no saved address with coordinates exists, the
		// stored list is shown instead and the error message is toasted.
		if (requestType.equals( NetworkRequest.CURRENT_LOCATION_IP )) {
			if ( active ) {
				dismissProgressDialog();
				Type type		= new TypeToken<Address>() {
				}.getType();
				Address current	= (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type,
				                                                   getContext());
				if (current == null || current.getGeometry() == null) {
					loadSavedAddresses();
					UtilsLib.showToast(this, message);
				}
			}
		}
	}

	public void showNewsPermissionDialog(boolean delayIfPrompted) {
		// Shown only while weather news is on and the overlay permission is missing, and never
		// twice at once. After two cancels, callers passing true turn news off instead of asking
		// again.
		if (NewsNotifier.isWeatherNewsEnabled( getContext( ) ) && !LocationUtils.canDrawOverlays( this )) {
			if (newsDialog != null && newsDialog.isShowing())
				return;
			if (isOverlayPromptDeclined() && delayIfPrompted) {
				NewsNotifier.setWeatherNewsEnabled( getContext() , false );
				return;
			}
			MaterialDialog.Builder builder = new MaterialDialog.Builder( getContext() );
			builder.title( R.string.lbl_today_weather_news );
			builder.content( R.string.lbl_description_today_weather_news_permission );
			builder.negativeText( R.string.button_cancel );
			builder.onNegative( new MaterialDialog.SingleButtonCallback() {
				public void onClick(MaterialDialog dialog, DialogAction which) {
					incrementOverlayCancelCount();
				}
			} );
			builder.positiveText( R.string.lbl_grant );
			builder.onPositive( new MaterialDialog.SingleButtonCallback() {
				public void onClick(MaterialDialog dialog, DialogAction which) {
					RuntimePermissions.requestOverlayPermission(MainActivity.this);
				}
			} );
			newsDialog	= builder.build();
			newsDialog.show();
		}
	}

	@Override
	public void onLocationLoaded(NetworkRequest requestType, String address, String message) {
		super.onLocationLoaded(requestType, address, message);
		try {
			if (requestType.equals( NetworkRequest.CURRENT_LOCATION_IP )) {
				// A response without country_code is ignored. The parsed city and country become
				// the current address, saved together with its coordinates. If parsing fails, the
				// address is saved with the placeholder name.
				if ( active && address.contains( "country_code" )) {
					locationImage.setVisibility( View.VISIBLE );
					LocationNetwork location		= parseLocationNetwork( address );
					Address current	= ApplicationModules.getCurrentAddress( getContext() );
					if (current == null)
						current	= new Address();
					try {
						current.setFormatted_address( location.getCity() + "," + location.getCountry() );
						Geometry geo	= new Geometry( new Location( location.getLatitude(), location.getLongitude() ) );
						current.setGeometry( geo );
						PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", getContext());
					} catch (Exception e) {
						if (current.getFormatted_address() == null || current.getFormatted_address().isEmpty()) {
							current.setFormatted_address( getString( R.string.txt_current_location ) );
						}
						PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", getContext());
					}
					// Marks current-location weather as needing an update, and then refills the
					// list the same way addressReceiver does.
					PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT );
					List<Address> addressList	= ApplicationModules.getAddressList(getContext());
					addresses.clear();
					addresses.addAll(addressList);
					addAdAddressLast(addresses);
					dismissProgressDialog();
					if (pagerAdapter == null)
						setupPager();
					else
						pagerAdapter.notifyDataSetChanged();
					if (pager != null && addresses.size() >= 2 && locationRequested) {
						locationRequested = false;
						pager.setCurrentItem(1);
					}
					if (pager.getCurrentItem() == 1)
						pagerAdapter.reloadWeather(1);
					if (hasWidgetExtra) {
						selectAddressByName( widgetLocation );
					}
					// If parsing gave null, this throws into the outer catch, after the pager is
					// already updated.
					CountryTracker.saveCountry(this , location.getCountry());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Entries added with addToBackStack are the ones counted by onBack and handleNavigationClick.
	 * Errors are swallowed, leaving the current fragment.
	 */
	public void replaceFragment(android.support.v4.app.Fragment fragment, boolean addToBackStack) {
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, fragment);
			if (addToBackStack) {
				transaction.addToBackStack(null);
			}
			transaction.commit();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// null is passed to the superclass instead of the saved state.
		super.onCreate( null );
		setContentView( R.layout.activity_home );
		// The lock preference is cleared on every launch, so the updateLockService call below
		// stops the lock service at startup.
		preferenceHelper.saveBooleanSPR( "KEY_LOCK_SCREEN", false, getContext() );
		splashView = findViewById(R.id.rl_splash) ;
		splashView.setVisibility( View.VISIBLE );
		loadingView = findViewById(R.id.progress_loading);
		networkAvailable	= LocationUtils.isNetworkAvailable(this);

		// Tải trước OPA khi có mạng.
		if (AppConfig.adsEnabled && !AppConfig.isProVersion) {
			// The open-app ad is requested only in non-Pro builds with ads on and a connection at
			// launch.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					if ( networkAvailable ) {
						loadOpenAppAd( getString( R.string.interstitial_open_app_retry_0 ) );
					}
				}
			}, 0L);
		}
		// The timer starts now so the splash counts from launch while the rest of setup runs.
		startSplashTimer();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Vẽ phần nội dung
				// Đặt màu trong suốt cho status bar
				// Thêm padding cho status bar
				Window window	= getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor( Color.TRANSPARENT);
				LinearLayout mainView =	findViewById(R.id.main_view);
				// With a translucent status bar the content would draw under it, so the main view
				// is padded by the status bar height.
				mainView.setPadding( 0, DimensionUtils.getStatusBarHeight(this), 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		UtilsLib.preventCrashError(this);
		ipLocationRequester	= new IpLocationRequester(this);
		firstSettings	= preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
		// All five receivers are unregistered in onDestroy.
		registerReceiver( connectivityReceiver,
				new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
		registerReceiver( localeReceiver, new IntentFilter( Intent.ACTION_LOCALE_CHANGED ) );
		registerReceiver( addressReceiver, new IntentFilter( "com.droidteam.weather.location.service" ) );
		registerReceiver( lockReceiver, new IntentFilter( "com.caltavo.weather.forecast.radar.unlock" ) );
		// Set before initViews, whose lock tap handler calls lockListener.
		setLockListener(this);
		registerReceiver( timeTickReceiver, new IntentFilter( Intent.ACTION_TIME_TICK ) );
		// Same permission and GPS order as continueAfterAd, using the launch snapshot of the
		// network.
		if (networkAvailable) {
			if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
				if (!isGpsEnabled() && firstSettings) {
					firstSettings	= false;
					preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
					showGpsSettingsDialog();
				} else {
					requestLocationUpdates();
				}
			} else {
				RuntimePermissions.requestLocationPermission(getContext());
			}
		}
		updateLockService();
		instance	= this;
		connectivityManager	= (ConnectivityManager) getSystemService(
				            Context.CONNECTIVITY_SERVICE);
		initViews();
		clearOldWeatherData();
		// loadAds is posted because loadGiftAd touches giftImage, which initViews has found by the
		// time this runs.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (networkAvailable) {
					loadAds();
				}
			}
		}, 0L);
		isForeground = true;
	}

	@Override
	protected void onDestroy() {
		// active is cleared first so late location callbacks are dropped. The timer is cancelled
		// so onFinish cannot reach a destroyed screen.
		active	= false;
		unregisterReceiver(addressReceiver);
		unregisterReceiver(localeReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(lockReceiver);
		unregisterReceiver(timeTickReceiver);
		if (splashTimer != null)
			splashTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the app as in the background, which the connectivity receiver and onResume check.
		BaseApplication.markBackground();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// After a language change the activity is restarted in a fresh task so every view uses the
		// new resources.
		if (localeChanged) {
			localeChanged	= false;
			Intent intent	= new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume only records a baseline.
		if (lastResumeTime == 0L)
			lastResumeTime = System.currentTimeMillis();
		// This check runs before markForeground is reported below. The retry and the page refresh
		// happen only in this branch.
		if (!BaseApplication.isInForeground()) {
			if (needLocationRetry) {
				refreshLocationState();
			}
			// Cập nhật lại trang hiện tại nếu đã quá 60 giây.
			if (System.currentTimeMillis() - lastResumeTime > 60_000
					&& pagerAdapter != null) {
				lastResumeTime	= System.currentTimeMillis();
				pagerAdapter.updateWeather(pager.getCurrentItem());
			}
		}
		// Called last, so the background check above saw the state left by onPause.
		BaseApplication.markForeground();
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Exceptions are caught so a scheduling failure does not stop the screen from
			// starting.
			scheduleNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Clears the fragment-showing flag and isForeground before the screen stops.
		LocationUtils.setFragmentShowing( this, false );
		isForeground = false;
		super.onStop();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse( error );
		// A failed request closes any progress dialog so the screen is not left waiting.
		dismissProgressDialog();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch (requestCode) {
		// A denied location permission clears the user request and falls back to IP location. If
		// granted but GPS is off, the GPS dialog is shown and KEY_FIRT_SETTINGS is cleared so that
		// prompt is not repeated at launch. Empty results are a cancelled request, such as a second
		// one made while the first is still open, and change nothing.
		case 1004:
			if (grantResults.length == 0)
				break;
			boolean granted	= grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				if (!isGpsEnabled()) {
					showGpsSettingsDialog();
					preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
				} else
					requestLocationUpdates();
			} else {
				locationRequested	= false;
				requestIpLocation(true);
			}
			break;
		// For 1010 only a denial is acted on, with a toast.
		case 1010:
			boolean isGranted	= grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (!isGranted)
				UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
			break;
		}
	}

	/**
	 * Người dùng đã từ chối quyền overlay từ 2 lần trở lên.
	 */
	private boolean isOverlayPromptDeclined() {
		// True after two or more cancels of the news overlay dialog, as counted by
		// incrementOverlayCancelCount.
		return SharedPreference.getInt(this, "com.caltavo.weather.forecast.radarCOUNT_CANCEL_OVERLAY_PERMISSION", 0) >= 2;
	}


	/**
	 * Tải lại location khi có mạng trở lại.
	 */
	private void refreshLocationState() {
		// Runs from onResume when the connection changed while in the background. Online, it
		// mirrors the connectivity receiver and clears needLocationRetry. Offline, the flag stays
		// set so the next resume tries again.
		boolean networkAvailable;
		try {
			networkAvailable = LocationUtils.isNetworkAvailable(this);
		} catch (Exception e) {
			networkAvailable = false;
		}
		if (networkAvailable) {
			if (locationDialog != null && locationDialog.isShowing()) {
				locationDialog.dismiss();
			}
			boolean currentLocation = preferenceHelper.getBooleanSPR(
					"KEY_CURRENT_LOCATION", this);
			if (ApplicationModules.getCurrentAddress(getContext()) == null
					&& currentLocation) {
				requestIpLocation(true);
			} else {
				ArrayList<Address> addressList = new ArrayList<>(
						ApplicationModules.getAddressList(getContext()));
				refreshAddresses(addressList);
			}
			needLocationRetry = false;
		} else {
			dismissProgressDialog();
		}
	}

	/** Tăng số lần người dùng hủy yêu cầu quyền overlay. */
	private void incrementOverlayCancelCount() {
		// Read, increment and write back; the value is read by isOverlayPromptDeclined.
		int cancelCount = SharedPreference.getInt(this, "com.caltavo.weather.forecast.radarCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
		cancelCount++;
		SharedPreference.setInt(this, "com.caltavo.weather.forecast.radarCOUNT_CANCEL_OVERLAY_PERMISSION", cancelCount);
	}

	/** Số đếm đã lưu của thư viện đánh giá lớn hơn defaultCount. */
	public static boolean shouldShowRatePrompt(Context context, int defaultCount) {
		// Example: with defaultCount 2, a stored count of 3 gives true and 2 gives false. A
		// missing count reads as 0.
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
		                                        RateDialogActivity.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(RateDialogActivity.KEY_COUNT, 0 ) > defaultCount;
	}

	/** Hộp thoại xác nhận thoát có banner quảng cáo và tùy chọn không hỏi lại. */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.msg_exit_app );
		LayoutInflater inflater	= getLayoutInflater();
		View view				= inflater.inflate(R.layout.dialog_exit_app_2, null);
		LinearLayout adsContainer	= view.findViewById( R.id.ll_ads_container_exit );
		// Places the cached dialog banner from loadDialogBannerAd in the prompt.
		AdManager.addAdView( adsContainer, AdCache.dialogBanner );
		CheckBox checkBox						= view.findViewById( R.id.cb_never_show_again );
		// Every toggle is saved at once, so the choice holds even when the dialog is cancelled.
		checkBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences pref	= getSharedPreferences(
						                    "com.caltavo.weather.forecast.radar.EXIT_APP_PREF", Context.MODE_PRIVATE );
				SharedPreferences.Editor edit	= pref.edit();
				edit.putBoolean("EXIT_APP_SEL", isChecked);
				edit.apply();
			}
		});
		builder.setView( view );
		builder.setPositiveButton( R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses first, then finishes after 150 ms.
				exitDialog.dismiss();
				finishAfterDelay();
			}
		});
		builder.setNegativeButton( R.string.btn_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		exitDialog = builder.create();
		exitDialog.show();
	}

	/** Hiển thị quảng cáo toàn màn hình ở lần đầu và mỗi 3 lần quay lại. */
	private void showInterstitialIfReady() {
		if (!AppConfig.adsEnabled) return;
		// Counting happens only while an ad is loaded. Counts 0, 3, 6 show it, so the 1st, 4th and
		// 7th such opportunity displays the ad.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			if (autoAdCount == 0 || autoAdCount % 3 == 0) {
				interstitialAd.show();
			}
			autoAdCount++;
		}
	}

	/** Hỏi người dùng có tắt khóa màn hình không. */
	private void showLockOffDialog() {
		// Turn off clears the preference, icon, listener and service together; Keep changes
		// nothing. The dialog cannot be dismissed without choosing.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( R.string.txt_off_lock_screen );
		builder.setPositiveButton( getString( R.string.txt_turn_off ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				preferenceHelper.saveBooleanSPR( "KEY_LOCK_SCREEN", false, getContext() );
				lockImage.setImageResource( R.drawable.ic_unlock_home );
				lockListener.onLockChanged( false, "LOCK_HOME" );
				stopLockService();
			}
		} );
		builder.setNegativeButton( getString( R.string.txt_keep ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		} );
		builder.setCancelable( false );
		builder.show();
	}

	/**
	 * Settings opens location settings under 116. Cancel falls back to IP lookup when the user
	 * asked for location, and otherwise starts the location service anyway.
	 */
	private void showGpsSettingsDialog() {
		AlertDialog.Builder builder	= new AlertDialog.Builder( this );
		builder.setTitle( R.string.title_gps_settings );
		builder.setMessage( R.string.msg_gps_settings );
		builder.setPositiveButton( R.string.button_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 116);
			}
		} );
		builder.setNegativeButton( R.string.button_cancel, new DialogInterface.OnClickListener( ) {
			public void onClick(DialogInterface dialog, int which ) {
				if (locationRequested)
					requestIpLocation( true );
				else {
					Intent intent	= new Intent( MainActivity.this, LocationService.class );
					LocationService.start( MainActivity.this, intent );
				}
				dialog.dismiss();
			}
		} );
		builder.setCancelable( false );
		builder.show();
	}

	/**
	 * Saves false and redraws, so the fixed colour replaces the image background.
	 */
	private void disableAutoChangeBackground() {
		preferenceHelper.saveBooleanSPR( "key_auto_change_bg", false, this );
		updateAutoBackground();
	}

	private void showLocationAccuracyDialog() {
		try {
			// Cancel drops the pending user request and closes the progress dialog; Settings opens
			// location settings under 116 for a re-check.
			MaterialDialog.Builder builder	= new MaterialDialog.Builder( getContext() );
			builder.content( R.string.lbl_alert_gps_low_accuracy_mode );
			builder.cancelable( false );
			builder.negativeText( R.string.button_cancel );
			builder.onNegative( new MaterialDialog.SingleButtonCallback() {
				public void onClick(MaterialDialog dialog, DialogAction which) {
					locationRequested = false;
					dismissProgressDialog();
				}
			} );
			builder.positiveText( R.string.settings );
			builder.onPositive( new MaterialDialog.SingleButtonCallback() {
				public void onClick(MaterialDialog dialog, DialogAction which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 116);
				}
			} );
			builder.build().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stored in locationDialog so a returning connection can dismiss it. Settings opens Wi-Fi
	 * settings only when no connection exists.
	 */
	private void showNetworkErrorDialog() {
		AlertDialog.Builder builder	= new AlertDialog.Builder( this );
		builder.setTitle( R.string.network_not_found );
		builder.setMessage( R.string.msg_network_setttings );
		builder.setPositiveButton( R.string.button_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openWifiSettingsIfDisconnected();
				dialog.dismiss();
			}
		} );
		builder.setNegativeButton( R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		} );
		builder.setCancelable( false );
		locationDialog	= builder.create();
		locationDialog.show();
	}

	@Override
	public void onLockChanged(boolean locked, String source) {
		// Only the toolbar icon changes here; the preference and service are handled by the
		// callers.
		if (locked) {
			lockImage.setImageResource( R.drawable.ic_lock_home );
		} else {
			lockImage.setImageResource( R.drawable.ic_unlock_home );
		}
	}
}
