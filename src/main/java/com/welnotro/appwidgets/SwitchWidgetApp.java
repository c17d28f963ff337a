/*
 * Builds a launcher widget row that shows and toggles phone settings: Wi-Fi, mobile data, ringer
 * mode, airplane mode, Bluetooth, auto-rotate, GPS, flashlight and brightness mode. The
 * constructor reads each setting once into a list of icon ids, then pairs those ids by index with
 * the label array to form the shared row list srcArr. After inflation, four buttons show rows 0 to
 * 3 and a fifth hands the whole list to SwitchDialog. A tap rewrites a row's icon through
 * setSwitchWidgetImg, and system broadcasts and settings observers re-read live state through
 * timerUpdateSrcarr. A Handler serialises airplane-mode updates, and attach and detach register
 * and unregister every listener, guarded by the listening flag.
 */
package com.welnotro.appwidgets;

import android.app.Activity;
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
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welnotro.launcher.R;
import com.welnotro.utiles.LogUtile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * A LinearLayout that acts as its own touch and long-click listener; the labels in ic_tv are
 * compared literally with equals() in every refresh and toggle path, so renaming one silently
 * stops that switch from updating.
 */
public class SwitchWidgetApp extends LinearLayout implements View.OnTouchListener,View.OnLongClickListener{

	/*按钮控件的声明*/
	ImageButton btn_switch_1,btn_switch_2,btn_switch_3,btn_switch_4,btn_switch_5;
	/*定义一块显示文本的数组*/
	
