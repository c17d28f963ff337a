/*
 * A home-screen view that shows how much RAM is in use as a percentage on a button and frees
 * memory when the button is tapped. onFinishInflate wires the child views, takes a first reading
 * and starts a Timer that re-reads usage every two minutes. A tap ends other apps' background work
 * and asks the package manager, by reflection, to free storage. The completion callback then
 * starts MyThread, which animates the button's percentage. Every image and text change goes
 * through setClearImg and mHandler2, so views are only touched on the main thread. The timer stops
 * while the screen is off or the view is detached.
 */
package com.welnotro.appwidgets;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.TaskBean;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.utiles.LogUtile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SingleKeyWidget extends LinearLayout implements View.OnClickListener,View.OnLongClickListener {
	/**
	 * Non-null only while a refresh is scheduled, because disabling cancels the timer and clears
	 * this field. onAttachedToWindow depends on that when it decides whether to start a new timer.
	 */
	private Timer mTimer;	
	/**清理缓存布局*/
	LinearLayout clearcache_btn;

	/**
	 * Used memory before clearing minus used memory after it, never below zero. It is the number
	 * shown in the completion toast.
	 */
	private int releaseMemory;
	//缓存手机的总内存
	private static float totalMemory;
	//缓存释放前的已用内存
	private float preFreeMemory;
	//缓存释放后的已用内存
	private float lastFreeMemory;
	Button btn_clearcache;
	SingleKeyWidget singleKeyWidget;
	MyThread myThread;
	/**清理缓存文字*/
	IconTitle tv_title;
	Context context;
    SharedPreferences sp;
	private int viewWidth;
	private int viewHight;
	
	private ScreenBroadcastReceiver mScreenBroadcastReceiver;
	private ActivityManager activityManager;
	PackageManager pm;
	/**
	 * Total byte size of the data partition, read once in onFinishInflate and used to size the
	 * storage request in clearnCrash.
	 */
	private static Long Emlong;
	/**
	 * Set when clearing completes and reset by MyThread when its animation reaches the new
	 * percentage. While it is set, taps are ignored and the timer skips its refresh.
	 */
	boolean isClear = false;
	private int prePercentage;
	private int lastpercentage;
	/**
	 * Start and end values for MyThread's animation, copied before the thread starts. The thread
	 * counts preNum down to zero as it runs.
	 */
	private int preNum;
	private int lastNum;
	public SingleKeyWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
	
	/**
	 * Runs the periodic usage refresh on the Timer's background thread, so setPercentage must not
	 * touch views directly.
	 */
	private void setTimerEnabled(boolean isEnabled) {
		if (isEnabled) {		
			if (mTimer == null) {
				mTimer = new Timer();
			}
			// The first run comes at once, then one every 120000 ms (two minutes). A run is
			// skipped while the button is held or a clearing animation is playing, so it cannot
			// overwrite the animated value.
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {	
					LogUtile.setDlog("btn_clearcache.isPressed()="+btn_clearcache.isPressed());
					if(!btn_clearcache.isPressed()&&!isClear)
						setPercentage();
				}
			}, 0,120000);
		} else {		
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        singleKeyWidget=(SingleKeyWidget) findViewById(R.id.clearcache);
		btn_clearcache=(Button) findViewById(R.id.btn_clearcache);
		tv_title=(IconTitle) findViewById(R.id.clearcache_title);
        clearcache_btn=(LinearLayout) findViewById(R.id.clearcache_start);

        btn_clearcache.setOnClickListener(this);
		viewWidth=btn_clearcache.getWidth()+tv_title.getWidth();
		viewHight=btn_clearcache.getHeight()+tv_title.getHeight();
		//显示清理缓存
		tv_title.setText(R.string.single_key_clearcache);
		tv_title.setTypeface(Typeface.DEFAULT_BOLD);
		tv_title.setTextSize(AlmostNexusSettingsHelper.getDeskTextSize(context));
		tv_title.setTextColor(AlmostNexusSettingsHelper.getDesktopTextColor(context));				
		// The show-name setting is stored as text and parsed to a mode number for
		// setIconTitleState, for example 1 for a label with a background and 3 for a hidden label.
		setIconTitleState(Integer.parseInt(AlmostNexusSettingsHelper.getShowDesktopAppName(context)));	
		
		activityManager = (ActivityManager) context  
		          .getSystemService(Context.ACTIVITY_SERVICE); 
		sp = PreferenceManager.getDefaultSharedPreferences(context);	
		pm = context.getPackageManager();
		// This must be read before any tap, because clearnCrash builds its request from it.
		Emlong = getEnvironmentSize();
		LogUtile.setDlog("Emlong="+Emlong);	
		totalMemory = TaskBean.getTotalMemory();
		preFreeMemory = getUsedMemory();
		LogUtile.setDlog("preFreeMemory="+preFreeMemory);
		LogUtile.setDlog("totalMemory="+totalMemory);
		prePercentage=getPercentage(preFreeMemory,totalMemory);
		// A reading of zero or below, for example when the computation breaks down, is shown as 75
		// percent instead.
		prePercentage=prePercentage>0?prePercentage:75;
		LogUtile.setDlog("prePercentage="+prePercentage);
		setClearImg(prePercentage);
		setTimerEnabled(true);

		// Maps each changed preference key to the setIconTitleState code that updates only that
		// style: 4 for color, 6 for size and 5 for background. The show/hide key reapplies the
		// full display mode.
		sp.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {				
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equalsIgnoreCase("desktop_text_color"))
				{
					setIconTitleState(4);
				}else if(key.equalsIgnoreCase("desk_text_size"))
				{
					setIconTitleState(6);
				}else if(key.equalsIgnoreCase("desktop_text_bg_color"))
				{
					setIconTitleState(5);
				}else if(key.equalsIgnoreCase("mainScreen_set"))
				{
					//显示/隐藏文字
					setIconTitleState(Integer.parseInt(AlmostNexusSettingsHelper.getShowDesktopAppName(context)));	
				}
			}
		});
	}
    /**
     * Called from the timer thread. It recomputes used and total memory and posts the matching
     * image through setClearImg.
     */
    public void setPercentage() {
    	LogUtile.setDlog("setPercentage");
		totalMemory = getRAMTotalMemory();
		preFreeMemory = getUsedMemory();
		LogUtile.setDlog("preFreeMemory="+preFreeMemory);
		LogUtile.setDlog("totalMemory="+totalMemory);
		prePercentage=getPercentage(preFreeMemory,totalMemory);
		prePercentage=prePercentage>0?prePercentage:75;
		LogUtile.setDlog("prePercentage="+prePercentage);
		setClearImg(prePercentage);
	}
	
	private void recentTastRelease()
	{

		// Looks at up to 50 running tasks.
		List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(50);

		for (ActivityManager.RunningTaskInfo recentInfo : recentTasks) 
		{
			// Skips tasks whose base activity is in the launcher's own package or has that exact
			// class name, so the launcher is not stopped by its own button.
			if (recentInfo.baseActivity.getPackageName().equals(
					"com.welnotro.launcher")
					|| recentInfo.baseActivity.getClassName()
							.equals("com.lxf")) {
				continue;
			}
			Log.d("lxf", "recentInfo="+ recentInfo.baseActivity.getPackageName());

			// On API levels below 8, restartPackage is used for packages that TaskBean does not
			// report as locked. Newer levels use killBackgroundProcesses for the same packages.
			if (determineAPI() < 8 && !TaskBean.get().isAppLock(recentInfo.baseActivity.getPackageName()))
			{
				activityManager.restartPackage(recentInfo.baseActivity.getPackageName());
				LogUtile.setDlog("restartPackage(<8)");
				continue;
			}				
			if (!TaskBean.get().isAppLock(recentInfo.baseActivity.getPackageName())){
				activityManager.killBackgroundProcesses(recentInfo.baseActivity.getPackageName());
			}
			LogUtile.setDlog("killBackgroundProcesses(>=8)");
		}
	}	
    /**
     * Returns used memory as a whole percentage of the total. For example, 600 of 1000 gives 0.6,
     * which becomes 60.
     */
    private Integer getPercentage(Float freeMemory,Float totalMemory)
    {
    	LogUtile.setDlog("freeMemory(getPercentage)="+freeMemory);
    	LogUtile.setDlog("totalMemory(getPercentage)="+totalMemory);
    	float dataPercentage=freeMemory/totalMemory;
    	LogUtile.setDlog("dataPercentage="+dataPercentage);
		// The int cast truncates, so 59.9 becomes 59.
		int data=(int) (100.0f*dataPercentage);
    	return data;
    }

	public static int determineAPI() {
		int API_LEVEL = Integer.parseInt(android.os.Build.VERSION.SDK);
		return API_LEVEL;
	}
	
	/**
	 * Returns the capacity of the data partition in bytes, not its free space.
	 */
	private long getEnvironmentSize() 
	{
		LogUtile.setDlog("getEnvironmentSize");
		File localFile = Environment.getDataDirectory();
		LogUtile.setDlog("localFile="+localFile);
		LogUtile.setDlog("localFile="+localFile.length());
		String str=localFile.getPath();
		LogUtile.setDlog("str(localFile.getPath())="+str);
	    StatFs localStatFs = new StatFs(str);
        long blockSize=localStatFs.getBlockSize();
        LogUtile.setDlog("存储块的大小：" + blockSize);
	    // Block count times block size, for example 1000000 blocks of 4096 bytes gives 4096000000
	    // bytes.
	    long localLong = localStatFs.getBlockCount() * blockSize;
	    LogUtile.setDlog("存储块的数量：" + localStatFs.getBlockCount());
	    return localLong;
	}
	
	/**
	 * Asks for storage to be freed and, when the system calls back, records the after-clearing
	 * reading and starts the animation. Any failure of the reflective lookup or call is only
	 * printed.
	 */
	public void clearnCrash()
		{
			try {
				// 通过反射调用隐藏接口 freeStorageAndNotify 释放缓存
				Method localMethod = pm.getClass().getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
				// Requests a free amount one byte short of the whole partition's capacity.
				Long localLong = Emlong - 1L;
				LogUtile.setDlog("localLong="+localLong);
				Object[] arrayOfObject = new Object[2];
				arrayOfObject[0] = localLong;
				localMethod.invoke(pm, localLong, new IPackageDataObserver.Stub() {
					public void onRemoveCompleted(String paramString, boolean paramBoolean) throws RemoteException
					{	
						lastFreeMemory=getUsedMemory();
						LogUtile.setDlog("lastFreeMemory（clearnCrash）="+lastFreeMemory);
						// Both readings share a unit, so the difference is the memory released. A
						// rise in usage is clamped to 0, which leads to the no-resources toast.
						releaseMemory=(int) (preFreeMemory-lastFreeMemory);
						releaseMemory=releaseMemory>0?releaseMemory:0;
						LogUtile.setDlog("releaseMemory="+releaseMemory);
						lastpercentage=getPercentage(lastFreeMemory,totalMemory);
						lastpercentage=lastpercentage>0?lastpercentage:75;
						LogUtile.setDlog("lastpercentage（clearnCrash1）="+lastpercentage);
						// The animation bounds must be copied before isClear is set and the thread
						// starts, because the thread reads preNum and lastNum straight away.
						preNum=prePercentage;
						lastNum=lastpercentage;
						isClear=true;
						myThread=new MyThread();
						myThread.start();
						// The new reading becomes the baseline for the next refresh or tap.
						prePercentage=lastpercentage;
						preFreeMemory=lastFreeMemory;
						LogUtile.setDlog("完成了清除");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	public int getViewWidth() {
		return viewWidth;
	}
	public int getViewHight() {
		return viewHight;
	}
	
    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }
	/**
	 * Chooses one of the ic_clear_cache drawables by the tens digit of the percentage, with higher
	 * usage giving a lower-numbered image. For example, 63 gives count 6 and ic_clear_cache_4,
	 * while 0 to 4 give ic_clear_cache_11. A value of 110 or more matches no case, and nothing is
	 * posted.
	 */
	public void setClearImg(int num)
	{
		int count=num/10;
		switch (count) {
		case 0:
			if(num>=5)
			setImghadler(R.drawable.ic_clear_cache_10,num);
			else
				setImghadler(R.drawable.ic_clear_cache_11,num);
			break;
		case 1:
			setImghadler(R.drawable.ic_clear_cache_9,num);
			if(num>=10)				
				setImghadler(R.drawable.ic_clear_cache_10,num);
			break;	
		case 9:
		case 10:
			setImghadler(R.drawable.ic_clear_cache_1,num);
		case 8:
			setImghadler(R.drawable.ic_clear_cache_2,num);
			break;
		case 7:
			setImghadler(R.drawable.ic_clear_cache_3,num);
			break;
		case 6:
			setImghadler(R.drawable.ic_clear_cache_4,num);
			break;
		case 5:
			setImghadler(R.drawable.ic_clear_cache_5,num);
			break;
		case 4:
			setImghadler(R.drawable.ic_clear_cache_6,num);
			break;
		case 3:
			setImghadler(R.drawable.ic_clear_cache_7,num);
			break;
		case 2:
			setImghadler(R.drawable.ic_clear_cache_8,num);
			break;
		}
	}
	/**
	 * Packs the percentage into arg1 and the drawable id into arg2 of a what=0 message. The
	 * handler runs on the main looper, so timer and animation threads can update the button this
	 * way.
	 */
	private void setImghadler(int id,int num)
	{
		Message msg=new Message();
		msg.what=0;
		msg.arg1=num;
		msg.arg2=id;
		mHandler2.sendMessage(msg);
	}
	
	/**
	 * 设置文字显示状态
	 * @param num
	 */
	private void setIconTitleState(int num)
	{
	//显示/隐藏文字
		switch (num) {
		// Modes 1 to 3 set visibility and background, modes 4 to 6 refresh one style value, and
		// any other number behaves like mode 1.
		case 1:
			tv_title.setIsTextBgColor(AlmostNexusSettingsHelper.getDesktopTextBgColor(context));
			tv_title.setDrawBg(true);
			tv_title.setVisibility(View.VISIBLE);
			LogUtile.setDlog("显示程序名");
			break;
		case 2:
			tv_title.setDrawBg(false);
			tv_title.setVisibility(View.VISIBLE);
			LogUtile.setDlog("显示程序名(透明背景)");
			break;
		case 3:
			tv_title.setVisibility(View.INVISIBLE);
			LogUtile.setDlog("隐藏程序名");
			break;
		case 4:
			tv_title.setTextColor(AlmostNexusSettingsHelper.getDesktopTextColor(context));
			LogUtile.setDlog("字体的颜色");
			break;
		case 5:
			tv_title.setIsTextBgColor(AlmostNexusSettingsHelper.getDesktopTextBgColor(context));
			LogUtile.setDlog("字体的背景颜色");
			break;
		case 6:
			tv_title.setTextSize(AlmostNexusSettingsHelper.getDeskTextSize(context));
			LogUtile.setDlog("字体的大小");
			break;

		default:
			tv_title.setIsTextBgColor(AlmostNexusSettingsHelper.getDesktopTextBgColor(context));
			tv_title.setDrawBg(true);
			tv_title.setVisibility(View.VISIBLE);
			LogUtile.setDlog("默认的状体");
			break;
		}
	
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
		// Screen off/on broadcasts stop and restart the refresh timer, so no readings are taken
		// while nothing is visible.
		SingleKeyWidget.this.getContext().registerReceiver(mScreenBroadcastReceiver, filter);
		if (mTimer == null) {
			// Checking for null keeps reattachment from scheduling a second refresh on a timer
			// that is already running.
			setTimerEnabled(true);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The timer is stopped first, so no refresh is posted to a view that has left the window.
		setTimerEnabled(false);
		if (mScreenBroadcastReceiver != null) {
			SingleKeyWidget.this.getContext().unregisterReceiver(mScreenBroadcastReceiver);
		}
        sp.unregisterOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) context);
	}

	/**
	 * Returns TaskBean's total-memory figure as a float. Every percentage and used-memory value
	 * depends on it.
	 */
	private Float getRAMTotalMemory()
	{
		return (float)TaskBean.getTotalMemory();
	}
	/**
	 * 获取系统总内存
	 */
	private Float old_getRAMTotalMemory()
	{
		String memInfoPath = "/proc/meminfo";
		long initial_memory = 0;
		try
		{
			FileReader localFileReader = new FileReader(memInfoPath);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			// The first line of /proc/meminfo is MemTotal. Its second whitespace-separated token
			// is the size in kB, which is multiplied by 1024 to give bytes.
			String[] arrayOfString = localBufferedReader.readLine().split(
					"\\s+");
			LogUtile.setDlog("Integer.valueOf(arrayOfString[1]).intValue()="
					+ Integer.valueOf(arrayOfString[1]).intValue());
			initial_memory = Integer.valueOf(arrayOfString[1]).intValue() * 1024;
			localBufferedReader.close();

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		  String ramTotalMemStr = Formatter.formatFileSize(context, initial_memory);
		  LogUtile.setDlog("getRAMTotalMemory(ramTotalMemStr1)="+ramTotalMemStr);
		  // The formatted size is cut at its last "M" so the numeric part can be parsed, as with
		  // "512 MB".
		  ramTotalMemStr=ramTotalMemStr.substring(0, ramTotalMemStr.lastIndexOf("M"));
		  Float ramTotalMemFl=Float.valueOf(ramTotalMemStr);
		  LogUtile.setDlog("getRAMTotalMemory(ramTotalMemStr2)="+ramTotalMemStr);
		  LogUtile.setDlog("getRAMTotalMemory(ramTotalMemFl)="+ramTotalMemFl);
		  return ramTotalMemFl;

	}
	
	// 获取系统可用内存
	private Float getAvailMemory() {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		String availMemStr = Formatter.formatFileSize(context, mi.availMem);
		LogUtile.setDlog("getAvailMemory(availMemStr1)=" + availMemStr);
		// In MB, as the total is: above 1000 MB the text is in GB and has no "M" to cut at.
		float availMemFl = mi.availMem / 1048576f;
		LogUtile.setDlog("getAvailMemory(availMemStr2)=" + availMemStr);
		LogUtile.setDlog("getAvailMemory(availMemFl)=" + availMemFl);
		return availMemFl;
	}
	
	private Float getUsedMemory()
	{
		// Used memory is total minus available. The two are only comparable if TaskBean's total is
		// also in MB.
		Float usedMem=getRAMTotalMemory()-getAvailMemory();
		LogUtile.setDlog("getUsedMem(usedMem)="+usedMem);
		return usedMem;
	}

	@Override
	public void onClick(View v)
	{
		LogUtile.setDlog("MotionEvent.ACTION_UP");
		// Taps are ignored while an animation is running, so a second clear cannot start before
		// the first finishes.
		if (v.getId() == R.id.btn_clearcache&&!isClear)
		{
			// Background processes are ended before the storage request, so the callback's reading
			// covers both.
			recentTastRelease();
			clearnCrash();
			LogUtile.setDlog("MotionEvent.ACTION_DOWN(R.id.btn_clearcache)");
		}
	}

	/**
	 * Bound to the main looper. what=0 draws an image and percentage, what=1 ends a clearing run
	 * with a toast, and what=2 redraws the stored percentage.
	 */
	Handler mHandler2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			switch (msg.what) {
			case 0:
				btn_clearcache.setBackgroundResource(msg.arg2);
				btn_clearcache.setText(msg.arg1 + "%");
				break;			
			case 1:	
				myThread=null;
				System.gc();
				// The cache_release text is formatted with the released amount. Zero gives a fixed
				// message instead.
				if (releaseMemory>0) {
					Toast.makeText(context, context
							.getString(R.string.cache_release, releaseMemory),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "没有资源可以清理",
							Toast.LENGTH_SHORT).show();
				}					
				break;	
			case 2:
				setClearImg(prePercentage);							
				break;
			}
		}
	};	
	
	/**
	 * Animates the button from the old percentage down to 0 and back up to the new one, one step
	 * every 10 ms. For example, going from 70 to 55 takes 125 steps, about 1.25 seconds.
	 */
	class MyThread extends Thread
	{
		public void run()
		{
			LogUtile.setDlog("进入了线程运行状态");		
			LogUtile.setDlog("isClear="+isClear);
			int num=preNum;
			while(isClear)
			{					
				// While preNum is positive, num falls with it, so both reach 0 together.
				if(preNum>0)
				{
					preNum--;
					num--;
					LogUtile.setDlog("num1="+num);
					setClearImg(num);
				}
				else
				{					
					num++;
					LogUtile.setDlog("num2="+num);
					setClearImg(num);
					// The count-up stops at the new percentage. Because that value is never below
					// 1, the target is always reached. Clearing isClear ends the loop and lets
					// taps and timer refreshes run again.
					if(num==lastNum)
					{
						isClear=false;
						Message msg1=new Message();
						msg1.what=1;									
						mHandler2.sendMessage(msg1);
						LogUtile.setDlog("isClear="+isClear);
					}		
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	/**
	 * Turns the refresh timer off when the screen goes off and back on when it comes on.
	 */
	private class ScreenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				SingleKeyWidget.this.setTimerEnabled(false);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				SingleKeyWidget.this.setTimerEnabled(true);
			}
		}

	}
}
