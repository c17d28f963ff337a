/*
 * Shows a store screen that keeps its tab bar hidden behind a loading view until four background
 * loads finish: a stored or fetched start ID, the sets of installed package names and downloaded
 * apk names, and two resource type lists kept in CacheHoder maps. Each loader thread marks its int
 * flag as 2 and posts a Message to GetHomeTimeLineHandler on the main thread. The handler either
 * shows a retry panel or, once every flag is 2, adds five activity tabs in one pass. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy toggles a mask image over the
 * tabs, and onDestroy empties the shared static caches and deletes cached files on a worker
 * thread.
 */
package com.welnotro.store.context;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.gson.Gson;
import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.store.adapter.MyTabhost;
import com.welnotro.store.adapter.StoreAdapter;
import com.welnotro.store.adapter.ThemeParentAdapter;
import com.welnotro.store.adapter.ZhuantiParentAdapter;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.ResourceTypeList;
import com.welnotro.store.model.StartID;
import com.welnotro.store.parseJson.PhoneClient;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainTheme extends ActivityGroup {

	/**
	 * Name of the private preferences file that holds the start ID under the key "StartID".
	 */
	public static final String LAUNCHER_PROFILE = "launcher_profile";
	public PackageManager pm;
	/**
	 * getInstallCache replaces this list with every installed package, so the initial empty list
	 * lasts only until that thread runs.
	 */
	public List<PackageInfo> listTheme = new ArrayList<PackageInfo>();
	public List<PackageInfo> listPlugs = new ArrayList<PackageInfo>();
	public StoreDB db = new StoreDB();
	public MyTabhost tabHost;
	public TabWidget tabWidget;
	public ImageView tabmatteImg;
	public View firstLoading;
	public Handler handler;
	/**
	 * Written by the loader threads and read by the handler on the main thread; 0 is the initial
	 * state and 2 marks a finished load.
	 */
	public int init_down, init_fenlei_theme, init_fenlei_lock,init_fenlei_plug,init_StarID;
	LinearLayout new_false;
	Button new_reflash;
	/**
	 * Set once the tabs are built and never reset, so later completion messages cannot add a
	 * second set of tabs.
	 */
	private boolean init = false;
    SharedPreferences sp;
    SharedPreferences.Editor editor;

	/**
	 * 设置遮罩层
	 * 
	 * @param i
	 */
	public void setTabmatteImg(int i) {
		// 1 shows the mask and 2 hides it; any other value leaves the visibility unchanged.
		if (i == 1) {
			tabmatteImg.setVisibility(View.VISIBLE);
		} else if (i == 2) {
			tabmatteImg.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes before the
		// layout is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_main);
        sp = getLauncherProfile();
        editor = sp.edit();
		// Set before the loader threads start because getDowndloadCache scans this folder and
		// onDestroy empties it; the trailing slash lets file names be appended directly.
		CacheHoder.appCache = this.getCacheDir() + "/";
		new_false = (LinearLayout) this.findViewById(R.id.new_false);
		new_reflash = (Button) this.findViewById(R.id.new_reflash);
        File dirFile = new File(Constant.PATH);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
		firstLoading = findViewById(R.id.loading);
		tabHost = (MyTabhost) findViewById(R.id.Theme_select);
		// A TabHost whose tabs are activity intents needs this ActivityGroup's
		// LocalActivityManager before addTab is called.
		tabHost.setup(this.getLocalActivityManager());
		// Stays hidden until the handler sees every load flag at 2.
		tabHost.setVisibility(View.GONE);
		tabmatteImg = (ImageView) findViewById(R.id.tabmatteImg);
		pm = getPackageManager();
		if (ThemeResource.getDefaultIcon() == null) { // opened before the home screen (from a notification): 推荐's dots read the theme
			ThemeResource.init(getApplicationContext());
		}
		// Runs after tabmatteImg is looked up, because the receiver it registers changes that
		// view.
		init(); // 初始化蒙板
		CacheHoder.installRes.clear();
		CacheHoder.downloaded.clear();
		Utils.showInternet(this);
		// Created on the main thread before any loader starts, so every sendMessage below has a
		// handler and handleMessage runs where views may be changed.
		handler = new GetHomeTimeLineHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
			    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);   
				Message msg = new Message();
				// A value other than the default "20" means an earlier run stored a start ID; it
				// is reused and no request is made. For example, a stored "abc" gives
				// startIdFomart "/statId/abc".
				if(!sp.getString("StartID", "20").equals("20")){
					CacheHoder.StartId = sp.getString("StartID", "ftft");
					CacheHoder.startIdFomart = "/statId/" + CacheHoder.StartId;
					init_StarID=2;
					handler.sendMessage(msg);
				}else{
				try {
					
					String result = PhoneClient.doGetStartId(MainTheme.this, 1);
					Log.d("nimei", "doGetStartId="+result);
					Gson gson1 = new Gson();
					StartID jb = gson1.fromJson(result, StartID.class);
					// Only a reply with status 0 is saved. Other statuses or a null parse still
					// mark the flag done, so the tabs can appear without a start ID.
					if ( jb != null) {
						if(jb.getStatus()==0){
						CacheHoder.StartId = jb.getStatId();
						CacheHoder.startIdFomart = "/statId/" + CacheHoder.StartId;
						editor.putString("StartID", CacheHoder.StartId);
						editor.commit();
						}
						}
					init_StarID=2;
					handler.sendMessage(msg);
				} catch (Exception e) {
					// An exception is treated like a failed fetch, so it does not block the
					// tabs.
					e.printStackTrace();init_StarID=2;handler.sendMessage(msg);
				}
				}
			}
		}).start();
		// Fills CacheHoder.AllinstallRes and Alldownloaded before setting init_down, so both sets
		// are complete by the time the tabs are built.
		new Thread(new Runnable() {
			@Override
			public void run() {
			    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);   
				Message msg = new Message();
				Log.d("nimei", "nimeimei2");
				MainTheme.this.getInstallCache(MainTheme.this);
				MainTheme.this.getDowndloadCache(MainTheme.this);
				Log.d("nimei", "ni");
				init_down = 2;
				handler.sendMessage(msg);

			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);   
				Message msg =new Message();
				// Requests type list 50054 for themeMap; a null reply sends arg2 = 2 and leaves
				// init_fenlei_theme at 0.
				String resultfenlei = PhoneClient.doPostType(50054);
				if (resultfenlei == null) {
					msg.arg2 = 2;
					handler.sendMessage(msg);
				}else{
				Log.d("kl", "resultfenlei="+resultfenlei);
				Gson gson1 = new Gson();
				try {
					ResourceTypeList jb = gson1.fromJson(resultfenlei,
							ResourceTypeList.class);
					if (jb != null) {
						// Entries are keyed by class ID, so if an ID appears twice the later entry
						// replaces the earlier one.
						for (int i = 0; i < jb.list.size(); i++) {
							CacheHoder.themeMap.put(jb.list.get(i)
									.getClassId(), jb.list.get(i));
							Log.d("klklkl", "ClassID="+jb.list.get(i)
									.getClassId()+"ClassName="+jb.list.get(i).getClassName()+jb.list.get(i).getTotal());
							
						}

					}
					init_fenlei_theme = 2;
				} catch (Exception e) {
					e.printStackTrace();
					msg.arg2 = 2;
				}
				handler.sendMessage(msg);
				}
			}
		}).start();
		
		  // Follows the same steps as the theme list, but for type list 50058, filling plugMap and
		  // setting init_fenlei_plug.
		  new Thread(new Runnable() {
         @Override
         public void run() {
        	 Message msg = new Message();
             Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);   
             String resultfenlei = PhoneClient.doPostType(50058);
             if(resultfenlei==null){
            	 msg.arg2=2;
            	 handler.sendMessage(msg);
             }else{
             Gson gson1 = new Gson();
                    try {
                            ResourceTypeList jb = gson1.fromJson(resultfenlei,
                                            ResourceTypeList.class);
                            if (jb != null) {
                                    for (int i = 0; i < jb.list.size(); i++) {
                                            CacheHoder.plugMap.put(jb.list.get(i)
                                                            .getClassId(), jb.list.get(i));
                                            Log.d("klk1", "ClassID="+jb.list.get(i)
                                                    .getClassId()+"ClassName="+jb.list.get(i).getClassName()+jb.list.get(i).getTotal());
                                    }

                            }
                            init_fenlei_plug = 2;
                    } catch (Exception e) {
                            e.printStackTrace();
                            msg.arg2 = 2;
                    }
                    handler.sendMessage(msg);
                    
            }
                    
         }
 }).start();
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in init, which onCreate makes on every start.
		unregisterReceiver(mainMatteReceiver);
		// Clears the shared static sets, maps and image caches, and sets initFinish to false, so
		// the next instance starts empty.
		CacheHoder.downloaded.clear();
		CacheHoder.installRes.clear();
		CacheHoder.AllinstallRes.clear();
		CacheHoder.Alldownloaded.clear();
		CacheHoder.initFinish = false;
		CacheHoder.themeMap.clear();
		CacheHoder.plugMap.clear();
		CacheHoder.lockMap.clear();
		ThemeParentAdapter.mPicCache.clear();
		StoreAdapter.mIconCache.clear();
		ZhuantiParentAdapter.mPicCache.clear();
		// Deletion runs off the main thread. Only entries directly inside each folder are deleted;
		// the folders themselves remain.
		new Thread(new Runnable() {
				@Override
				public void run() {
					File[] file;// 这里清楚缓存
					File Cache = new File(Constant.iconCache);
					if (Cache.exists()) {
						file = Cache.listFiles();
						for (File f : file) {
							f.delete();
						}
					}
					Cache = new File(Constant.picCache);
					if (Cache.exists()) {
						file = Cache.listFiles();
						for (File f : file) {
							f.delete();
						}
					}
					Cache = new File(Constant.zhuantiPicCache);
					if (Cache.exists()) {
						file = Cache.listFiles();
						for (File f : file) {
							f.delete();
						}
					}
					Cache = new File(CacheHoder.appCache);
					if (Cache.exists()) {
						file = Cache.listFiles();
						for (File f : file) {
							f.delete();
						}
					}
				}
			}).start();
		super.onDestroy();
		Log.d("xi", "main destroy");
	}

	/**
	 * 获取已下载资源
	 */
	public void getDowndloadCache(Context context) {

		// listFiles returns null when the folder is missing or unreadable, hence the null checks.
		// A name is kept when ".apk" appears after its first character, and the text from the last
		// dot on is dropped, so "theme.apk" becomes "theme".
		File DownloadFile = new File(Constant.PATH);
		File[] f = DownloadFile.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.getName().indexOf(".apk") > 0;
			}
		});
		if (f != null && f.length != 0) {
			for (int i = 0; i < f.length; i++) {
				int end = f[i].getName().lastIndexOf(".");
				String name = f[i].getName().substring(0, end);
				CacheHoder.Alldownloaded.add(name);
				Log.d("xu", "name="+name);
			}
		}
		// The same scan runs on the plug folder and then on the app cache folder, and all results
		// go into the one Alldownloaded set.
		DownloadFile = new File(Constant.PATHPlug);
		f = DownloadFile.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().indexOf(".apk") > 0;
			}
		});
		if (f != null && f.length != 0) {
			for (int i = 0; i < f.length; i++) {
				int end = f[i].getName().lastIndexOf(".");
				String name = f[i].getName().substring(0, end);
				CacheHoder.Alldownloaded.add(name);
				Log.d("xu", "name="+name);
			}
		}
		
		DownloadFile = new File(CacheHoder.appCache);
		f = DownloadFile.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().indexOf(".apk") > 0;
			}
		});
		if (f != null && f.length != 0) {
			for (int i = 0; i < f.length; i++) {
				int end = f[i].getName().lastIndexOf(".");
				String name = f[i].getName().substring(0, end);
				CacheHoder.Alldownloaded.add(name);
				Log.d("xu", "name="+name);
			}
		}
		Log.d("xut", CacheHoder.Alldownloaded.toString());
	}

	/**
	 * 将已安装资源导入AllinstallRes集合
	 */
	public void getInstallCache(Context context) {
		// Flag 0 asks only for basic package data; every returned package name is added to
		// AllinstallRes.
		listTheme = pm.getInstalledPackages(0);
		for (int i = 0; i < listTheme.size(); i++) {
			CacheHoder.AllinstallRes.add(listTheme.get(i).packageName);
		}
	}

	private void init() {
		IntentFilter mainMatteFilter = new IntentFilter();
		mainMatteFilter.addAction(MainHide);
		mainMatteFilter.addAction(MainShow);
		registerReceiver(mainMatteReceiver, mainMatteFilter);
	}

	/**
	 * Action strings for the mask broadcasts; the filter in init and the receiver both use these
	 * constants.
	 */
	private static final String MainShow = "showImage";

	private static final String MainHide = "hideImage";

	// 主界面蒙板广播接收者
	protected BroadcastReceiver mainMatteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("qyj", "接受广播");
			String action = intent.getAction();
			// The filter lets only these two actions through, so one branch always matches.
			if (action.equals(MainShow)) {
				Log.i("qyj", "显示");
				tabmatteImg.setVisibility(View.VISIBLE);
			} else if (action.equals(MainHide)) {
				Log.i("qyj", "隐藏");
				tabmatteImg.setVisibility(View.GONE);
			}
		}
	};

	class GetHomeTimeLineHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// arg2 == 2 is set when a type-list request returns null or fails to parse. It replaces
			// the loading view with the retry panel.
			int arg = msg.arg2;
			if (arg == 2) {
				firstLoading.setVisibility(View.GONE);
				new_false.setVisibility(View.VISIBLE);
				 // Each error message installs a fresh listener. A click shows the loading view
				 // again and reruns only the two type-list requests; the start ID and install scan
				 // loaders are not repeated.
				 new_reflash.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						firstLoading.setVisibility(View.VISIBLE);	
						new_false.setVisibility(View.GONE);
						new Thread(new Runnable() {
					         @Override
					         public void run() {
					             Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);   
					             // obtainMessage takes a pooled Message bound to handler; apart
					             // from that, this matches the first theme-list load in onCreate.
					             Message msg =handler.obtainMessage();
					             String resultfenlei = PhoneClient.doPostType(50054);
					             if(resultfenlei==null){
					            	 msg.arg2=2;
					            	 handler.sendMessage(msg);
					             }else{
					             Log.d("kl", "resultfenlei="+resultfenlei);
					             Gson gson1 = new Gson();
					                    try {
					                            ResourceTypeList jb = gson1.fromJson(resultfenlei,
					                                            ResourceTypeList.class);
					                            if (jb != null) {
					                                    for (int i = 0; i < jb.list.size(); i++) {
					                                            CacheHoder.themeMap.put(jb.list.get(i)
					                                                            .getClassId(), jb.list.get(i));
					                                            Log.d("klklkl", "ClassID="+jb.list.get(i)
					                                                    .getClassId()+"ClassName="+jb.list.get(i).getClassName()+jb.list.get(i).getTotal());
					                                    }

					                            }
					                            init_fenlei_theme = 2;
					                    } catch (Exception e) {
					                            e.printStackTrace();
					                            msg.arg2 = 2;
					                    }
					                    handler.sendMessage(msg);
					                    
					            }
					                    
					         }
					 }).start();
						  new Thread(new Runnable() {
					         @Override
					         public void run() {
					        	 Message msg =handler.obtainMessage();
					             Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);   
					             String resultfenlei = PhoneClient.doPostType(50058);
					             if(resultfenlei==null){
					            	 msg.arg2=2;
					            	 handler.sendMessage(msg);
					             }else{
					             Gson gson1 = new Gson();
					                    try {
					                            ResourceTypeList jb = gson1.fromJson(resultfenlei,
					                                            ResourceTypeList.class);
					                            if (jb != null) {
					                                    for (int i = 0; i < jb.list.size(); i++) {
					                                            CacheHoder.plugMap.put(jb.list.get(i)
					                                                            .getClassId(), jb.list.get(i));
					                                            Log.d("klk1", "ClassID="+jb.list.get(i)
					                                                    .getClassId()+"ClassName="+jb.list.get(i).getClassName()+jb.list.get(i).getTotal());
					                                    }

					                            }
					                            init_fenlei_plug = 2;
					                    } catch (Exception e) {
					                            e.printStackTrace();
					                            msg.arg2 = 2;
					                    }
					                    handler.sendMessage(msg);
					                    
					            }
					                    
					         }
					 }).start();
					}
				});
			}else{
			// Each loader thread sets its flag to 2 before sending, and every thread sends a
			// message whether or not it succeeds. The tabs are built only on the message that
			// finds all four flags at 2. A type list that fails to parse leaves its flag at 0, so
			// the tabs are not built from that message.
			if (init_down == 2 && init_fenlei_plug == 2 && init_fenlei_theme == 2
					&& init_StarID==2) {
				// Several messages can arrive after every flag reaches 2, for example a successful
				// retry after an earlier failure, so this guard lets only the first of them build
				// the tabs.
				if (!init) {
					init = true;
					tabHost.setVisibility(View.VISIBLE);
					
                    try {
                            // Creates the download folder again if it no longer exists; any error
                            // here is ignored and the tabs are still built.
                            File dirFile = new File(Constant.PATH);
                            if (!dirFile.exists()) {
                                    dirFile.mkdirs();
                            }
                    } catch (Exception ignored) {
                    }					
					Intent DeskThemeIntent = new Intent(MainTheme.this,DeskTheme.class);
					Intent PlugExpandIntent = new Intent(MainTheme.this,PlugExpand.class);
					Intent LockScreenIntent = new Intent(MainTheme.this,ZhuantiActivity.class);
					Intent ThemeStoreIntent = new Intent(MainTheme.this,ThemeStore.class);
					Intent MenberIntent = new Intent(MainTheme.this,Member.class);
					// Indicators inflated with a null parent have no layout params until addTab
					// attaches them to the TabWidget, so their margins are set only after all tabs
					// are added.
					LinearLayout DeskTheme1 = (LinearLayout) getLayoutInflater().inflate(R.layout.image_tab_button,null);
					ImageView imageView=(ImageView) DeskTheme1.findViewById(R.id.image);
					imageView.setImageResource(R.drawable.store_theme_button);
					LinearLayout PlugExpand1 = (LinearLayout) getLayoutInflater().inflate(R.layout.image_tab_button,null);
					ImageView imageView1=(ImageView) PlugExpand1.findViewById(R.id.image);
					imageView1.setImageResource(R.drawable.store_plugs_button);
					LinearLayout LockScreen = (LinearLayout) getLayoutInflater().inflate(R.layout.image_tab_button, null);
					ImageView imageView2=(ImageView) LockScreen.findViewById(R.id.image);
					imageView2.setImageResource(R.drawable.store_special_subject_button);
					LinearLayout ThemeStore = (LinearLayout) getLayoutInflater().inflate(R.layout.image_tab_button,null);
					ImageView imageView3=(ImageView) ThemeStore.findViewById(R.id.image);
					imageView3.setImageResource(R.drawable.store_recommend_button);
					LinearLayout menber = (LinearLayout) getLayoutInflater().inflate(R.layout.image_tab_button,null);
					ImageView imageView4=(ImageView) menber.findViewById(R.id.image);
					imageView4.setImageResource(R.drawable.store_menber_button);
					// TabHost starts mCurrentTab at -1, and while it is -1, addTab selects tab 0
					// and starts its activity. Setting -2 during the adds avoids that, and the
					// later reset to -1 lets setCurrentTab treat the requested tab as the first
					// one chosen.
					setmCurrentTab(tabHost, -2);
					// Tags run from 0 to 4 in the order added. Tag 0 is the recommend tab, which
					// shows ThemeStore.
					tabHost.addTab(tabHost.newTabSpec("0").setContent(ThemeStoreIntent).setIndicator(ThemeStore));
					tabHost.addTab(tabHost.newTabSpec("1").setContent(DeskThemeIntent).setIndicator(DeskTheme1));
					tabHost.addTab(tabHost.newTabSpec("2").setContent(PlugExpandIntent).setIndicator(PlugExpand1));
					tabHost.addTab(tabHost.newTabSpec("3").setContent(LockScreenIntent).setIndicator(LockScreen));
					tabHost.addTab(tabHost.newTabSpec("4").setContent(MenberIntent).setIndicator(menber));
					tabWidget = tabHost.getTabWidget(); 
					setmCurrentTab(tabHost, -1);
					// Without a "which" extra, index 1 (DeskTheme) opens; which = 3 opens the
					// ZhuantiActivity tab.
					tabHost.setCurrentTab(getIntent().getIntExtra("which", 1));
					((LinearLayout.LayoutParams)DeskTheme1.getLayoutParams()).setMargins(8, 8, 8, 6);
					((LinearLayout.LayoutParams)LockScreen.getLayoutParams()).setMargins(8, 8, 8, 6);
					((LinearLayout.LayoutParams)ThemeStore.getLayoutParams()).setMargins(8, 8, 0, 6);
					((LinearLayout.LayoutParams)menber.getLayoutParams()).setMargins(0, 8, 8, 6);
					((LinearLayout.LayoutParams)PlugExpand1.getLayoutParams()).setMargins(0, 8, 0, 6);
					// The loading view is hidden only after the tabs are in place and selected.
					firstLoading.setVisibility(View.GONE);
				}
			} }
		}

	}

	/**
	 * Writes TabHost's private mCurrentTab by reflection; any failure is only printed and leaves
	 * the field as it was.
	 */
	private void setmCurrentTab(TabHost tabHost, int tabIndex) {

		Field field;
		try {
			field = TabHost.class.getDeclaredField("mCurrentTab");
			field.setAccessible(true);
			field.setInt(tabHost, tabIndex);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {

			e.printStackTrace();
		} catch( IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		}
	}

    /**
     * onCreate uses this same file both to read a saved StartID and to store a newly fetched one.
     */
    public SharedPreferences getLauncherProfile() {
            return getSharedPreferences(LAUNCHER_PROFILE, Context.MODE_PRIVATE);
    }
	

}
