/*
 * Provides the launcher's settings screen as a PreferenceActivity whose values live in the shared
 * preferences file named by ALMOSTNEXUS_PREFERENCES. onCreate inflates the preference tree and
 * attaches listeners. Value changes for most keys go through onPreferenceChange, and clicks go
 * through onPreferenceTreeClick, which opens color pickers, sharing, backup, restore, reset and
 * the update check. Background work reports back through the static handler using msg.arg1 codes 1
 * to 5. The screen-lock checkbox is tied to a separate app, SCREENLOCK_PACKAGE: turning it on
 * downloads and installs that app. The static OpenLock flag lets onResume re-check the box later.
 */
package com.welnotro.launcher.view;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.ColorPickerDialog;
import com.welnotro.launcher.common.widget.DialogSeekBarPreference;
import com.welnotro.launcher.common.widget.PreviewPreference;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.context.DrawerWallpaperChooser;
import com.welnotro.launcher.context.FeedbackActivity;
import com.welnotro.launcher.context.UpdateVesionbrocast;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.net.ApkLoaddownService;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.UpdataList;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;
import com.welnotro.utiles.LogUtile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnPreferenceChangeListener so this one object can handle change events for the
 * effect, gesture, dock and drawer keys registered in onCreate.
 */
public class MyLauncherSettings extends PreferenceActivity  implements  //
		Preference.OnPreferenceChangeListener {
	@SuppressWarnings("unused")
	private static final String CONFIG_BACKUP_FILENAME = "baoruan_launcher.db";
	@SuppressWarnings("unused")
	private static final String NAMESPACE = "com.welnotro.launcher";
	/**
	 * File name of the preferences backup in the external storage root; the export task writes it
	 * and the import task reads it.
	 */
	private static final String PREF_BACKUP_FILENAME = "baoruan_settings.xml";
	/**
	 * Also used to build the on-disk path "<name>.xml" in the export, import and reset tasks, so
	 * renaming it changes both the live preferences file and the file those tasks copy or delete.
	 */
	public static final String ALMOSTNEXUS_PREFERENCES = "launcher.preferences.almostnexus";
	/**
	 * These request codes are matched in onActivityResult, but onPreferenceChange passes the
	 * literals 0, 1 and 2, so those literals must keep the values declared here.
	 */
	private static final int REQUEST_SWIPE_DOWN_APP_CHOOSER = 0;
	private static final int REQUEST_HOME_BINDING_APP_CHOOSER = 1;
	private static final int REQUEST_SWIPE_UP_APP_CHOOSER = 2;
	private static final int REQUEST_DRAWER_WALLPAPER_CHOOSER = 3;
	@SuppressWarnings("unused")
	private static final int REQUEST_DRAWER_WALLPAPER_CROP = 4;
	/**
	 * When true, onPause ends the process instead of only pausing.
	 */
	private boolean shouldRestart = false;
	private Context mContext;
	/**
	 * Progress dialog for the update check: it is created in onPreferenceTreeClick before the
	 * worker thread starts and cancelled by handler codes 1, 2, 3 and the default case.
	 */
	ProgressDialog dialog;
	/**
	 * Static, and replaced on every onCreate, so worker threads and download callbacks always post
	 * to the handler of the newest instance.
	 */
	public static Handler handler;
	private String mMsg;
	/**
	 * currentVersion and description are written by the update thread and read on the handler
	 * thread when code 1 arrives.
	 */
	String currentVersion;
	String description;
	/**
	 * Describes this launcher package as a downloadable resource; the update check fills
	 * downloadUrl and showUpdate hands the object to the download code.
	 */
	private Resource mResource;
	CheckBoxPreference baoruan_screenlock;
	
	
	public static final boolean IsDebugVersion = false;
	/** 很关键滴 ,适用锁屏没安装开启状态的捕获*/
	private static boolean OpenLock = false;
	/**
	 * Package checked for installation, launched from the checkbox listener and matched against
	 * running process names in onResume.
	 */
	public static final String SCREENLOCK_PACKAGE = "com.lxf";
	

	 /**
	  * Only mkManager_close and mkLock_close are assigned, in onCreate.
	  */
	 private KeyguardManager.KeyguardLock mkLock_open,mkLock_close;
	 private KeyguardManager mkManager_open,mkManager_close;

	/**
	 * Builds state and the handler before super.onCreate, then inflates preferences and wires
	 * every listener; mContext is the application context until the last step.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		mContext = getApplicationContext();
		mResource = new Resource();
		// resourceId is the key under which showUpdate registers the download in the CacheHoder
		// maps.
		mResource.resourceId = 2147483645;
		mResource.resourceName = "秀桌面";
		mResource.packageName = "com.welnotro.launcher";
		
		/** 获取键盘锁 */
		mkManager_close = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		mkLock_close = mkManager_close.newKeyguardLock("MyLauncherSettings");
		
		
		
		// init must run before the lock listener can fire, because that listener logs
		// jObject.toString() and would fail on a null jObject.
		init();
		// Dispatches on msg.arg1: 1 new version found, 2 no new version, 3 network or parse
		// failure, 4 lock APK downloaded, 5 lock download failed.
		handler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				int x = msg.arg1;

				switch (x) {
				case 1:
					dialog.cancel();
					// Reads description, currentVersion and new_version, which the update thread
					// set before sending code 1.
					showUpdate(description, currentVersion, new_version);
					break;
				case 2:
					dialog.cancel();
					Toast.makeText(MyLauncherSettings.this, "未检测到新版本", 1).show();
					break;
				case 3:
					dialog.cancel();
					Toast.makeText(MyLauncherSettings.this, "无法连接服务器，请检查你的网络", 1).show();
					break;
				case 4:
					// Codes 4 and 5 come from the lock download, which never shows the progress
					// dialog, so neither case touches it.
					CommTool.InstallFile((File) msg.obj, mContext);
					ThemeResource.setStartScreenlock(true);
					break;
				case 5:
					LogUtile.setDlog("下载失败复选框变为false");
					ThemeResource.setStartScreenlock(false);
					// Unchecks the box so the screen matches the failed install.
					baoruan_screenlock.setChecked(false);
					break;
				default:
					dialog.cancel();
				}
			}
		};

		// FROYO is API level 8, so level 8 and above get the froyo message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mMsg = getString(R.string.pref_message_restart_froyo);
		} else {
			mMsg = getString(R.string.pref_message_restart_normal);
		}

		super.onCreate(savedInstanceState);

		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// this file instead of the default one.
		getPreferenceManager().setSharedPreferencesName(ALMOSTNEXUS_PREFERENCES);
		
		// One phone type gets its own preference XML. Keys that are looked up below without a null
		// check must exist in both XML files.
		if(Constant.mPhoneType.equals("Meizu")){
			addPreferencesFromResource(R.xml.m9_launcher_settings);
		}else{
		
		addPreferencesFromResource(R.xml.launcher_settings);
		}

		

		DialogSeekBarPreference desk_text_size = ((DialogSeekBarPreference) findPreference("desk_text_size"));// 设置seekbar的最小值

		desk_text_size.setMin(10);// 设置最小值为10

		// The stored effect index selects the summary text; for example, a stored 2 shows the
		// third entry of Screen_effects, so stored values must stay within the array length.
		findPreference("mainScreen_effects").setSummary(getResources().getStringArray(R.array.Screen_effects)[AlmostNexusSettingsHelper.getMainScreenEffects(this)]);
		findPreference("app_effects").setSummary(getResources().getStringArray(R.array.Screen_effects)[AlmostNexusSettingsHelper.getAppScreenEffects(this)]);
		findPreference("home_effects").setSummary(getResources().getStringArray(R.array.Home_effects)[AlmostNexusSettingsHelper.getHomeScreenEffects(this)]);

		ListPreference iconSizeMode = (ListPreference) findPreference("appIconSizeMode");

		// Value "2" means a custom size. It opens a seek-bar dialog and returns false so the list
		// does not save the change itself; the size is stored only when the dialog is confirmed.
		// Any other value returns true and is saved normally.
		iconSizeMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				if (newValue.equals("2")) {

					LayoutInflater inflater = getLayoutInflater();
					final View layout = inflater.inflate(R.layout.iconsetting_user, null);

					SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBar);

					// 绑定SeekBar改变实践以更新大小显示

					final TextView seekBarSize = (TextView) layout.findViewById(R.id.icon_size);
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

							// Progress is an offset from 48, so progress 0 shows 48 and progress
							// 12 shows 60.
							seekBarSize.setText(progress + 48 + "");
						}
					});

					// Inverse mapping: a stored size of 64 sets progress 16. It runs after the
					// listener is attached so the label reflects the starting value.
					seekBar.setProgress(AlmostNexusSettingsHelper.getAppSizeWithoutDensity(MyLauncherSettings.this) - 48);

					new AlertDialog.Builder(MyLauncherSettings.this).setTitle("自定义图标大小").setView(layout).setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Reads the bar again from the inflated layout and adds the same 48
							// offset before saving.
							AlmostNexusSettingsHelper.setAppSize(MyLauncherSettings.this,
							//设置图标大小，最下应该从48开始
									((SeekBar) layout.findViewById(R.id.seekBar)).getProgress() + 48);

						}
					}).setNegativeButton("取消", null).show();

					return false;
				}

				return true;
			}
		});

		Preference fuc_bg_set = findPreference("fuc_bg_set");

		fuc_bg_set.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The value must be a numeric string; a non-numeric value throws
				// NumberFormatException. 0 stores the default background name, 1 opens the chooser
				// activity, and 2 opens the image picker, whose result arrives in
				// onActivityResult. Other numbers do nothing but are still saved.
				switch (Integer.parseInt((String) newValue)) {
				case 0:
					AlmostNexusSettingsHelper.setDrawerBg(MyLauncherSettings.this, "bg_drawer");

					break;
				case 1:
					Utilities.startActivity(MyLauncherSettings.this, DrawerWallpaperChooser.class);
					break;
				case 2:
					Utilities.startImagePicker(MyLauncherSettings.this, REQUEST_DRAWER_WALLPAPER_CHOOSER);
					break;

				}
				return true;
			}
		});
		LogUtile.setDlog("进入到了系统设置里面。");
		// These three keys are registered without a null check, so they must exist in whichever
		// XML was loaded.
		findPreference("mainScreen_effects").setOnPreferenceChangeListener(this);
		findPreference("app_effects").setOnPreferenceChangeListener(this);
		findPreference("home_effects").setOnPreferenceChangeListener(this);
		// The loop checks each key because not every preference XML defines all of them.
		for (String key : new String[] { "swipedownActions", "swipeupActions", "homeBinding", "systemPersistent", "main_dock_style", "drawer_style" }) {
			if (findPreference(key) != null) {
				findPreference(key).setOnPreferenceChangeListener(this);
			}
		}
		baoruan_screenlock = (CheckBoxPreference) findPreference("baoruan_screenlock");
		
		// Makes the checkbox match reality on open: the box cannot appear checked when the lock
		// app is not installed.
		if (!MyLauncherSettings.checkApkExist(mContext, MyLauncherSettings.SCREENLOCK_PACKAGE)) {
			LogUtile.setDlog("锁屏被设置为false");
			baoruan_screenlock.setChecked(false);
			}
		// Handles both directions of the lock toggle. Returning false leaves the checkbox
		// unchanged, and returning true saves the new state.
		baoruan_screenlock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				LogUtile.setDlog("newValue=" + newValue);
				LogUtile.setDlog("preference.isEnabled()=" + preference.isEnabled());
				LogUtile.setDlog("newValue=" + newValue);
		
			// If the lock app is installed, its activity is started on every toggle, whether the
			// box is turned on or off.
			if (MyLauncherSettings.checkApkExist(mContext, MyLauncherSettings.SCREENLOCK_PACKAGE)) {
					Intent intent = new Intent();
					intent.setClassName(MyLauncherSettings.SCREENLOCK_PACKAGE, "com.lxf.First");
					startActivity(intent);
				}
				// The broadcast carries the requested state and is sent before any install check,
				// so it goes out even when the change is later refused.
				Intent intent_lock = new Intent();
				intent_lock.setAction("com.baoruan.lock");
				intent_lock.putExtra("lock", ((Boolean) newValue).booleanValue());
				MyLauncherSettings.this.sendBroadcast(intent_lock);

				if ((Boolean) newValue) {// 选择锁屏enabled

					if (!MyLauncherSettings.checkApkExist(mContext, MyLauncherSettings.SCREENLOCK_PACKAGE)) {
						// Without mounted external storage the download cannot start, so the box
						// and the flag are reset and the change is refused.
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							Toast.makeText(mContext, "SD卡无法加载或不存在！", 0).show();
							baoruan_screenlock.setChecked(false);
							ThemeResource.setStartScreenlock(false);
							return false;
						}

						LogUtile.setDlog("jObject="+jObject.toString());
						Toast.makeText(mContext, "正在下载安装请稍后！", 0).show();
						
						// Marks that the lock was requested; onResume uses this to check the box
						// once the installed app's process is running.
						MyLauncherSettings.OpenLock = true;
						// The callback reports through the handler, which was created on the main
						// thread, so installing the file (code 4) and unchecking the box (code 5)
						// happen on that thread.
						new ApkLoaddownService("秀锁屏.apk", new ApkLoaddownService.InstallApk() {

							@Override
							public void InstallApkFile(File file) {
								if (file != null) {
									Message msg = new Message();
									msg.arg1 = 4;
									msg.obj = file;
									handler.sendMessage(msg);

								} else {
									Message msg = new Message();
									msg.arg1 = 5;
									handler.sendMessage(msg);
								}
							}
						}, mContext,1);
						// Keeps the box unchecked while downloading; it becomes checked later
						// through onResume.
						return false;
					} else {
						// The app is already installed, so the flag is set at once and returning
						// true saves the checked state.
						ThemeResource.setStartScreenlock(true);

					}

				} else {// 选择锁屏disabled

					

					// Both branches clear OpenLock and the flag; the only difference is the toast
					// shown when the app has been removed.
					if (MyLauncherSettings.checkApkExist(mContext, MyLauncherSettings.SCREENLOCK_PACKAGE)) {
						
						MyLauncherSettings.OpenLock = false ;
						ThemeResource.setStartScreenlock(false);
						LogUtile.setDlog("锁屏被设置为false");
					} else {
						Toast.makeText(mContext, "秀锁屏已被卸掉!!!", 0).show();
						MyLauncherSettings.OpenLock = false ;
						ThemeResource.setStartScreenlock(false);
					}

				}

				return true;

			}
		});

		// From here on mContext is the activity itself, so the ProgressDialog and Toast objects
		// that the task classes create later are tied to this activity.
		mContext = this;
	}
	
	
	// 设置参数
		protected JSONObject jObject;
		
		/**弹出对话框参数*/
		String new_version ;
		
		
			/**
			 * jObject is assigned before any put, so even after a JSONException it is non-null,
			 * holding whatever keys were added before the failure.
			 */
			public void init() {
				try {

					jObject = new JSONObject();
					jObject.put("sessionid", Constant.sessionid);
					jObject.put("name", Constant.mName);
					jObject.put("type", Constant.mType);
					jObject.put("machine", Constant.mPhoneType);
					jObject.put("curPage", "1");
					jObject.put("offsetCount", "1");
					jObject.put("classOne", 50057);
					jObject.put("classTwo", "1");
					jObject.put("downloadUrl", "1");
					jObject.put("multiplePic", "0");
					jObject.put("order", "new");

				} catch (JSONException e) {
					e.printStackTrace();
					LogUtile.setDlogN("MyLauncherSettings", "MyLauncherSettings(init)=JSONException");
				}

			}
	

	@Override
	protected void onPause() {
		// When a restart is pending on API 7 or lower, it sets an alarm that sends a broadcast
		// aimed at Launcher one second later, then restarts the package. On newer versions it
		// simply kills its own process. Either way, super.onPause runs only if the process
		// survives.
		if (shouldRestart) {
			if (Build.VERSION.SDK_INT <= 7) {
				Intent intent = new Intent(getApplicationContext(), Launcher.class);
				PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, 1);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
				ActivityManager am1 = (ActivityManager) (getSystemService(ACTIVITY_SERVICE));

				am1.restartPackage("com.welnotro.launcher");
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		super.onPause();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.i("sdf", "onPreferenceChange=============");
		if (preference.getKey().equals("themePackageName")) {
			PreviewPreference themePreview = (PreviewPreference) this.findPreference("themePreview");
			themePreview.setTheme(newValue.toString());
			return false;
		} else if (preference.getKey().equals("swipedownActions")) {
			// Value "9" means "launch a chosen app". It opens the system activity picker, limited
			// to MAIN/LAUNCHER activities. The request code 0 must equal
			// REQUEST_SWIPE_DOWN_APP_CHOOSER, and "9" itself is still saved.
			if (newValue.equals(String.valueOf(9))) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
				pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
				startActivityForResult(pickIntent, 0);
			}
		} else if (preference.getKey().equals("homeBinding")) {
			// Same picker flow; code 1 must equal REQUEST_HOME_BINDING_APP_CHOOSER.
			if (newValue.equals(String.valueOf(9))) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
				pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
				startActivityForResult(pickIntent, 1);
			}
		} else if (preference.getKey().equals("swipeupActions")) {
			// Same picker flow; code 2 must equal REQUEST_SWIPE_UP_APP_CHOOSER.
			if (newValue.equals(String.valueOf(9))) {
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
				pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
				startActivityForResult(pickIntent, 2);

			}
		} else if (preference.getKey().equals("systemPersistent")) {
			Preference orientations = findPreference("homeOrientation");
			// newValue is a Boolean here, so equals(true) compares it with an autoboxed TRUE; a
			// persistent system setting disables the orientation choice.
			if (newValue.equals(true)) {
				orientations.setEnabled(false);
			} else {
				orientations.setEnabled(true);
			}
		} else if (preference.getKey().equals("main_dock_style")) {
			CheckBoxPreference dots = (CheckBoxPreference) findPreference("uiDots");
			// Styles 0 and 2 uncheck and disable uiDots; any other style, for example 1, only
			// re-enables it and leaves its checked state as it was.
			int val = Integer.valueOf(newValue.toString());
			if (val == 2 || val == 0) {
				dots.setChecked(false);
				dots.setEnabled(false);
			} else {
				dots.setEnabled(true);
			}

		} else if (preference.getKey().equals("drawer_style")) {
			Preference rowsPortrait = findPreference("drawerRowsPortrait");
			Preference rowslandscape = findPreference("drawerRowsLandscape");
			Preference margin = findPreference("pageHorizontalMargin");
			// Only drawer style 1 uses rows and a page margin, so those three settings are enabled
			// for it and disabled for every other style.
			if (Integer.valueOf(newValue.toString()) == 1) {
				rowsPortrait.setEnabled(true);
				rowslandscape.setEnabled(true);
				margin.setEnabled(true);
			} else {
				rowsPortrait.setEnabled(false);
				rowslandscape.setEnabled(false);
				margin.setEnabled(false);
			}
		} else if (preference.getKey().equals("mainScreen_effects")) {

			// The new value is an index string; "3", for example, shows the fourth entry of the
			// array.
			preference.setSummary(getResources().getStringArray(R.array.Screen_effects)[Integer.parseInt((String) newValue)]);
		} else if (preference.getKey().equals("app_effects")) {
			preference.setSummary(getResources().getStringArray(R.array.Screen_effects)[Integer.parseInt((String) newValue)]);
		} else if (preference.getKey().equals("home_effects")) {
			Log.i("sdf", "功能设置特效名字初始化");
			preference.setSummary(getResources().getStringArray(R.array.Home_effects)[Integer.parseInt((String) newValue)]);

		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_HOME_BINDING_APP_CHOOSER:
				// infoFromApplicationIntent returns null when the activity cannot be resolved, and
				// that null is passed on as is.
				AlmostNexusSettingsHelper.setHomeBindingAppToLaunch(this, infoFromApplicationIntent(this, data));

				break;
			case REQUEST_SWIPE_DOWN_APP_CHOOSER:
				AlmostNexusSettingsHelper.setSwipeDownAppToLaunch(this, infoFromApplicationIntent(this, data));

				break;
			case REQUEST_SWIPE_UP_APP_CHOOSER:
				AlmostNexusSettingsHelper.setSwipeUpAppToLaunch(this, infoFromApplicationIntent(this, data));

				break;

			case REQUEST_DRAWER_WALLPAPER_CHOOSER:

				try {
					// The image picker is expected to return a bitmap in the "data" extra; any
					// exception in this block is caught and ignored.
					Bitmap cameraBitmap = (Bitmap) data.getExtras().get("data");
					File dir = new File(getFilesDir().getPath() + "/drawer/");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Older files in drawer/ are deleted so only the newest image remains; the
					// time in the new name gives each save a different path.
					File[] files = dir.listFiles();
					for (File file : files) {
						file.delete();
					}
					String pathString = getFilesDir().getPath() + "/drawer/bg_drawer_" + SystemClock.currentThreadTimeMillis() + ".jpg";
					Utilities.saveImageToStorage(cameraBitmap, pathString);
					AlmostNexusSettingsHelper.setDrawerBg(this.getApplicationContext(), pathString);
					cameraBitmap.recycle();
					cameraBitmap = null;

				} catch (Exception e) {

				}

				break;

			// Reads column 1 of the first row for the picked content URI and starts a crop that
			// writes bg_drawer.jpg, using this same request code again.
			case REQUEST_DRAWER_WALLPAPER_CROP:

				Uri uri = data.getData();
				if (null != uri) {
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					cursor.moveToFirst();
					String imageFilePath = cursor.getString(1);
					cursor.close();
					Log.d("cwy", imageFilePath);
					Utilities.startImageCrop(this, imageFilePath, getFilesDir().getPath() + "/bg_drawer.jpg", REQUEST_DRAWER_WALLPAPER_CROP);
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Resolves the picked component to an ActivityInfo and builds an ApplicationInfo with its
	 * label, icon and launch flags; returns null when the package manager does not know the
	 * component. If the label is null, the activity class name is used instead.
	 */
	private static ApplicationInfo infoFromApplicationIntent(Context context, Intent data) {
		ComponentName component = data.getComponent();
		PackageManager packageManager = context.getPackageManager();
		ActivityInfo info;

		try {
			info = packageManager.getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException nnfe) {
			info = null;
		}
		if (info != null) {
			ApplicationInfo item = new ApplicationInfo();

			item.title = info.loadLabel(packageManager);
			if (item.title == null) {
				item.title = info.name;
			}

			item.setActivity(component, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			item.icon = info.loadIcon(packageManager);
			// container -1 marks the item as not placed in any container.
			item.container = -1L;
			return item;
		}
		return null;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		Log.i("sdf", "onPreferenceTreeClick=============");

		if (preference.getKey().equals("highlights_color")) {
			// Each color picker opens with the stored color; its listener commits the chosen color
			// under the same key.
			ColorPickerDialog cp = new ColorPickerDialog(this, mHighlightsColorListener, readHighlightsColor());
			cp.show();
		} else if (preference.getKey().equals("highlights_color_focus")) {
			ColorPickerDialog cp = new ColorPickerDialog(this, mHighlightsColorFocusListener, readHighlightsColorFocus());
			cp.show();
		} else if (preference.getKey().equals("desktop_text_color")) {
			ColorPickerDialog cp = new ColorPickerDialog(this, mtextColorListener, readTextColor());
			cp.show();
		} else if (preference.getKey().equals("desktop_text_bg_color")) {
			ColorPickerDialog cp = new ColorPickerDialog(this, mTextbackColorListener, readTextbackColor());
			cp.show();
		} else if (preference.getKey().equals("drawer_text_color")) {
			ColorPickerDialog cp = new ColorPickerDialog(this, functiontextColorListener, readFunTextColor());
			cp.show();

		} else if (preference.getKey().equals("soft_share")) {
			Intent intentshare = new Intent(Intent.ACTION_SEND);
			intentshare.setType("text/plain");
			intentshare.putExtra(Intent.EXTRA_SUBJECT, "我在玩秀主题桌面");
			intentshare.putExtra(Intent.EXTRA_TEXT, "很给力很开心");
			
			startActivity(Intent.createChooser(intentshare, "选择分享方式"));

		} else if (preference.getKey().equals("exit_baoruan")) {
			// Clears the default-home setting for this package, then reports result 3; result 4
			// means restart, and the restore tasks report 5.
			getPackageManager().clearPackagePreferredActivities("com.welnotro.launcher");
			setResult(3,   null);// 退出桌面
			finish();
			
		} else if (preference.getKey().equals("restart_baoruan")) {

			setResult(4,   null);// 重启桌面
			finish();
			
		} 
		else if (preference.getKey().equals("feedback")) { 
			Intent intentfeedbackIntent = new Intent(this, FeedbackActivity.class);
			startActivity(intentfeedbackIntent);
		}
		
		else if (preference.getKey().equals("copy_desk")) {
			// The backup runs only after confirmation, because it overwrites the previous backup
			// files.
			new AlertDialog.Builder(this)
			.setTitle("确认")
			.setMessage("备份当前桌面设置到SD卡，上次备份将被覆盖，是否继续？")
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new ExportDatabaseTask().execute();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
		
			
		} else if (preference.getKey().equals("copy_recover")) {
			new AlertDialog.Builder(this)
			.setTitle("确认")
			.setMessage("恢复桌面数据将丢失当前桌面设置数据，是否继续？")
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					new ImportDatabaseTask().execute();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();

		}else if (preference.getKey().equals("copy_recover_old")) {
			new AlertDialog.Builder(this)
			.setTitle("确认")
			.setMessage("恢复默认将丢失当前桌面设置数据，是否继续？")
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					new copyRecoverOldTask().execute();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();

		}else if (preference.getKey().equals("soft_update")) {
			// With no connection, only a toast is shown; otherwise the progress dialog is shown
			// before the worker thread starts, so the handler always has a dialog to cancel.
			if(!Utils.haveInternet(this)){
	        	Toast.makeText(this, "网络连接异常", 1).show();
	        }else{
			dialog = new ProgressDialog(this);
			dialog.setTitle("正在检查新版本...");
			dialog.setMessage("请稍后...");
			dialog.show();

			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						PackageInfo pkg = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
						currentVersion = pkg.versionName;
						Log.d("lklk", "a=" + currentVersion);
						// Dots are removed and the result parsed, for example "2.1.3" becomes 213.
						// A non-numeric version throws, which ends in code 3.
						String versionName = currentVersion.replace(".", "");
						Log.d("lklk", "versionName=" + versionName);
						int currentNum = Integer.parseInt(versionName);
						Log.d("lklk", "currentNum=" + currentNum);

						String result = PhoneClient.doPostUpdate(MyLauncherSettings.this, "update", "5", Launcher.imei);
						Log.d("naif", "result =" + result);
						Gson gson = new Gson();
						// A null or malformed response, or a missing latest entry, throws inside
						// this try and is reported as code 3.
						UpdataList jb = gson.fromJson(result, UpdataList.class);
		
						mResource.downloadUrl = jb.latest.downloadUrl;
						new_version = jb.latest.version;
						String newVer = new_version.replace(".", "");
						// Parsing the new version likewise sends a non-numeric value to code 3;
						// the decision itself uses compareVersion on the original strings.
						int newNum = Integer.parseInt(newVer);
						Log.d("lklk", "newNum=" + newNum);
						// A positive result means the server's version is newer: the description
						// is stored and code 1 is sent. Otherwise code 2 is sent.
						if(UpdateVesionbrocast.compareVersion(new_version, currentVersion) > 0){
							mResource.downloadUrl = jb.latest.downloadUrl;
							description = jb.latest.description;
							Message msg = handler.obtainMessage();
						msg.arg1 = 1;
						handler.sendMessage(msg);	
						}
						else{
							Message msg = handler.obtainMessage();
							msg.arg1 = 2;
							handler.sendMessage(msg);
						}
						

					} catch (Exception e) {
						Message msg = handler.obtainMessage();
						msg.arg1 = 3;
						handler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}).start();
	}
		}
		return false;
	}



	/**
	 * 检查应用是否已安装
	 */

	public static boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private int readHighlightsColor() {
		return AlmostNexusSettingsHelper.getHighlightsColor(this);
	}

	private int readHighlightsColorFocus() {
		return AlmostNexusSettingsHelper.getHighlightsColorFocus(this);
	}

	private int readTextColor() {

		return AlmostNexusSettingsHelper.getDesktopTextColor(this);
	}

	private int readFunTextColor() {

		return AlmostNexusSettingsHelper.getDrawerTextColor(this);
	}

	private int readTextbackColor() {

		return AlmostNexusSettingsHelper.getDesktopTextBgColor(this);
	}

	/**
	 * Each listener commits synchronously under the key that its matching read method loads from.
	 */
	ColorPickerDialog.OnColorChangedListener mHighlightsColorListener = new ColorPickerDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			getPreferenceManager().getSharedPreferences().edit().putInt("highlights_color", color).commit();

		}
	};
	ColorPickerDialog.OnColorChangedListener mHighlightsColorFocusListener = new ColorPickerDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			getPreferenceManager().getSharedPreferences().edit().putInt("highlights_color_focus", color).commit();

		}
	};
	ColorPickerDialog.OnColorChangedListener mtextColorListener = new ColorPickerDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			getPreferenceManager().getSharedPreferences().edit().putInt("desktop_text_color", color).commit();

		}
	};
	ColorPickerDialog.OnColorChangedListener functiontextColorListener = new ColorPickerDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			getPreferenceManager().getSharedPreferences().edit().putInt("drawer_text_color", color).commit();

		}
	};
	ColorPickerDialog.OnColorChangedListener mTextbackColorListener = new ColorPickerDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			getPreferenceManager().getSharedPreferences().edit().putInt("desktop_text_bg_color", color).commit();

		}
	};

	private class SizeSetDialog extends AlertDialog {
		protected SizeSetDialog(Context context) {
			super(context);

		}

	}

	/**
	 * Copies the preferences XML and launcher.db from the app's data directory to fixed names in
	 * the external storage root; the returned string becomes the toast.
	 */
	private class ExportDatabaseTask extends AsyncTask<Void, Void, String> {
		/**
		 * Created when the task is constructed; tasks are only started from click handlers, after
		 * onCreate has set mContext to this activity.
		 */
		private final ProgressDialog dialog = new ProgressDialog(mContext);

		// 操作开始前进度条处理
		protected void onPreExecute() {
			this.dialog.setMessage(getResources().getString(R.string.dbfile_export_dialog));
			this.dialog.show();
		}

		// 后台执行备份
		protected String doInBackground(final Void... args) {
			String msg;

			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				msg = getResources().getString(R.string.import_export_sdcard_unmounted);
			} else {
				// 设置文件源
				File prefFile = new File(Environment.getDataDirectory() + "/data/" + "com.welnotro.launcher" + "/shared_prefs/" + ALMOSTNEXUS_PREFERENCES + ".xml");

				// 设置文件目的地
				File prefBackupFile = new File(Environment.getExternalStorageDirectory(), PREF_BACKUP_FILENAME);

				// 数据库源
				File dbFile = new File(Environment.getDataDirectory() + "/data/" + "com.welnotro.launcher" + "/databases/launcher.db");

				// 数据库目的地
				File dbBackupFile = new File(Environment.getExternalStorageDirectory(), "baoruan_launcher.db");

				// If the preferences copy succeeds and the database copy fails, the preferences
				// backup has already been overwritten, and the error message is returned.
				try {
					prefBackupFile.createNewFile();
					if (!copyFile(prefFile, prefBackupFile)) {
						throw new IOException();
					}
					dbBackupFile.createNewFile();
					if (!copyFile(dbFile, dbBackupFile)) {
						throw new IOException();
					}
					msg = getResources().getString(R.string.dbfile_export_success);
				} catch (IOException e) {
					msg = getResources().getString(R.string.dbfile_export_error);
				}
			}
			return msg;
		}

		// 操作结束后进度条处理
		protected void onPostExecute(final String msg) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Restores both files from the external storage backups and always finishes with result 5,
	 * whether the restore succeeded or not.
	 */
	private class ImportDatabaseTask extends AsyncTask<Void, Void, String> {

		private final ProgressDialog dialog = new ProgressDialog(mContext);

		// 操作开始前进度条处理
		protected void onPreExecute() {
			this.dialog.setMessage(getResources().getString(R.string.dbfile_import_dialog));
			this.dialog.show();
		}

		// 后台执行恢复
		protected String doInBackground(final Void... args) {
			String msg;

			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				msg = getResources().getString(R.string.import_export_sdcard_unmounted);
			} else {
				// 设置备份文件
				File prefBackupFile = new File(Environment.getExternalStorageDirectory(), PREF_BACKUP_FILENAME);

				// Both backups are checked for existence and readability before anything is
				// deleted, so a missing backup leaves the current data untouched.
				if (!prefBackupFile.exists()) {
					msg = getResources().getString(R.string.xml_file_not_found);
				} else if (!prefBackupFile.canRead()) {
					msg = getResources().getString(R.string.xml_not_readable);
				} else {
					File prefFile = new File(Environment.getDataDirectory() + "/data/" + "com.welnotro.launcher" + "/shared_prefs/" + ALMOSTNEXUS_PREFERENCES + ".xml");

					// 数据库备份文件
					File dbBackupFile = new File(Environment.getExternalStorageDirectory(), "baoruan_launcher.db");

					if (!dbBackupFile.exists()) {
						msg = getResources().getString(R.string.dbfile_not_found);
					} else if (!dbBackupFile.canRead()) {
						msg = getResources().getString(R.string.dbfile_not_readable);
					} else {
						// 数据库目的地
						File dbFile = new File(Environment.getDataDirectory() + "/data/" + "com.welnotro.launcher" + "/databases/launcher.db");
						// Current files are deleted only after both backups pass the checks; then
						// each backup is copied into place.
						if (dbFile.exists()) {
							dbFile.delete();
						}
						if (prefFile.exists()) {
							prefFile.delete();
						}

						try {
							prefFile.createNewFile();
							if (!copyFile(prefBackupFile, prefFile)) {
								throw new IOException();
							}
							dbFile.createNewFile();
							if (!copyFile(dbBackupFile, dbFile)) {
								throw new IOException();
							}
							msg = getResources().getString(R.string.dbfile_import_success);
						} catch (IOException e) {
							msg = getResources().getString(R.string.dbfile_import_error);
						}

					}
				}
			}
			return msg;
		}

		// 操作结束后进度条、退出处理
		protected void onPostExecute(final String msg) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			setResult(5, null);// 恢复桌面
			finish();
		}
	}
	
	
	/**
	 * 文件拷贝，桌面设置拷贝
	 */

	public static boolean copyFile(final File srcFile, final File destFile) {
		// Returns false for any IOException, including a missing source file; the input stream is
		// closed even when the copy fails.
		boolean result = false;
		try {
			InputStream in = new FileInputStream(srcFile);
			try {
				result = copyToFile(in, destFile);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Deletes an existing destination, then copies in 4096-byte chunks until read returns -1; for
	 * example, 10000 bytes are written as 4096, 4096 and 1808. The input stream is not closed
	 * here, because the caller owns it.
	 */
	public static boolean copyToFile(final InputStream inputStream, final File destFile) {
		try {
			if (destFile.exists()) {
				destFile.delete();
			}
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes the launcher preferences, theme_config.xml and launcher.db, leaving defaults to be
	 * rebuilt; it always reports success and finishes with result 5.
	 */
	private class copyRecoverOldTask extends AsyncTask<Void, Void, String> {

		private final ProgressDialog dialog = new ProgressDialog(mContext);

		// 操作开始前进度条处理
		protected void onPreExecute() {
			this.dialog.setMessage(getResources().getString(R.string.dbfile_recover_dialog));
			this.dialog.show();
		}

		// 后台删除当前配置
		protected String doInBackground(final Void... args) {
			String msg;

			File prefFile = new File(Environment.getDataDirectory() + "/data/" + "com.welnotro.launcher" + "/shared_prefs/" + ALMOSTNEXUS_PREFERENCES + ".xml");

			// 数据库文件
			File dbFile = new File(Environment.getDataDirectory() + "/data/" + "com.welnotro.launcher" + "/databases/launcher.db");

			// 主题配置文件
			File themeFile = new File(Environment.getDataDirectory() + "/data/" + "com.welnotro.launcher" + "/shared_prefs/theme_config.xml");

			if (prefFile.exists()) {
				prefFile.delete();
			}
			if (themeFile.exists()) {
				themeFile.delete();
			}

			if (dbFile.exists()) {
				dbFile.delete();
			}

			msg = getResources().getString(R.string.dbfile_import_success);

			return msg;
		}

		// 操作结束后进度条、退出处理
		protected void onPostExecute(final String msg) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			setResult(5, null);// 恢复桌面
			finish();
		}
	}
	
	/**
	 * Takes a View so it fits the signature of a layout onClick handler. It opens a market search,
	 * shows a toast if no activity can handle it or permission is denied, and finishes this
	 * activity in every case.
	 */
	public  void getThemes(View v) {
		Uri marketUri = Uri.parse("market://search?q=ADWTheme");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		try {
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
			Log.e("ADW", "Launcher does not have the permission to launch " + marketIntent + ". Make sure to create a MAIN intent-filter for the corresponding activity " + "or use the exported attribute for this activity.", e);
		}
		finish();
	}
	/* 显示更新弹出框 */
	public void showUpdate(String description, String current_version, String new_version) {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.single_dialog_layout_update);
		Button feedback_dialog_fire = (Button) dialog.findViewById(R.id.feedback_dialog_fire);
		Button feedback_dialog_cancle = (Button) dialog.findViewById(R.id.feedback_dialog_cancle);
		TextView update_description = (TextView) dialog.findViewById(R.id.update_description);
		TextView current_version1 = (TextView) dialog.findViewById(R.id.current_version);
		TextView new_version1 = (TextView) dialog.findViewById(R.id.new_version);
		update_description.setText(description);
		current_version1.setText(current_version + "");
		new_version1.setText(new_version + "");
		dialog.show();
		feedback_dialog_fire.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// The listener removes its own download from currentDownloads on completion, so
				// the list holds only unfinished downloads.
				SoftDownloadListener listener = new NotifyDownloadListener(
						MyLauncherSettings.this, mResource.resourceName,
						mResource.resourceId, mResource) {
					@Override
					public void onComplete(Intent mintent) {
						super.onComplete(mintent);
						CacheHoder.currentDownloads.remove(getSoftDownload());
					}

				};
				SoftDownload softDownload = new SoftDownload(listener,
						mResource.downloadUrl, mResource.resourceName,
						mResource.resourceId, 1, true);
				// 处理该资源的下载
				CacheHoder.currentDownloads.add(softDownload);
				// The download is stored in three CacheHoder structures, the two maps keyed by
				// resourceId, so another update started later replaces the entries under the same
				// key.
				CacheHoder.downloadId.put(mResource.resourceId, softDownload);
				CacheHoder.downloadingResource.put(mResource.resourceId, mResource);
				
				new Thread(softDownload).start();
	        
				dialog.cancel();
			}
		});
		feedback_dialog_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

	}
	/**
	 * 锁屏进程在运行且已开启锁屏时，勾选锁屏开关。
	 */
	@Override
	protected void onResume() {
		// Scans running processes for one named SCREENLOCK_PACKAGE. When it is running and
		// OpenLock is true, the box is checked; this method never unchecks it.
		super.onResume();
		
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();

        getPackageManager();
        for (ActivityManager.RunningAppProcessInfo ra : run) {
            if (!ra.processName.equals("system")
                    && !ra.processName.equals("com.android.phone")) {

                if (ra.processName.equals(SCREENLOCK_PACKAGE)) {// 锁屏进程还在
                   
                    if(OpenLock){
                    	
                        baoruan_screenlock.setChecked(true);
                    }
                }
            }
        }}
	
	}
