/*
 * Shows a dialog with a draggable grid of device toggles and a brightness slider, built from the
 * static srcArr list set by setSrcDate. Each entry's label decides what a tap changes or which
 * screen it opens, and the tap then sets that entry's drawable. Broadcast receivers and content
 * observers redraw icons from live system state through timerUpdateSrcarr, either for one label
 * via startReceiver or for every entry via CResolverHandler. setSrcDate must run before the dialog
 * is created, because onCreate reads srcArr at once. onCreate registers the watchers, onStop
 * removes them through onDestroy, and the next onStart re-registers them and forces a full
 * refresh.
 */
package com.welnotro.appwidgets;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.launcher.R;
import com.welnotro.utiles.LogUtile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * srcArr and singleSwitchAdapter are static, so they are shared by every instance and outlive the
 * dialog; the instance fields hold system services looked up in onCreate and the brightness state
 * used by the slider.
 */
public class SwitchDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
	private static final int MSG_AIRPLANE = 6;
	/**
	 * Assigned in onCreate; the receivers, observers and refresh methods all call
	 * notifyDataSetChanged on it.
	 */
	public static SingleOnOffAdapter singleSwitchAdapter = null;
	/**
	 * Each element maps the key SingleSwitchInfo to a SingleSwitchEntery; its label (getIc_tv)
	 * selects the branch in the click listener and in timerUpdateSrcarr, and its image id
	 * (setIc_img) is what getView draws.
	 */
	public static ArrayList<Map<String, Object>> srcArr;
	/**
	 * Boxed mobile-data flag filled by reflection; it stays null until the first successful
	 * getMobileDataEnabled read.
	 */
	private Boolean isMobileDataEnable;
	private AudioManager audio;
	Context context;
	private BluetoothAdapter bluetoothManager;
	ArrayList<Integer> img_gv;
	WallpaperManager wManager;
	private WifiManager wifiManager;
	private LocationManager mLocationManager;
	private ConnectivityManager mConnectivityManager;
	/**
	 * Nine labels, spelled exactly as the click listener and timerUpdateSrcarr compare them.
	 */
	String[] ic_tv = { "WIFI", "GPRS/3G", "声音", "飞行模式", "蓝牙", "横竖屏", "GPS", "手电筒",
			"屏幕亮度" };
	LinearLayout switch_dialog_ly;
	private CResolverHandler CResolverHandler;
	private AirPlaneContentResolver aContentResolver;
	private SeekBar mSeekBar;
	private LinearLayout seekBar_layout;
	/**
	 * Cached from SCREEN_BRIGHTNESS_MODE in onCreate, on a brightness tap and in
	 * timerUpdateSrcarr.
	 */
	private boolean isAutoLight = false;
	/**
	 * Brightness on the 0 to 255 scale read from SCREEN_BRIGHTNESS; values under 20 are raised to
	 * 85 before they are applied.
	 */
	private int nowLight = 0;
	private int newLight = 0;
	private ImageView light_view;
	private Switch_BroadcastReceiver switch_Broad;
	private int lightId = 0;
	private ContentObserver gpsObserver;
	/**
	 * True between onStop, which unregisters everything, and the next onStart, which registers it
	 * again; it starts false because onCreate does the first registration.
	 */
	private boolean watchersReleased = false;

	public SwitchDialog(Context context) {
		super(context);
		this.context = context;
	}

	public SwitchDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Receivers registered here are delivered on the main thread, so none of them runs before
	 * onCreate returns and singleSwitchAdapter has been assigned.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switch_ly);

		// 设置广播接收者
		switch_Broad = new Switch_BroadcastReceiver();
		// switch_Broad is registered once per filter here; the single unregisterReceiver call in
		// onDestroy drops all of these registrations together.
		IntentFilter intentFilter_blue = new IntentFilter(
				"android.bluetooth.adapter.action.STATE_CHANGED");
		context.registerReceiver(switch_Broad, intentFilter_blue);
		IntentFilter intentFilter_wifi = new IntentFilter(
				"android.net.wifi.STATE_CHANGE");
		intentFilter_wifi.addAction(" android.net.wifi.WIFI_STATE_CHANGED");
		intentFilter_wifi
				.addAction(" android.net.wifi.supplicant.CONNECTION_CHANGE");
		context.registerReceiver(switch_Broad, intentFilter_wifi);
		IntentFilter intentFilter_fly = new IntentFilter(
				"android.intent.action.AIRPLANE_MODE");
		context.registerReceiver(switch_Broad, intentFilter_fly);

		// Ringer changes are routed to the 声音 entry; VIBRATE_SETTING_CHANGED has no branch in
		// Switch_BroadcastReceiver, so it changes nothing.
		IntentFilter intentFilter_AudioManager = new IntentFilter();
		intentFilter_AudioManager
				.addAction("android.media.RINGER_MODE_CHANGED");
		intentFilter_AudioManager
				.addAction("android.media.VIBRATE_SETTING_CHANGED");
		context.registerReceiver(switch_Broad, intentFilter_AudioManager);
		// CONNECTIVITY_CHANGE reaches both switch_Broad, which redraws the mobile-data entry, and
		// nStateReceice registered at the end of onCreate, which refreshes everything on Wi-Fi.
		IntentFilter intentFilter_apn = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		context.registerReceiver(switch_Broad, intentFilter_apn);

		switch_dialog_ly = (LinearLayout) findViewById(R.id.switch_dialog_ly);
		wManager = (WallpaperManager) context
				.getSystemService(Context.WALLPAPER_SERVICE);
		switch_dialog_ly.setBackgroundDrawable(wManager.getFastDrawable());
		// First read of srcArr; it throws if setSrcDate was not called before the dialog was
		// created.
		LogUtile.setDlog("srcArr=" + srcArr.size());
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// ConnectivityManager from the application context; invokeMethod and
		// invokeBooleanArgMethod call their reflected methods on this instance.
		mConnectivityManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// getDefaultAdapter returns null on devices without Bluetooth, which is why the 蓝牙
		// branches also test for null.
		bluetoothManager = BluetoothAdapter.getDefaultAdapter();
		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		seekBar_layout = (LinearLayout) findViewById(R.id.seekbar_layout);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		light_view = (ImageView) findViewById(R.id.light_view);

		// getScreenBrightness gives 0 when the setting can't be read, and the under-20 check below
		// then turns that into 85.
		nowLight = getScreenBrightness(context);
		LogUtile.setDlog("在初始化中获取屏幕的亮度nowLight：" + nowLight);
		isAutoLight = isAutoBrightness(context.getContentResolver());
		// On API 7 or lower the slider is always shown and the brightness is applied; above that
		// only in manual mode. Example: a stored 12 is under 20, so nowLight becomes 85, the
		// window gets 85 / 255 ≈ 0.33, the slider shows 85 and 85 is written back.
		if (SwitchWidgetApp.determineAPI() <= 7) {
			seekBar_layout.setVisibility(View.VISIBLE);
			if (nowLight < 20) {
				nowLight = 85;
			}
			mSeekBar.setProgress(nowLight);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Window brightness is a fraction from 0 to 1 while the setting is 0 to 255, hence the
			// division by 255.
			lp.screenBrightness = (float) (nowLight / 255.0);

			getWindow().setAttributes(lp);
			saveBrightness(context.getContentResolver(), nowLight);
		} else {
			if (isAutoLight == false) {
				seekBar_layout.setVisibility(View.VISIBLE);
				if (nowLight < 20) {
					nowLight = 85;
				}
				mSeekBar.setProgress(nowLight);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = (float) (nowLight / 255.0);

				getWindow().setAttributes(lp);
				saveBrightness(context.getContentResolver(), nowLight);
			} else {
				// In automatic mode the slider is hidden; tapping the 屏幕亮度 entry switches to
				// manual mode and shows it.
				seekBar_layout.setVisibility(View.INVISIBLE);
			}
		}

		// The listener is attached after setProgress above, so the initial progress does not run
		// onProgressChanged.
		mSeekBar.setOnSeekBarChangeListener(this);

		DragGridView SingleSwitchView = (DragGridView) findViewById(R.id.gride);

		// The adapter is backed by srcArr itself, so calling setIc_img on an entry and then
		// notifyDataSetChanged is how every icon change reaches the screen.
		singleSwitchAdapter = new SingleOnOffAdapter(context);
		SingleSwitchView.setAdapter(singleSwitchAdapter);
		SingleSwitchView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped entry's label picks the branch; a label that matches none, or
						// 蓝牙 with no adapter, only reaches the final notifyDataSetChanged.
						String switchItem = ((SingleSwitchEntery) srcArr.get(
								position).get("SingleSwitchInfo")).getIc_tv();
						LogUtile.setDlog("switchItem=" + switchItem);
						if (switchItem.equals("WIFI")) {
							// setWifiEnabled only requests the change, so the icon shows the
							// requested state; the STATE_CHANGE broadcast later redraws it from
							// isWifiEnabled through startReceiver.
							if (wifiManager.isWifiEnabled()) {
								wifiManager.setWifiEnabled(false);
								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_wifi_state_off);
							} else {
								wifiManager.setWifiEnabled(true);
								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_wifi_state_on);
							}
						} else if (switchItem.equals("GPRS/3G")) {

							// determineAPI parses Build.VERSION.SDK; the reflective toggle runs on
							// API 10 and up, and older systems only get a toast.
							if (determineAPI() >= 10) {
								try {
									Object[] arg = null;
									// A null argument array makes invokeMethod look up and call
									// the no-argument getMobileDataEnabled; if that fails,
									// isMobileDataEnable keeps its previous value.
									isMobileDataEnable = (Boolean) invokeMethod(
											"getMobileDataEnabled", arg);

								} catch (Exception e) {
									e.printStackTrace();
								}
								// If the flag is still null because no read has succeeded yet,
								// negating it throws here and lands in the catch below.
								try {
									// 进行切换
									invokeBooleanArgMethod(
											"setMobileDataEnabled",
											!isMobileDataEnable);
									// The icon is set to the new state only after the change was
									// requested; if the call throws, icon and flag keep the old
									// state.
									if (isMobileDataEnable) {// 点击后进行切换
										((SingleSwitchEntery) srcArr
												.get(position).get(
														"SingleSwitchInfo"))
												.setIc_img(R.drawable.switcher_apn_state_off);
									} else {

										((SingleSwitchEntery) srcArr
												.get(position).get(
														"SingleSwitchInfo"))
												.setIc_img(R.drawable.switcher_apn_state_on);

									}
									// Keeps the cached flag equal to the requested state, so the
									// next tap requests the opposite.
									isMobileDataEnable = !isMobileDataEnable;
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Toast.makeText(context, "您的系统版本过低，请手动设置APN上网",
										Toast.LENGTH_SHORT).show();
							}
						} else if (switchItem.equals("声音")) {
							// Each tap moves the ringer one step: normal to vibrate, silent to
							// normal, vibrate to silent. Ringer and notification vibration are
							// turned on for the first two and off for silent. Only the first
							// matching branch runs, so the mode set here is not tested again
							// below.
							if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
								audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								audio.setVibrateSetting(
										AudioManager.VIBRATE_TYPE_RINGER,
										AudioManager.VIBRATE_SETTING_ON);
								audio.setVibrateSetting(
										AudioManager.VIBRATE_TYPE_NOTIFICATION,
										AudioManager.VIBRATE_SETTING_ON);
								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_sound_state_vibrate);
							} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
								audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
								audio.setVibrateSetting(
										AudioManager.VIBRATE_TYPE_RINGER,
										AudioManager.VIBRATE_SETTING_ON);
								audio.setVibrateSetting(
										AudioManager.VIBRATE_TYPE_NOTIFICATION,
										AudioManager.VIBRATE_SETTING_ON);
								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_sound_state_on);
							} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
								audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								audio.setVibrateSetting(
										AudioManager.VIBRATE_TYPE_RINGER,
										AudioManager.VIBRATE_SETTING_OFF);
								audio.setVibrateSetting(
										AudioManager.VIBRATE_TYPE_NOTIFICATION,
										AudioManager.VIBRATE_SETTING_OFF);
								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_sound_state_off);
							}
						} else if (switchItem.equals("飞行模式")) {

							// The default of 0 makes a missing setting count as off.
							boolean status = (Settings.System.getInt(
									context.getContentResolver(),
									Settings.System.AIRPLANE_MODE_ON, 0) != 0);
							LogUtile.setDlog("status（按钮飞行模式中）=" + status);
							if (status) {

								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_air_mode_state_on);
								if (!wifiManager.isWifiEnabled()) {
									LogUtile.setDlog("在飞行模式关闭中进来设置WIFI为真的1");
									LogUtile.setDlog("在飞行模式关闭中进来设置WIFI为真的2");
								}
								LogUtile.setDlog("wifiManager.isWifiEnabled(SwitchDialog)(status=true)="
										+ wifiManager.isWifiEnabled());
							} else {
								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_air_mode_state_off);
								LogUtile.setDlog("在飞行模式关闭准备设置WIFI为真的(!wifiManager.isWifiEnabled())="
										+ !wifiManager.isWifiEnabled());
								LogUtile.setDlog("wifiManager.isWifiEnabled(SwitchDialog)(status=false)="
										+ wifiManager.isWifiEnabled());

							}
							// i is the value to store, the opposite of status: currently on (true)
							// stores 0, currently off stores 1.
							int i;
							if (status == true) {
								i = 0;
							} else {
								i = 1;
							}
							Settings.System.putInt(context.getContentResolver(),
									Settings.System.AIRPLANE_MODE_ON, i);

							// The broadcast carries the new state in the extra named state;
							// separately, the AIRPLANE_MODE_ON observer registered later in
							// onCreate reacts to the write above and refreshes every icon through
							// CResolverHandler.
							Intent airplaneIntent = new Intent(
									"android.intent.action.AIRPLANE_MODE");
							airplaneIntent.putExtra("state", !status);
							context.sendBroadcast(airplaneIntent);

						} else if (switchItem.equals("蓝牙") && bluetoothManager != null) {
							// enable and disable return before the radio changes; STATE_CHANGED
							// later reaches startReceiver(蓝牙), which redraws the icon from
							// isEnabled.
							if (bluetoothManager.isEnabled()) {
								bluetoothManager.disable();
								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_bluetooth_state_off);
							} else {
								bluetoothManager.enable();

								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_bluetooth_state_on);
							}
						} else if (switchItem.equals("横竖屏")) {
							// ACCELEROMETER_ROTATION is read as a string: "0" (auto-rotate off)
							// leads to writing "1" and showing the on icon, and any other value
							// leads to writing "0".
							if (Settings.System.getString(context
									.getApplicationContext()
									.getContentResolver(),
									Settings.System.ACCELEROMETER_ROTATION)
									.equals("0")) {
								Settings.System.putString(context
										.getApplicationContext()
										.getContentResolver(),
										Settings.System.ACCELEROMETER_ROTATION,
										"1");
								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_auto_rotate_state_on);
							} else {
								Settings.System.putString(context
										.getApplicationContext()
										.getContentResolver(),
										Settings.System.ACCELEROMETER_ROTATION,
										"0");
								((SingleSwitchEntery) srcArr.get(position).get(
										"SingleSwitchInfo"))
										.setIc_img(R.drawable.switcher_auto_rotate_state_off);
							}

						} else if (switchItem.equals("GPS")) {
							// GPS is not switched here; the location settings screen opens, and
							// gpsObserver updates the icon when LOCATION_PROVIDERS_ALLOWED
							// changes. NEW_TASK is needed because the application context is not
							// an activity.
							Intent intentv = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intentv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.getApplicationContext().startActivity(intentv);
						} else if (switchItem.equals("手电筒")) {

							// Starts the FlashLight activity; timerUpdateSrcarr always draws this
							// entry with its off icon.
							Intent intent_flashlight = new Intent();
							intent_flashlight.setClass(
									context.getApplicationContext(),
									FlashLight.class);
							intent_flashlight.setAction(Intent.ACTION_VIEW);
							intent_flashlight.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.getApplicationContext().startActivity(
									intent_flashlight);

						} else if (switchItem.equals("屏幕亮度")) {
							// Re-reads brightness and mode so the toggle acts on the current
							// setting rather than on the values cached in onCreate.
							nowLight = getScreenBrightness(context);
							LogUtile.setDlog("nowLight=" + nowLight);
							isAutoLight = isAutoBrightness(context
									.getContentResolver());

							if (SwitchWidgetApp.determineAPI() <= 7) {
								Toast.makeText(
										context,
										context.getResources().getString(
												R.string.antobt_edition_hit),
										Toast.LENGTH_SHORT).show();
							} else {
								// Automatic becomes manual, and the slider is shown and primed as
								// in onCreate (a value under 20 becomes 85). Manual becomes
								// automatic, and the slider is hidden.
								if (isAutoLight) {
									stopAutoBrightness(context);
									seekBar_layout.setVisibility(View.VISIBLE);
									if (nowLight < 20) {
										nowLight = 85;
									}
									mSeekBar.setProgress(nowLight);
									WindowManager.LayoutParams lp = getWindow()
											.getAttributes();
									lp.screenBrightness = (float) (nowLight / 255.0);

									getWindow().setAttributes(lp);
									saveBrightness(
											context.getContentResolver(),
											nowLight);
									((SingleSwitchEntery) srcArr
											.get(position)
											.get("SingleSwitchInfo"))
											.setIc_img(R.drawable.switcher_brightness_off);
								} else {
									startAutoBrightness(context);
									seekBar_layout
											.setVisibility(View.INVISIBLE);
									((SingleSwitchEntery) srcArr.get(position)
											.get("SingleSwitchInfo"))
											.setIc_img(R.drawable.switcher_brightness_auto);
								}
							}

						}
						// Redraws after every branch, including those that only opened another
						// screen.
						singleSwitchAdapter.notifyDataSetChanged();
					}
				});

		// The observer is kept in gpsObserver so onDestroy and onStart can unregister and
		// re-register the same instance; the Handler made here delivers onChange on the thread
		// running onCreate.
		context.getContentResolver()
				.registerContentObserver(
						Settings.Secure
								.getUriFor(android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
						false, gpsObserver = new ContentObserver(new Handler()) {

							@Override
							public void onChange(boolean selfChange) {
								super.onChange(selfChange);
								// Every entry labelled GPS gets the on or off icon from the GPS
								// provider state, and setSwitchMakeImg redraws after each match.
								if (mLocationManager
										.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
									for (int i = 0; i < srcArr.size(); i++) {
										if (((SingleSwitchEntery) srcArr.get(i)
												.get("SingleSwitchInfo"))
												.getIc_tv().equals("GPS")) {
											setSwitchMakeImg("GPS", i, true);
										}
									}

								} else {
									for (int i = 0; i < srcArr.size(); i++) {
										if (((SingleSwitchEntery) srcArr.get(i)
												.get("SingleSwitchInfo"))
												.getIc_tv().equals("GPS")) {
											setSwitchMakeImg("GPS", i, false);
										}
									}
								}

							}

						});

		// The airplane observer posts to this handler, which refreshes every entry; both are
		// created on the thread running onCreate.
		CResolverHandler = new CResolverHandler();
		aContentResolver = new AirPlaneContentResolver(context,
				CResolverHandler);
		Uri airUri = Settings.System.getUriFor(Settings.System.AIRPLANE_MODE_ON);
		context.getContentResolver().registerContentObserver(airUri, false,
				aContentResolver);

		// nStateReceice is a receiver separate from switch_Broad, so onDestroy and onStart handle
		// each of them.
		nStateReceice = new NetWorkReceice();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		context.registerReceiver(nStateReceice, iFilter);
	}

	/**
	 * Ignores msg.what and msg.obj: the airplane observer's message (what 6) and the messages with
	 * what 0 from NetWorkReceice and onStart all cause the same full refresh, calling
	 * timerUpdateSrcarr for every entry in srcArr order.
	 */
	private class CResolverHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			for (int i = 0; i < srcArr.size(); i++) {
				timerUpdateSrcarr(((SingleSwitchEntery) srcArr.get(i).get(
						"SingleSwitchInfo")).getIc_tv(), i);
			}
			// timerUpdateSrcarr already redraws once per entry; this call also covers an empty
			// srcArr, where the loop makes no call.
			singleSwitchAdapter.notifyDataSetChanged();
			LogUtile.setDlog("在调用到飞行模式的时候在CResolverHandler中做处理");
		}
	};

	public NetWorkReceice nStateReceice;

	/**
	 * Refreshes only the entries whose label equals switchItem, each of them if the label appears
	 * more than once; with no match nothing is redrawn.
	 */
	public void startReceiver(String switchItem) {
		for (int i = 0; i < srcArr.size(); i++) {
			if (((SingleSwitchEntery) srcArr.get(i).get("SingleSwitchInfo"))
					.getIc_tv().equals(switchItem)) {
				timerUpdateSrcarr(switchItem, i);
			}
		}
	}

	/**
	 * Triggers a full refresh only when the active network after a connectivity change is of type
	 * WIFI; a null active network or any other type does nothing here.
	 */
	public class NetWorkReceice extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 检查网络状态
			ConnectivityManager cManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = cManager.getActiveNetworkInfo();

			if (nInfo != null) {

				if (nInfo.getTypeName().equalsIgnoreCase("WIFI")) {
					// Posting runs the full refresh on the handler's thread after onReceive
					// returns.
					CResolverHandler.sendEmptyMessage(0);

				}
			}
		}
	}

	/**
	 * On the first show watchersReleased is false, since onCreate already registered everything.
	 * After an onStop, one merged filter re-registers switch_Broad for all the actions from
	 * onCreate, and the observers and nStateReceice are added again. Message 0 then forces a full
	 * refresh, so the icons catch up with changes made while nothing was listening.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LogUtile.setDlog("onStart=========================");
		if (watchersReleased) {
			watchersReleased = false;
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
			filter.addAction("android.net.wifi.STATE_CHANGE");
			filter.addAction(" android.net.wifi.WIFI_STATE_CHANGED");
			filter.addAction(" android.net.wifi.supplicant.CONNECTION_CHANGE");
			filter.addAction("android.intent.action.AIRPLANE_MODE");
			filter.addAction("android.media.RINGER_MODE_CHANGED");
			filter.addAction("android.media.VIBRATE_SETTING_CHANGED");
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			context.registerReceiver(switch_Broad, filter);
			context.registerReceiver(nStateReceice, new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE"));
			context.getContentResolver().registerContentObserver(
					Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
					false, gpsObserver);
			context.getContentResolver().registerContentObserver(
					Settings.System.getUriFor(Settings.System.AIRPLANE_MODE_ON),
					false, aContentResolver);
			CResolverHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Looks up a public method by name on the runtime class of mConnectivityManager and calls it
	 * on that instance. With arg null, getMethod receives a null parameter list and matches the
	 * no-argument overload, and invoke calls it with no arguments. A missing method or a failed
	 * call throws to the caller.
	 */
	public Object invokeMethod(String methodName, Object[] arg)
			throws Exception {
		@SuppressWarnings("rawtypes")
		Class ownerClass = mConnectivityManager.getClass();
		@SuppressWarnings("rawtypes")
		Class[] argsClass = null;
		if (arg != null) {
			argsClass = new Class[1];
			argsClass[0] = arg.getClass();
		}
		Method method = ownerClass.getMethod(methodName, argsClass);
		return method.invoke(mConnectivityManager, arg);
	}

	/**
	 * Same lookup, but for a method taking a primitive boolean; invoke boxes value and unboxes it
	 * into the call. Example: ("setMobileDataEnabled", true) calls setMobileDataEnabled(true).
	 */
	public Object invokeBooleanArgMethod(String methodName, boolean value)
			throws Exception {
		@SuppressWarnings("rawtypes")
		Class ownerClass = mConnectivityManager.getClass();
		@SuppressWarnings("rawtypes")
		Class[] argsClass = new Class[1];
		argsClass[0] = boolean.class;

		Method method = ownerClass.getMethod(methodName, argsClass);
		return method.invoke(mConnectivityManager, value);
	}

	/**
	 * True only if SCREEN_BRIGHTNESS_MODE reads as automatic; a missing setting or any exception
	 * gives false, which callers treat as manual mode.
	 */
	public static boolean isAutoBrightness(ContentResolver resolver) {
		boolean automicBrightness = false;
		try {
			automicBrightness = Settings.System.getInt(resolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Exception e) {
		}

		return automicBrightness;
	}

	/**
	 * Returns the stored brightness from 0 to 255, or 0 when the setting can't be read.
	 */
	public static int getScreenBrightness(Context activity) {
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}

	/**
	 * Manual mode makes the stored SCREEN_BRIGHTNESS value the one in effect.
	 */
	public static void stopAutoBrightness(Context activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/**
	 * Hands brightness control back to the system's automatic mode.
	 */
	public static void startAutoBrightness(Context activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	/**
	 * Stores the value, then notifies observers of the SCREEN_BRIGHTNESS URI, so anything watching
	 * that setting sees the change.
	 */
	public static void saveBrightness(ContentResolver resolver, int brightness) {
		Uri uri = android.provider.Settings.System
				.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		android.provider.Settings.System.putInt(resolver,
				Settings.System.SCREEN_BRIGHTNESS, brightness);
		resolver.notifyChange(uri, null);
	}

	/**
	 * Parses the string Build.VERSION.SDK into an integer; for example "10" gives 10.
	 */
	public static int determineAPI() {
		final int API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
		return API_LEVEL;
	}

	/**
	 * Runs for user drags and for programmatic setProgress calls alike. Example: progress 10 sets
	 * the icon alpha to 50, raises window brightness 10 / 255 ≈ 0.04 to the 0.1 floor and saves
	 * 25; progress 200 sets alpha 200 and brightness ≈ 0.78, and saves 200. The window never goes
	 * below a tenth of full brightness, and the saved value never goes below 25.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		light_view.setAlpha(progress > 25 ? progress : 50);
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		lp.screenBrightness = (float) ((float) (progress / 255.0) > 0.1 ? (float) (progress / 255.0)
				: 0.1);

		getWindow().setAttributes(lp);
		saveBrightness(context.getContentResolver(), progress <= 25 ? 25
				: progress);
	}

	/**
	 * Nothing happens when a drag starts or ends; every step is applied in onProgressChanged.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Binds each srcArr entry to a single_on_off_item cell showing the entry's drawable and label;
	 * the list passed to super is srcArr itself, so getItem and getCount follow it.
	 */
	class SingleOnOffAdapter extends ArrayAdapter<Map<String, Object>> {
		private Context mContext;
		private LayoutInflater inflater;

		SingleOnOffAdapter(Context c) {
			super(c, R.layout.single_on_off_item, srcArr);
			this.mContext = c;
			inflater = LayoutInflater.from(mContext);
		}

		/**
		 * Returns the shared static list itself, so callers see and change the adapter's data.
		 */
		public ArrayList<Map<String, Object>> getList() {
			return srcArr;
		}

		/**
		 * Swaps two entries in srcArr and redraws. The positions are first put in ascending order,
		 * so exchange(5, 2) runs as (2, 5); equal positions swap an entry with itself and leave
		 * the list unchanged.
		 */
		@SuppressWarnings("unchecked")
		public void exchange(int startPosition, int endPosition) {
			// 在此方法中真真实实的完成了交换位置
			// 这里直接用集合操作
			if (startPosition > endPosition) {
				int temp = startPosition;
				startPosition = endPosition;
				endPosition = temp;
			}
			// Both items are read before either set, so neither is overwritten before it is moved.
			Object endObject = getItem(endPosition);
			Object startObject = getItem(startPosition);
			srcArr.set(startPosition, (Map<String, Object>) endObject);
			srcArr.set(endPosition, (Map<String, Object>) startObject);
			this.notifyDataSetChanged();// 不要忘了更改适配器对象的数据源
		}

		/**
		 * Inflates a cell only when no recycled view is offered and caches its two child views in
		 * a ViewHolder tag, so reused views skip findViewById.
		 */
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = newMsgView();
				viewHolder = new ViewHolder();
				viewHolder.ic_img = ((ImageView) convertView
						.findViewById(R.id.ic_img));
				viewHolder.ic_tv = ((TextView) convertView
						.findViewById(R.id.ic_tv));
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Image and label are read from srcArr each time a cell is bound, so a setIc_img
			// followed by notifyDataSetChanged is enough to change what a cell shows.
			viewHolder.ic_img.setImageResource
					(((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).getIc_img());
			viewHolder.ic_tv.setText(((SingleSwitchEntery) srcArr.get(position)
					.get("SingleSwitchInfo")).getIc_tv());
			return convertView;
		}

		/**
		 * Inflated with a null root, so no parent layout parameters are applied at inflation.
		 */
		private View newMsgView() {
			return (inflater.inflate(R.layout.single_on_off_item, null));
		}

		public class ViewHolder {
			ImageView ic_img;
			TextView ic_tv;
		}
	}

	/**
	 * Closes the dialog, then sends srcArr as msg.obj with what 0 to
	 * SwitchWidgetApp.updateDataHander, carrying the current order and icons.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		Message msg = new Message();
		msg.what = 0;
		msg.obj = srcArr;
		SwitchWidgetApp.updateDataHander.sendMessage(msg);
	}

	/**
	 * Must run before the dialog is created; the reference itself is stored, so the dialog's
	 * reordering and icon changes act on the caller's list.
	 */
	public static void setSrcDate(ArrayList<Map<String, Object>> src) {
		srcArr = src;
	}

	/**
	 * Unregisters through onDestroy first and then sets watchersReleased; without the flag, the
	 * next onStart would skip re-registration.
	 */
	protected void onStop() {
		super.onStop();
		LogUtile.setDlog("onStop==========================");
		onDestroy();
		watchersReleased = true;
	}

	/**
	 * Sets the GPS on or off drawable at position from isSwitchitemOpen and redraws; gpsObserver
	 * calls it for each entry labelled GPS.
	 */
	public void setSwitchMakeImg(String Switchitem, int position,
			boolean isSwitchitemOpen) {
		if (isSwitchitemOpen) {
			((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo"))
					.setIc_img(R.drawable.switcher_gps_on);
			LogUtile.setDlog("onProviderEnabled(true)");
		} else {
			((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo"))
					.setIc_img(R.drawable.switcher_gps_off);
			LogUtile.setDlog("onProviderEnabled(false)");
		}

		singleSwitchAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the live state behind one entry and sets its drawable without changing any setting,
	 * then redraws. Labels without a branch, or 蓝牙 when there is no adapter, only trigger the
	 * redraw.
	 */
	public void timerUpdateSrcarr(String switchItem, int position) {
		String switchItem1 = switchItem;

		LogUtile.setDlog("switchItem(timerUpdateSrcarr)(SwitchDialog)="
				+ switchItem1);
		if (switchItem1.equals("GPRS/3G")) {

			// Below API 10 the reflective read is not attempted, so the icon is always the off
			// one.
			if (determineAPI() >= 10) {
				try {
					Object[] arg = null;
					// A failed read keeps the previous flag; if that is still null, unboxing it in
					// the test below throws, and the catch leaves the icon unchanged.
					isMobileDataEnable = (Boolean) invokeMethod(
							"getMobileDataEnabled", arg);

				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (isMobileDataEnable) {
						((SingleSwitchEntery) srcArr.get(position).get(
								"SingleSwitchInfo"))
								.setIc_img(R.drawable.switcher_apn_state_on);
					} else {

						((SingleSwitchEntery) srcArr.get(position).get(
								"SingleSwitchInfo"))
								.setIc_img(R.drawable.switcher_apn_state_off);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_apn_state_off);
			}
		} else if (switchItem1.equals("声音")) {
			Log.d("mxt", "进来了声音的改变" + audio.getRingerMode() + "位置：" + position);
			// Normal maps to the on icon, silent to off and vibrate to the vibrate icon; any other
			// mode leaves the icon as it was.
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_sound_state_on);
			} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {

				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_sound_state_off);
			} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_sound_state_vibrate);
			}
		} else if (switchItem1.equals("飞行模式")) {
			// A missing setting reads as 0, which means off.
			boolean status = (Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0);
			if (status) {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_air_mode_state_on);
			} else {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_air_mode_state_off);
			}
		} else if (switchItem1.equals("蓝牙") && bluetoothManager != null) {
			if (bluetoothManager.isEnabled()) {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_bluetooth_state_on);
			} else {

				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_bluetooth_state_off);
			}
		} else if (switchItem1.equals("横竖屏")) {

			// "0" means auto-rotate is disabled; any other stored value shows the on icon.
			if (Settings.System.getString(
					context.getApplicationContext().getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION).equals("0")) {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_auto_rotate_state_off);
			} else {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_auto_rotate_state_on);
			}

		} else if (switchItem1.equals("GPS")) {

			// Same GPS provider test that gpsObserver uses.
			if (mLocationManager
					.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_gps_on);
			} else {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_gps_off);
			}
		} else if (switchItem1.equals("手电筒")) {

			((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo"))
					.setIc_img(R.drawable.switcher_flash_light_state_off);

		} else if (switchItem1.equals("屏幕亮度")) {
			// Also updates the cached isAutoLight that the brightness tap and the slider layout
			// rely on.
			isAutoLight = isAutoBrightness(context
					.getContentResolver());
			if (isAutoLight) {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_brightness_auto);
			} else {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_brightness_off);
			}

		} else if (switchItem1.equals("WIFI")) {
			LogUtile.setDlog("wifiManager.isWifiEnabled(timerUpdateSrcarr（SwitchDialog）)="
					+ wifiManager.isWifiEnabled());
			if (wifiManager.isWifiEnabled()) {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_wifi_state_on);
			} else {
				((SingleSwitchEntery) srcArr.get(position).get(
						"SingleSwitchInfo"))
						.setIc_img(R.drawable.switcher_wifi_state_off);
			}
		}
		// Each call redraws the whole grid, so a full refresh through CResolverHandler redraws
		// once per entry.
		singleSwitchAdapter.notifyDataSetChanged();
	}

	/**
	 * Unregisters the two receivers and the two content observers registered on context. Called
	 * from onStop; the receivers must still be registered here, or unregisterReceiver throws.
	 */
	protected void onDestroy() {
		// One unregisterReceiver call for switch_Broad removes every filter it was registered
		// with, whether the five from onCreate or the merged one from onStart.
		context.unregisterReceiver(nStateReceice);
		context.unregisterReceiver(switch_Broad);
		context.getContentResolver().unregisterContentObserver(gpsObserver);
		context.getContentResolver().unregisterContentObserver(aContentResolver);
	}

	/**
	 * Turns a broadcast action into the label of the entry to refresh through startReceiver. Only
	 * the first matching branch runs, and actions without a branch change nothing.
	 */
	class Switch_BroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("mxt", "收到广播" + intent.getAction());

			if (intent.getAction().equals("android.media.RINGER_MODE_CHANGED")) {
				Log.d("mxt", "收到了声音的广播");
				startReceiver("声音");
			} else if (intent.getAction().equals(
					"android.bluetooth.adapter.action.STATE_CHANGED")) {
				Log.d("mxt", "收到了蓝牙的广播");
				startReceiver("蓝牙");
			} else if (intent.getAction().equals(
					"android.intent.action.AIRPLANE_MODE")) {
				Log.d("mxt", "收到了飞行模式的广播");
				startReceiver("飞行模式");
			} else if (intent.getAction().equals(
					"android.net.wifi.STATE_CHANGE")) {
				Log.d("mxt", "收到了WIFI广播");
				startReceiver("WIFI");
			} else if (intent.getAction().equals(
					"android.net.conn.CONNECTIVITY_CHANGE")) {
				Log.d("mxt", "收到了GPRS/3G广播");
				startReceiver("GPRS/3G");
			}

		}

	}

	/**
	 * Watches AIRPLANE_MODE_ON; on each change it reads the value and posts it to the given
	 * handler as message 6, with the value in obj. Because it is built with that handler, onChange
	 * itself also runs on the handler's thread.
	 */
	public class AirPlaneContentResolver extends ContentObserver {

		/**
		 * Message code sent to mHandler; CResolverHandler does not branch on it.
		 */
		private static final int MSG_AIRPLANE = 6;
		private Handler mHandler;

		public AirPlaneContentResolver(Context context, Handler handler) {
			super(handler);
			mContext = context;
			mHandler = handler;
		}

		public static final String TAG = "AirPlaneContentResolver";
		private Context mContext;

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			LogUtile.setDlog("飞行模式发生了改变！！！");
			// getInt without a default throws SettingNotFoundException when the setting is absent;
			// then no message is sent and no refresh happens.
			try {
				int isAirPlane = Settings.System.getInt(
						mContext.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON);
				// The int is boxed into an Integer to travel as msg.obj.
				mHandler.obtainMessage(MSG_AIRPLANE, isAirPlane)
						.sendToTarget();
			} catch (Settings.SettingNotFoundException e) {
				LogUtile
						.setDlog("AirPlaneContentResolver:  在获取飞行模式的时候报的错误！！！");
				e.printStackTrace();
			}
		}

	}

}