	String[] ic_tv = new String[]{"WIFI", "GPRS/3G", "声音", "飞行模式", "蓝牙", "横竖屏", "GPS", "手电筒", "屏幕亮度"};
	Context context;
	private WifiManager wifiManager;//wifi启动
	private ConnectivityManager mConnectivityManager;//GPRS/3G启动
	private AudioManager audio;
	private BluetoothAdapter bluetoothManager;
	private LocationManager mLocationManager;//GPS定位相关处理
	/**
	 * Each row is a map holding one SingleSwitchEntery under the key "SingleSwitchInfo"; the row
	 * index is the position that every update method receives, and indexes 0 to 3 are the ones
	 * with a visible button.
	 */
	ArrayList<Map<String, Object>> srcArr;//需要显示的SwitchDialog数据源
	/**
	 * Filled in ic_tv order by getFirstImg and read once by getData, which takes entry i as the
	 * icon for label i, so an entry added out of order or skipped shifts every later label onto
	 * the wrong icon.
	 */
	ArrayList<Integer> img_gv ;//保存各开关初始状态的图片资源
	/**
	 * Cached brightness state, refreshed from the system settings on each brightness tap or
	 * observer callback rather than trusted between calls.
	 */
	private boolean isAutoLight = false;
	private int nowLight = 0;
	/**
	 * Static, so the most recently inflated widget's handler replaces any earlier one; the
	 * airplane-mode path posts its follow-up message through this field.
	 */
	public static UpdateData updateDataHander;//通过Handle处理来改变数据
	public boolean flag = false;
	private Switch_BroadcastReceiver switch_Broad;
	private AirPlaneContentResolver aContentResolver;
	private static final int MSG_AIRPLANE = 6;
	private ContentObserver gpsObserver, brightnessObserver, rotationObserver;
	/**
	 * True while the receiver and the four observers are registered; it keeps attach and detach
	 * from registering twice or unregistering what was never registered.
	 */
	private boolean listening = false;
	/**
	 * The icon list has to be complete before getData runs, because getData sizes the row list
	 * from img_gv; both run here so srcArr already holds rows when onFinishInflate reads rows 0 to
	 * 3.
	 */
	public SwitchWidgetApp(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LogUtile.setDlog("SwitchWidgetApp结构体中，两个参数");
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		bluetoothManager = BluetoothAdapter.getDefaultAdapter();
		mLocationManager = (LocationManager) context.getSystemService(
		        Context.LOCATION_SERVICE);
		
		srcArr = new ArrayList<Map<String,Object>>();
		img_gv = new ArrayList<Integer>();
		getFirstImg();
		srcArr = getData();
	}
	 
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Unregisters the receiver and all four observers in one go, so any further change in
	    // those settings no longer reaches a detached view; the flag lets a later attach register
	    // them again.
	    if (listening) {
	        getContext().unregisterReceiver(switch_Broad);
	        ContentResolver cr = getContext().getContentResolver();
	        cr.unregisterContentObserver(gpsObserver);
	        cr.unregisterContentObserver(brightnessObserver);
	        cr.unregisterContentObserver(rotationObserver);
	        cr.unregisterContentObserver(aContentResolver);
	        listening = false;
	    }
	}
	 
	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // A null receiver means onFinishInflate has not yet built the receiver and observers. The
	    // first attach after inflation finds listening already true and skips, so this branch only
	    // runs when the view is attached again after a detach.
	    if (switch_Broad != null && !listening) {
	        ContentResolver cr = context.getContentResolver();
	        cr.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, gpsObserver);
	        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, brightnessObserver);
	        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, rotationObserver);
	        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.AIRPLANE_MODE_ON), false, aContentResolver);
	        // One filter carries the same actions that onFinishInflate registers through five
	        // separate filters, so both paths deliver the same broadcasts to the receiver.
	        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	        filter.addAction(" android.net.wifi.WIFI_STATE_CHANGED");
	        filter.addAction(" android.net.wifi.supplicant.CONNECTION_CHANGE");
	        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
	        filter.addAction(AudioManager.VIBRATE_SETTING_CHANGED_ACTION);
	        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	        context.registerReceiver(switch_Broad, filter);
	        listening = true;
	    }
	}
	 
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LogUtile.setDlog("onFinishInflate");
		btn_switch_1 = (ImageButton) findViewById(R.id.switcher_1);
		btn_switch_2 = (ImageButton) findViewById(R.id.switcher_2);
		btn_switch_3 = (ImageButton) findViewById(R.id.switcher_3);
		btn_switch_4 = (ImageButton) findViewById(R.id.switcher_4);
		btn_switch_5 = (ImageButton) findViewById(R.id.btn_switcher_more);
		
		// Needs at least four rows in srcArr; with the nine labels and a full icon list the first
		// four rows are Wi-Fi, mobile data, sound and airplane mode.
		btn_switch_1.setImageResource(((SingleSwitchEntery) srcArr.get(0).get("SingleSwitchInfo")).getIc_img());
	    btn_switch_2.setImageResource(((SingleSwitchEntery) srcArr.get(1).get("SingleSwitchInfo")).getIc_img());
	    btn_switch_3.setImageResource(((SingleSwitchEntery) srcArr.get(2).get("SingleSwitchInfo")).getIc_img());
	    btn_switch_4.setImageResource(((SingleSwitchEntery) srcArr.get(3).get("SingleSwitchInfo")).getIc_img());

	    // The buttons react through onTouch rather than click listeners; the fifth button has no
	    // icon set here and only opens the dialog.
	    btn_switch_1.setOnTouchListener(this);
	    btn_switch_2.setOnTouchListener(this);
	    btn_switch_3.setOnTouchListener(this);
	    btn_switch_4.setOnTouchListener(this);
	    btn_switch_5.setOnTouchListener(this);
	    // A long press anywhere on the row itself is turned into a click by onLongClick.
	    this.setOnLongClickListener(this);
	    
	    // The no-argument Handler binds to the looper of the thread that inflates the view, so
	    // onChange runs on that thread and may touch the buttons directly.
	    context.getContentResolver().registerContentObserver(
	            Settings.Secure
	                    .getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
	            false, gpsObserver = new ContentObserver(new Handler()) {
	                @Override
	                public void onChange(boolean selfChange) {
	                    super.onChange(selfChange);
	                    // The icon follows the provider's current enabled state, not the value
	                    // that changed, so several quick callbacks all end on the latest state;
	                    // every row labelled "GPS" is updated, wherever it sits.
	                    if (mLocationManager
	                            .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
	                          for (int i = 0; i < srcArr.size();i++){
	                            	if (((SingleSwitchEntery) srcArr.get(i).get("SingleSwitchInfo")).getIc_tv().equals("GPS")){
	                            		SwitchWidgetApp.this.setSwitchMakeImg("GPS",i, true);
	                            	}
	                            }
	                    } else {
	                        for (int i = 0; i < srcArr.size();i++){
                        		if (((SingleSwitchEntery) srcArr.get(i).get("SingleSwitchInfo")).getIc_tv().equals("GPS")){
                        			SwitchWidgetApp.this.setSwitchMakeImg("GPS",i, false);
                        		}
	                        }
	                    }
	                }
	            });
	    
	    //屏幕亮度发送了改变
	    context.getContentResolver().registerContentObserver(
	    		Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),false , brightnessObserver = new ContentObserver(new Handler()){

					@Override
					public void onChange(boolean selfChange) {
						// This observer watches only the brightness mode (auto or manual), not the
						// brightness level, so a level change alone leaves the icon as it is.
						for (int i = 0; i<srcArr.size(); i++){
                    		if (((SingleSwitchEntery) srcArr.get(i).get("SingleSwitchInfo")).getIc_tv().equals("屏幕亮度")){
                    			timerUpdateSrcarr("屏幕亮度", i);
                    		}
                    	}
					}
	    });
	    // Auto-rotate changes made outside the widget, for example in system settings, reach the
	    // rotation row through this observer.
	    context.getContentResolver().registerContentObserver(
	    		Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),false , rotationObserver = new ContentObserver(new Handler()){

					@Override
					public void onChange(boolean selfChange) {
						for (int i = 0; i<srcArr.size(); i++){
                    		if (((SingleSwitchEntery) srcArr.get(i).get("SingleSwitchInfo")).getIc_tv().equals("横竖屏")){
                    			timerUpdateSrcarr("横竖屏", i);
                    		}
                    	}
					}
		});
	    
	    //注册广播接收器，监听各开关的状态变化
	    switch_Broad = new Switch_BroadcastReceiver();
	    // Only the actions named in the receiver's onReceive cause a refresh; any other registered
	    // action, such as the vibrate-setting change, is logged and ignored.
	    IntentFilter intentFilter_blue = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
	    context.registerReceiver(switch_Broad,intentFilter_blue);
	    IntentFilter intentFilter_wifi = new IntentFilter();  
	    intentFilter_wifi.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);  
	    intentFilter_wifi.addAction(" android.net.wifi.WIFI_STATE_CHANGED");  
	    intentFilter_wifi.addAction(" android.net.wifi.supplicant.CONNECTION_CHANGE");  
	    context.registerReceiver(switch_Broad, intentFilter_wifi);  
	    IntentFilter intentFilter_fly = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	    context.registerReceiver(switch_Broad,intentFilter_fly);
	    IntentFilter intentFilter_AudioManager = new IntentFilter();
	    intentFilter_AudioManager.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
	    intentFilter_AudioManager.addAction(AudioManager.VIBRATE_SETTING_CHANGED_ACTION);
	    context.registerReceiver(switch_Broad,intentFilter_AudioManager);
	    IntentFilter intentFilter_apn = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	    context.registerReceiver(switch_Broad,intentFilter_apn);
	    // The handler must exist before the airplane observer, because the observer keeps it both
	    // as the thread for its callbacks and as the target for its messages.
	    updateDataHander = new UpdateData();
	    aContentResolver = new AirPlaneContentResolver(context,updateDataHander);
	    Uri airUri = Settings.System.getUriFor(Settings.System.AIRPLANE_MODE_ON); //获取飞行模式的Uri
	    context.getContentResolver().registerContentObserver(airUri, false, aContentResolver); //注册
	    // Set here so the first onAttachedToWindow, which follows inflation, does not register the
	    // same receiver and observers a second time.
	    listening = true;
	    
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Toggling happens only on ACTION_UP, so a press that is cancelled or only goes down
		// changes nothing.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
					case R.id.switcher_1:
						// setSwitchWidgetImg changes the setting and the row's stored icon; the
						// button is then redrawn from that row, so both steps must stay in this
						// order.
						setSwitchWidgetImg(((SingleSwitchEntery) srcArr.get(0).get("SingleSwitchInfo")).getIc_tv(),0);
						btn_switch_1.setImageResource(((SingleSwitchEntery) srcArr.get(0).get("SingleSwitchInfo")).getIc_img());
						break;
					case R.id.switcher_2:
						setSwitchWidgetImg(((SingleSwitchEntery) srcArr.get(1).get("SingleSwitchInfo")).getIc_tv(),1);
						btn_switch_2.setImageResource(((SingleSwitchEntery) srcArr.get(1).get("SingleSwitchInfo")).getIc_img());
						break;
					case R.id.switcher_3:
						setSwitchWidgetImg(((SingleSwitchEntery) srcArr.get(2).get("SingleSwitchInfo")).getIc_tv(),2);
						btn_switch_3.setImageResource(((SingleSwitchEntery) srcArr.get(2).get("SingleSwitchInfo")).getIc_img());
						break;
					case R.id.switcher_4:
						setSwitchWidgetImg(((SingleSwitchEntery) srcArr.get(3).get("SingleSwitchInfo")).getIc_tv(),3);
						btn_switch_4.setImageResource(((SingleSwitchEntery) srcArr.get(3).get("SingleSwitchInfo")).getIc_img());
						break;
					case R.id.btn_switcher_more:
						// The row list goes to SwitchDialog through a static setter before the
						// dialog is built, so the dialog is created with this widget's current
						// rows.
						SwitchDialog.setSrcDate(srcArr);
						SwitchDialog switchDialog = new SwitchDialog(context,R.style.SwitcheDialog);
						switchDialog.show();
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// Returning false leaves the event unconsumed, so the ImageButton still runs its own
		// pressed-state and click handling.
		return false;
	}
	 //获取第一次进来的时候各个开关的状态
	private void getFirstImg(){
		// Each block adds exactly one icon in ic_tv order: Wi-Fi, mobile data, sound, airplane,
		// Bluetooth, rotation, GPS, flashlight, brightness.
		boolean status = true;
		if (wifiManager.isWifiEnabled()){
			img_gv.add(R.drawable.switcher_wifi_state_on);
		} else {
			img_gv.add(R.drawable.switcher_wifi_state_off);
		}
		// Below API 10 the data icon is always shown off, and a failed reflective read also falls
		// back to the off icon, so that slot is never left empty.
		if (determineAPI()<10){
			img_gv.add(R.drawable.switcher_apn_state_off);
			LogUtile.setDlog("GPRS/3G版本小于10");
		} else {
			try {
				Object[] arg = null;
				// Also primes the cached isMobileDataEnable flag that later toggles and refreshes
				// start from.
				isMobileDataEnable = (Boolean) invokeMethod("getMobileDataEnabled",
						arg);
				if (isMobileDataEnable){
					img_gv.add(R.drawable.switcher_apn_state_on);
					LogUtile.setDlog("GPRS/3G版本大于=10="+isMobileDataEnable);
				} else {
					img_gv.add(R.drawable.switcher_apn_state_off);
					LogUtile.setDlog("GPRS/3G版本大于=10="+isMobileDataEnable);
				}
			} catch ( Exception e) {
				e.printStackTrace();
				img_gv.add(R.drawable.switcher_apn_state_off);
			}
		}
		
		// Ringer mode maps to three icons: normal is on, silent is off and vibrate has its own
		// icon.
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
			img_gv.add(R.drawable.switcher_sound_state_on);
		} else if (audio.getRingerMode()== AudioManager.RINGER_MODE_SILENT){
			img_gv.add(R.drawable.switcher_sound_state_off);
		} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			img_gv.add(R.drawable.switcher_sound_state_vibrate);
		}
		
		// A missing airplane setting reads as the default 0, which counts as off.
		if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) 
			status = false;
		if (status){
			img_gv.add(R.drawable.switcher_air_mode_state_on);
		} else {
			img_gv.add(R.drawable.switcher_air_mode_state_off);
		}
		
		// Devices without a Bluetooth adapter get null from getDefaultAdapter and are shown as
		// off.
		if (bluetoothManager != null) {
			if (bluetoothManager.isEnabled()){
				img_gv.add(R.drawable.switcher_bluetooth_state_on);
			} else {
				img_gv.add(R.drawable.switcher_bluetooth_state_off);
			}
		} else {
			img_gv.add(R.drawable.switcher_bluetooth_state_off);
		}
		
		// Rotation is compared as the string "0"; any other stored value counts as auto-rotate on.
		if (Settings.System.getString(context.getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION).equals("0")){
			img_gv.add(R.drawable.switcher_auto_rotate_state_off);
			LogUtile.setDlog("获取横竖屏图片中在R.drawable.switcher_auto_rotate_state_on");
		} else {
			img_gv.add(R.drawable.switcher_auto_rotate_state_on);
			LogUtile.setDlog("获取横竖屏图片中在R.drawable.switcher_auto_rotate_state_on");
		}
		
		// GPS gets an icon only when a LocationManager was obtained.
		if (mLocationManager != null) {
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				img_gv.add(R.drawable.switcher_gps_on);
				LogUtile.setDlog("mLocationManager.isProviderEnabled(switcher_gps_on)"+mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
			} else {
				img_gv.add(R.drawable.switcher_gps_off);
			}
		}
		
       //默认添加了手电筒及其状态
		img_gv.add(R.drawable.switcher_flash_light_state_off);
		
		// Both values read as 0 or false if the setting cannot be read; at API 7 or below the
		// brightness icon is off regardless of mode.
		nowLight = getScreenBrightness(context);
		isAutoLight = isAutoBrightness(context.getContentResolver());
		if (determineAPI() <=7){
			img_gv.add(R.drawable.switcher_brightness_off);
		} else {
			if(isAutoLight){
				img_gv.add(R.drawable.switcher_brightness_auto);
			} else {
				img_gv.add(R.drawable.switcher_brightness_off);
			}
		}
	}
	
	/**
	 * 以下是GPRS/3G的操作方法
	 */
	private Boolean isMobileDataEnable;
	/**
	 * 通过反射调用ConnectivityManager的方法
	 *@param methodName：方法名，如setMobileDataEnabled，
	 *@param arg：参数，如果是getDataEnable，则为null
	 *@return
	 */
	public Object invokeMethod(String methodName, Object[] arg) throws Exception {

	    // Looks a method up by name on the runtime class of ConnectivityManager and invokes it on
	    // that instance; with a null argument array, as in every call shown here, it finds and
	    // calls a method with no parameters, such as getMobileDataEnabled.
	    Class ownerClass = mConnectivityManager.getClass();

		Class[] argsClass = null;
		if (arg != null) {
		    argsClass = new Class[1];
		    argsClass[0] = arg.getClass();
		}

		Method method = ownerClass.getMethod(methodName, argsClass);

		return method.invoke(mConnectivityManager, arg);
	}

	/**
	 * invoke
	 * ,参数为boolean型
	 */
	public Object invokeBooleanArgMethod(String methodName, boolean value)
	        throws Exception {
	    Class ownerClass = mConnectivityManager.getClass();
	
		// The parameter type is the primitive boolean class, so only a method declared with a
		// boolean parameter matches; the boxed value passed to invoke is unwrapped again by
		// reflection.
		Class[] argsClass = new Class[1];
		argsClass[0] = boolean.class;

		Method method = ownerClass.getMethod(methodName, argsClass);
		return method.invoke(mConnectivityManager, value);
	}

	/**
	 * @return <code>true</code> if the screen brightness mode is automatic, false otherwise.
	 */
	public static boolean isAutoBrightness(ContentResolver aContentResolver) {
		// Any exception, including a missing setting, leaves the result false, so callers treat an
		// unreadable mode as manual.
		boolean automicBrightness = false;
		try {
			automicBrightness = Settings.System.getInt(aContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		}catch (Exception e) {
			 
			}
			return automicBrightness;
	}
	
	/**
	 * 获得当前的屏幕亮度值 0～255
	 * @return
	 */
	public static int getScreenBrightness(Context activity) {
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try {
			// On failure the method returns 0, the bottom of the 0 to 255 range.
			nowBrightnessValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}
	
	/**
	 * 关闭自动亮度调节模式
	 * @param activity
	 */
	public static void stopAutoBrightness(Context activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}
	
	/**
	 * 开启自动亮度调节模式
	 * @param activity
	 */
	public static void startAutoBrightness(Context activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}
	
	/**
	 * 保存亮度设置状态
	 * @param resolver
	 * @param brightness
	 */
	public static void saveBrightness(ContentResolver resolver, int brightness) {
		Uri uri = android.provider.Settings.System
				.getUriFor("screen_brightness");
		// Writes the level and then notifies observers of that URI, so anything watching
		// screen_brightness sees the change at once.
		android.provider.Settings.System.putInt(resolver, "screen_brightness",
				brightness);
		resolver.notifyChange(uri, null);
	}
	
	/**
	 * 获取当前版本
	 *@return
	 */
	public static int determineAPI() {
	    // Build.VERSION.SDK is the API level as a string; for example "10" parses to 10, which the
	    // mobile-data and brightness branches compare against.
	    int API_LEVEL = Integer.parseInt(android.os.Build.VERSION.SDK);
	    return API_LEVEL;
	}
	
	/**
	 * 这里开始单独设置每个开关的的功能设定
	 * @param switchItem
	 * @param position
	 */
	public void setSwitchWidgetImg( String switchItem,int position) {
		// Only this toggle and the ones below change the stored icon; the caller redraws the
		// button afterwards. Unknown labels fall through every branch and change nothing.
		if (switchItem.equals("GPRS/3G")){
			if (determineAPI()<10){
				Toast.makeText(context, "您的系统版本过低，请手动设置APN上网", Toast.LENGTH_SHORT).show();
			} else {
				// 先得到当前的状态
				try {
					Object[] arg = null;
					// The current state is read fresh before toggling; if the read throws, the
					// cached flag from the last read or toggle is used instead.
					isMobileDataEnable = (Boolean) invokeMethod(
							"getMobileDataEnabled", arg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Example: data on (true) calls the setter with false and the row gets the off
					// icon; the flag then becomes false for the next tap.
					invokeBooleanArgMethod("setMobileDataEnabled", !isMobileDataEnable);//执行这一步是必须的动作
					if (isMobileDataEnable) {
						((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_apn_state_off);
					} else {
						((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_apn_state_on);
					}
					
					// The cached flag and the image change only after the call above returns; if
					// it throws, both keep the old state.
					// 设置新的状态
					isMobileDataEnable = !isMobileDataEnable;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if (switchItem.equals("声音")) {
			
			// Each tap advances the ringer mode one step in a cycle: normal becomes vibrate,
			// vibrate becomes silent, silent becomes normal; vibrate is enabled for ringer and
			// notifications on the first two steps and disabled when entering silent.
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
				audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
				audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_sound_state_vibrate);
			}else if (audio.getRingerMode()== AudioManager.RINGER_MODE_SILENT){
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
				audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_sound_state_on);
			} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
				audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_sound_state_off);
			}
			
		} else if (switchItem.equals("飞行模式")){
			// The setting is read once and everything else follows from it: on (status true)
			// writes 0, shows the off icon and broadcasts state false; off writes 1, shows the on
			// icon and broadcasts state true.
			boolean status = (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
			if (status){
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_air_mode_state_off);
			} else {
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_air_mode_state_on);
			}
			int i = status ? 0 : 1;
			Settings.System.putInt(
					context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, i);
			// The setting write alone does not tell other components; this broadcast carries the
			// new state in the "state" extra.
			Intent	intent = new Intent("android.intent.action.AIRPLANE_MODE");
			// 广播切换后的新状态
			intent.putExtra("state", !status);
			context.sendBroadcast(intent);
			LogUtile.setDlog("飞行模式被打开时候用的");
		} else if (switchItem.equals("蓝牙") && bluetoothManager != null){
			// The icon is set to the requested state at once; the later ACTION_STATE_CHANGED
			// broadcast reaches the receiver and re-reads the adapter, correcting the icon if the
			// change did not happen.
			if (bluetoothManager.isEnabled()) {
		        bluetoothManager.disable();
		        ((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_bluetooth_state_off);
		     } else {
		    	 bluetoothManager.enable();
		    	 ((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_bluetooth_state_on);
		     }
	
		}else if (switchItem.equals("横竖屏")){
			// The stored string is flipped between "0" and "1" through the application context;
			// the rotation observer later re-reads it.
			if (Settings.System.getString(context.getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION).equals("0")){
					Settings.System.putString(context.getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, "1");	
					((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_auto_rotate_state_on);
			} else {
					Settings.System.putString(context.getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, "0");
					((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_auto_rotate_state_off);
			}
		} else if (switchItem.equals("GPS")) {
			// GPS cannot be toggled here, so the location settings screen is opened instead;
			// FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
			// context, and the GPS observer updates the icon when the user changes it.
			Intent intentv = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
			intentv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intentv);
		}else if (switchItem.equals("手电筒")) {
			// Opens the FlashLight activity; the flashlight row's icon is not changed by this tap.
			Intent intent_flashlight = new Intent();
			intent_flashlight.setClass(context.getApplicationContext(), FlashLight.class);
			intent_flashlight.setAction(Intent.ACTION_VIEW);
			intent_flashlight.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	context.getApplicationContext().startActivity(intent_flashlight);
		}else if (switchItem.equals("屏幕亮度")){
			// Brightness level and mode are re-read from the system before toggling, because they
			// may have changed outside the widget.
			nowLight = getScreenBrightness(context);          //取得系统当前亮度
	        LogUtile.setDlog("nowLight="+nowLight);
	        isAutoLight = isAutoBrightness(context.getContentResolver()); //取得自动亮度开关状态
	        LogUtile.setDlog("isAutoLight="+isAutoLight);
            if (isAutoLight){ // 如果系统为自动调节模式
              stopAutoBrightness(context);     //关闭自动调节，不然进度条设置无效
              // Casts the view's context to Activity, so this branch needs the widget to have been
              // inflated with an Activity context.
              WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();    
              // Maps the 0 to 255 system level to the window's 0.0 to 1.0 scale; for example 128 /
              // 255.0 is about 0.502.
              lp.screenBrightness = (float) (nowLight / 255.0);  //设定当前窗体亮度，也就是说此页面亮度会同步当前系统亮度变化
              ((Activity) context).getWindow().setAttributes(lp);
              saveBrightness(context.getContentResolver(), nowLight); //保存当前进度为当前系统亮度
              ((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_brightness_off);
            } else {
            	// Automatic mode is switched on only above API 7; older systems get a toast from
            	// the string resources and the icon stays as it is.
            	if (determineAPI() > 7){
            		startAutoBrightness(context);
                 	((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_brightness_auto);
            	} else {
            		Toast.makeText(context, getResources().getString(R.string.antobt_edition_hit),Toast.LENGTH_SHORT).show();
            	}
            }
		}else if (switchItem.equals("WIFI")){
			// The icon follows the requested state immediately; a later network-state broadcast
			// re-reads the actual Wi-Fi state.
			if(wifiManager.isWifiEnabled()){
				wifiManager.setWifiEnabled(false);
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_wifi_state_off);
			}else{
				wifiManager.setWifiEnabled(true);
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_wifi_state_on);
				
			}
		}
	}
	
	
	public void setSwitchMakeImg(String switchPosition,int position,boolean isEnable){
		   // Always stores a GPS icon in the given row, chosen only by isEnable.
		   if(isEnable){
			   ((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_gps_on);
			   LogUtile.setDlog("onProviderEnabled(true)");
		   }else{
			   ((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_gps_off);
			   LogUtile.setDlog("onProviderEnabled(false)");
  	   }
		   // Only rows 0 to 3 have buttons; for any other position only the stored icon changes,
		   // which the dialog's rows would show.
		   switch (position) {
				case 0:
					btn_switch_1.setImageResource(((SingleSwitchEntery) srcArr.get(0).get("SingleSwitchInfo")).getIc_img());
					break;
				case 1:
					btn_switch_2.setImageResource(((SingleSwitchEntery) srcArr.get(1).get("SingleSwitchInfo")).getIc_img());
					break;
				case 2:
					btn_switch_3.setImageResource(((SingleSwitchEntery) srcArr.get(2).get("SingleSwitchInfo")).getIc_img());
					break;
				case 3:
					btn_switch_4.setImageResource(((SingleSwitchEntery) srcArr.get(3).get("SingleSwitchInfo")).getIc_img());
					break;

				default:
					break;
				}
	}
	
	/**
	 * 初始化一个更新的数据源
	 */
	private ArrayList<Map<String, Object>> getData(){  
		// Each row wraps one icon id and the label at the same index in its own map; img_gv may
		// not be longer than ic_tv, since ic_tv[i] is read for every icon.
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();    
		Map <String,Object> map;
		SingleSwitchEntery msg ;
        for(int i=0;i<img_gv.size();i++){  
        	msg= new SingleSwitchEntery();  
        	msg.setIc_img(img_gv.get(i));
        	msg.setIc_tv(ic_tv[i]);
        	map = new HashMap<String, Object>();
        	map.put("SingleSwitchInfo", msg);
            list.add(map);   
        }  
        //最后记得要将这个list内容返回  
        return list;
    }
	
	@Override
	public boolean onLongClick(View v) {
		// A long press is handed to performClick, and its result is returned as whether the long
		// click was consumed.
		return this.performClick();
	}

	public void timerUpdateSrcarr (String switchItem,int position){
		LogUtile.setDlog("switchItem(timerUpdateSrcarr)="+switchItem);
		// Unlike setSwitchWidgetImg this only reads the current system state and copies it into
		// the row's icon; it never changes a setting, which makes it safe to call repeatedly from
		// broadcasts, observers and the handler.
		if (switchItem.equals("WIFI")){
			LogUtile.setDlog("switchItem.equals(WIFI)="+wifiManager.isWifiEnabled());
			if (wifiManager.isWifiEnabled()){
				LogUtile.setDlog("switchItem.equals(WIFI关闭)="+wifiManager.isWifiEnabled());
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_wifi_state_on);
			} else {
				LogUtile.setDlog("switchItem.equals(WIFI打开)="+wifiManager.isWifiEnabled());
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_wifi_state_off);
			}
		}else if (switchItem.equals("GPRS/3G")){
			if (determineAPI()<10){
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_apn_state_off);
			} else {
				// 先得到当前的状态
				try {
					Object[] arg = null;
					// If this read throws, the icon falls back to the last cached value in
					// isMobileDataEnable.
					isMobileDataEnable = (Boolean) invokeMethod(
							"getMobileDataEnabled", arg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (isMobileDataEnable) {
						((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_apn_state_on);
					} else {
						((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_apn_state_off);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (switchItem.equals("声音")) {
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_sound_state_on);
			}else if (audio.getRingerMode()== AudioManager.RINGER_MODE_SILENT){
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_sound_state_off);
			} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_sound_state_vibrate);
			}
		} else if (switchItem.equals("飞行模式")){
			boolean status = (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
			if (status){
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_air_mode_state_on);
			} else {
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_air_mode_state_off);
			}
		} else if (switchItem.equals("蓝牙") && bluetoothManager != null){
			if (bluetoothManager.isEnabled()) {
		        ((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_bluetooth_state_on);
		     } else {
		    	 ((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_bluetooth_state_off);
		     }
	
		}else if (switchItem.equals("横竖屏")){
			if (Settings.System.getString(context.getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION).equals("0")){
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_auto_rotate_state_off);
			} else {
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_auto_rotate_state_on);
			}
		} else if (switchItem.equals("GPS")){
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_gps_on);
			} else {
				((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_gps_off);
			}
		}else if (switchItem.equals("手电筒")) {
			((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_flash_light_state_off);
		} else if (switchItem.equals("屏幕亮度")){
			isAutoLight = isAutoBrightness(context.getContentResolver()); //取得自动亮度开关状态
            if (isAutoLight){ // 如果系统为自动调节模式
            	((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_brightness_auto);//在这个临时改变一下图片资源让其更新显示资源
            }else{
            	((SingleSwitchEntery) srcArr.get(position).get("SingleSwitchInfo")).setIc_img(R.drawable.switcher_brightness_off);
            }
		}
		// Same rule as in setSwitchMakeImg: rows beyond 3 update only their stored icon, with no
		// button to redraw.
		switch (position) {
				case 0:
					btn_switch_1.setImageResource(((SingleSwitchEntery) srcArr.get(0).get("SingleSwitchInfo")).getIc_img());
					break;
				case 1:
					btn_switch_2.setImageResource(((SingleSwitchEntery) srcArr.get(1).get("SingleSwitchInfo")).getIc_img());
					break;
				case 2:
					btn_switch_3.setImageResource(((SingleSwitchEntery) srcArr.get(2).get("SingleSwitchInfo")).getIc_img());
					break;
				case 3:
					btn_switch_4.setImageResource(((SingleSwitchEntery) srcArr.get(3).get("SingleSwitchInfo")).getIc_img());
					break;

				default:
					break;
			}
	}

	private void updateStates() {
	}
	/**
	 * 获取wifi状态图片
	 */
	private void updateWifiState(){

		// Appends one icon to img_gv, using the same on and off mapping as getFirstImg.
		if (wifiManager.isWifiEnabled()){
			img_gv.add(R.drawable.switcher_wifi_state_on);
		} else {
			img_gv.add(R.drawable.switcher_wifi_state_off);
		}
	
	}
	
	/**
	 * 获取GPRS状态图片
	 */
	private void updateGprsState(){
		// Matches the data block in getFirstImg, except that a failed reflective read appends
		// nothing.
		if (determineAPI()<10){
			img_gv.add(R.drawable.switcher_apn_state_off);
			LogUtile.setDlog("GPRS/3G版本小于10");
		} else {
			try {
				Object[] arg = null;
				isMobileDataEnable = (Boolean) invokeMethod("getMobileDataEnabled",
						arg);
				if (isMobileDataEnable){
					img_gv.add(R.drawable.switcher_apn_state_on);
					LogUtile.setDlog("GPRS/3G版本大于=10="+isMobileDataEnable);
				} else {
					img_gv.add(R.drawable.switcher_apn_state_off);
					LogUtile.setDlog("GPRS/3G版本大于=10="+isMobileDataEnable);
				}
			} catch ( Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 获取声音状态图片
	 */
	private void updateAudioState(){
		// A ringer mode outside the three handled ones appends nothing.
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
			img_gv.add(R.drawable.switcher_sound_state_on);
		} else if (audio.getRingerMode()== AudioManager.RINGER_MODE_SILENT){
			img_gv.add(R.drawable.switcher_sound_state_off);
		} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			img_gv.add(R.drawable.switcher_sound_state_vibrate);
		}
	}
	/**
	 * 获取飞行模式状态图片
	 */
	private void updateFlightModeState(){
		boolean status = false;
		// A missing setting reads as 0 and counts as off.
		if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) 
				status = true;
		if (status){
			img_gv.add(R.drawable.switcher_air_mode_state_on);
		} else {
			img_gv.add(R.drawable.switcher_air_mode_state_off);
		}
	}
	
	 private Timer mTimer;
	 /**
	  * 刷新所有显示该开关的项
	  */
	 public  void startReceiver(String switchItem) {
		        // Scans every row rather than a fixed index, so the matching switch is refreshed
		        // wherever it sits, including rows only the dialog shows.
		        for (int i = 0; i < srcArr.size();i++){
		        	if (((SingleSwitchEntery) srcArr.get(i).get("SingleSwitchInfo")).getIc_tv().equals(switchItem)){
		        		timerUpdateSrcarr(switchItem, i);
		        	}
		        }
	}

	 /**
	  * 建立一个广播接收器，接收各种切换的状态反馈
	  */
	 class Switch_BroadcastReceiver extends BroadcastReceiver {
			  
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        // 界面逻辑处理
		    	Log.d("swlog", "收到广播" + intent.getAction());
		    	// Each handled action refreshes exactly one label; mobile data is refreshed from
		    	// the general connectivity broadcast.
		    	if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)){
		    		Log.d("swlog", "收到了声音的广播");
		    		startReceiver("声音");
		    	} else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
		    		Log.d("swlog", "收到了蓝牙的广播");
		    		startReceiver("蓝牙");
		    	} else if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)){
		    		Log.d("swlog", "收到了飞行模式的广播");
		    		startReceiver("飞行模式");
		    	} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
		    		Log.d("swlog", "收到了WIFI广播");
		    		startReceiver("WIFI");
		    	} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
		    		Log.d("swlog", "收到了GPRS/3G广播");
		    		startReceiver("GPRS/3G");
		    	}
		    } 
		 }

	/**
	 * 用于更新的数据源
	 *
	 */
	class UpdateData extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the looper of the thread that created the handler, so the button updates
			// below happen on that thread.
			switch (msg.what) {
			case 0:
				LogUtile.setDlog("在what为0的时候做处理");
				// Replaces the shared row list with the message's list and redraws the four
				// visible buttons from it; the list must hold at least four rows.
				srcArr = (ArrayList<Map<String, Object>>) msg.obj;
				btn_switch_1.setImageResource(((SingleSwitchEntery) srcArr.get(0).get("SingleSwitchInfo")).getIc_img());
				btn_switch_2.setImageResource(((SingleSwitchEntery) srcArr.get(1).get("SingleSwitchInfo")).getIc_img());
				btn_switch_3.setImageResource(((SingleSwitchEntery) srcArr.get(2).get("SingleSwitchInfo")).getIc_img());
				btn_switch_4.setImageResource(((SingleSwitchEntery) srcArr.get(3).get("SingleSwitchInfo")).getIc_img());
				break;
			case 1:
				Toast.makeText(context, "您的系统版本过低，请手动设置APN上网", Toast.LENGTH_SHORT).show();
				break;
			case MSG_AIRPLANE:
					LogUtile.setDlog("飞行模式发生变化，在handle中。");
					// Re-reads every switch, not only airplane mode, since toggling airplane mode
					// can also change radios such as Wi-Fi and Bluetooth.
					for (int i = 0; i<srcArr.size();i++){
	                	timerUpdateSrcarr(((SingleSwitchEntery) srcArr.get(i).get("SingleSwitchInfo")).getIc_tv(), i);
	                }
					// Posts the same list back as a what 0 message, so the four buttons are
					// redrawn once more in a later pass of the message loop.
					Message msg1 = new Message();
					msg1.what = 0;
					msg1.obj = srcArr;
					updateDataHander.sendMessage(msg1);
					break;
			default:
				break;
			}
			
		}
		
	}

  /**
   * 注册飞行模式的Handler
   */
	public class AirPlaneContentResolver extends ContentObserver {  
	      public static final String TAG = "AirPlaneContentResolver";  
	      /**
	       * Must stay equal to the outer MSG_AIRPLANE, because UpdateData switches on the outer
	       * constant when it receives this message.
	       */
	      private static final int MSG_AIRPLANE = 6;  
	      private Context mContext;  
	      private Handler mHandler;  
	      public AirPlaneContentResolver(Context context, Handler handler) {  
	              super(handler);  
	              mContext = context;  
	              mHandler = handler;  
	      }  
	      @Override  
	      public void onChange(boolean selfChange) {  
	              super.onChange(selfChange);  
	              LogUtile.setDlog("飞行模式发生了改变！！！");
	              try {  
	                      // Reads without a default, so a missing setting throws
	                      // SettingNotFoundException, which is caught below and sends no message;
	                      // the value is attached as the message object, although UpdateData does
	                      // not read it for this message.
	                      int isAirPlane = android.provider.Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);  
	                      //通过mHandler发送消息，在Handler中更新视图
	                      mHandler.obtainMessage(MSG_AIRPLANE, isAirPlane).sendToTarget();  
	              } catch (Settings.SettingNotFoundException e) {  
	            	   LogUtile.setDlog("AirPlaneContentResolver:  在获取飞行模式的时候报的错误！！！");
	                      e.printStackTrace();  
	              }  
	      }  
	}
		 
}
