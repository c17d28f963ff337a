/*
 * Builds and runs the launcher's two pop-up menus: a tabbed main menu and a full-screen app menu.
 * The main menu is rebuilt on every show. Three GridViews (recreation, often, hot) sit inside a
 * looping ViewPager, and a cursor image slides under the tab titles. Grid clicks start activities,
 * open store pages, toggle the edit lock, or start an update check. The update check runs on a
 * worker thread and reports back through myHandler using an arg1 code, and showUpdate then starts
 * the download. Fields such as dialog, currentVersion, new_version, description and mResource are
 * shared between the click handlers, the worker thread and myHandler.
 */
package com.welnotro.launcher.bean;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welnotro.appwidgets.WidgetManagerActivity;
import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.message.Messager;
import com.welnotro.launcher.common.widget.MenuItemView;
import com.welnotro.launcher.common.widget.MenuWindow;
import com.welnotro.launcher.context.FeedbackActivity;
import com.welnotro.launcher.context.ScreenEditer;
import com.welnotro.launcher.context.ThemeListActivity;
import com.welnotro.launcher.context.UpdateVesionbrocast;
import com.welnotro.launcher.net.ApkLoaddownService;
import com.welnotro.launcher.net.ApkLoaddownService.InstallApk;
import com.welnotro.launcher.view.MenuEffectSetting;
import com.welnotro.launcher.view.MyLauncherSettings;
import com.welnotro.store.context.shangchengDetail;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;
import com.welnotro.store.downloadutill.Utils;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.UpdataList;
import com.welnotro.store.model.UrlBack;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Single shared menu controller; callers reach it through getInstance() and must call init before
 * any menu is shown, because every path uses mLauncher and mRootView.
 */
public class MenuBean extends BaseBean implements OnClickListener {

	public static final int MENU_APP = -200;

	public static final int MENU_MAIN = -100;

	private static final int ICON_WIDTH = 36;

	private static final int ICON_HEIGHT = 36;

	/**
	 * Public static handler that no method in this class assigns or reads.
	 */
	public static Handler handler;

	private Launcher mLauncher;

	private PopupWindow mAppMenu;

	private MenuWindow mMainMenu;

	/**
	 * Resource record describing the launcher itself; showUpdate hands it to the download
	 * machinery, and the update check fills in its downloadUrl.
	 */
	private Resource mResource;
	
    private static MenuBean sInstance;
	
	/**
	 * Written by the update-check thread and read by myHandler case 1, which passes them to
	 * showUpdate.
	 */
	String currentVersion;
    String description;
    String new_version;
    private Handler myHandler;
    /**
     * Progress dialog of the update check; myHandler codes 1, 2, 3 and default cancel it, so those
     * codes must only arrive after hot-grid case 6 has created it.
     */
    ProgressDialog dialog;
    CheckBoxPreference baoruan_screenlock;
	
	/**
	 * Set by onThemeChanged.
	 */
	private boolean mThemeChanged = true;

	private int mTextColor;

	/**
	 * Lazy singleton creation; the synchronized keyword keeps two threads from each building an
	 * instance on first use.
	 */
	public static synchronized MenuBean getInstance() {
     if (sInstance == null) {
            sInstance = new MenuBean();
        }
        return sInstance;
       }
	private View mRootView;
	/**
	 * Must run before the menus are used: it binds the launcher, the drag layer the app menu is
	 * anchored to, and the self-describing Resource used for update downloads.
	 */
	@Override
	public void init(Launcher launcher) {
		super.init(launcher);
		mLauncher = launcher;
		mRootView = launcher.findViewById(R.id.drag_layer);
		mResource = new Resource();
		mResource.resourceId = 0x7FFFFFFD;
		mResource.resourceName = "秀桌面";
		mResource.packageName = "com.welnotro.launcher";
		// Handler() binds to the looper of the thread calling init, so the worker-thread messages
		// below are handled on that thread.
		myHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) { 
				// arg1 carries the result code: 1 new version found, 2 up to date, 3 check failed,
				// 4 APK downloaded (obj is the File), 5 download gave no file.
				int x = msg.arg1;
				switch(x){
					case 1: 
						dialog.cancel();
						showUpdate(description, currentVersion,new_version);
			       		break;
			    	case 2: 	
			    		dialog.cancel();
			    		Toast.makeText(mLauncher, "未检测到新版本",Toast.LENGTH_LONG).show();
			       		break;
			    	case 3:
			    		dialog.cancel();
			    		Toast.makeText(mLauncher, "无法连接服务器，请检查你的网络", Toast.LENGTH_LONG).show();
			    		break;
			    	case 4:
			    		CommTool.InstallFile((File)msg.obj, mLauncher);
			    		break;
				    // Code 5 leaves the progress dialog untouched, because the download path that
				    // sends it never created one.
				    case 5:
				    	break;    	
					default:
			    		dialog.cancel();
				}
			}
		};
	}
	
	/**
	 * Only MENU_MAIN and MENU_APP do anything; any other value is ignored.
	 */
	public void showMenu(int which) {
		switch (which) {
        case MENU_MAIN:
            showMainMenu();
            break;
        case MENU_APP:
            showAppMenu();
            break;
        default:break;
		}
	}

	public void dismissMenus() {
		dismissMainMenu();
		dismissAppMenu();
	}

	/**
	 * Does not show the app menu itself; it posts message 40 through Messager, and whatever
	 * handles that code reacts to it.
	 */
	public void toggleAppMenu() {
		Messager.sendEmptyMessage(40);
	}

	private boolean isAppMenuShowing() {
		return mAppMenu != null && mAppMenu.isShowing();
	}

	/**
	 * The openDeskMenu view fades out while the menu is open and fades back in when it closes.
	 */
	public void toggleMainMenu() {
		if (isMainMenuShowing()) {
			dismissMainMenu();
			mLauncher.findViewById(R.id.openDeskMenu).startAnimation(AnimationUtils.loadAnimation(mLauncher, R.anim.fade_in_fast));
		} else {
			showMainMenu();
			mLauncher.findViewById(R.id.openDeskMenu).startAnimation(AnimationUtils.loadAnimation(mLauncher, R.anim.fade_out_fast));
		}
	}

	private boolean isMainMenuShowing() {
		return mMainMenu != null && mMainMenu.isShowing();
	}

	private View mMainMenu_page0,mMainMenu_page1;
	
	/**
	 * Page indices of the ViewPager.
	 */
	private static final int PAGE_0=0,PAGE_1=1;
	
	private GridView mGridView_often,mGridView_recreation,mGridView_hot;
	
	/**
	 * Identifiers passed to setGridViewAdapter to pick which grid gets its adapter.
	 */
	private static final int GRIDVIEW_OFETN=0,GRIDVIEW_RECREATION=1,GRIDVIEW_HOT=2;
	
	/**
	 * Creates the three grids with identical 4-column layouts and attaches their adapters and
	 * click handlers. It must run before InitViewPager, which adds these grids to the pager.
	 */
	private void menuLayout() {
		mGridView_often = new GridView(mLauncher);
		mGridView_often.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mGridView_often.setNumColumns(4);
		mGridView_often.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView_often.setVerticalSpacing(10);
		mGridView_often.setHorizontalSpacing(10);
		mGridView_often.setPadding(10, 10, 10, 10);
		mGridView_often.setGravity(Gravity.CENTER);
		// Item order in setGridViewAdapter must match the switch cases below, since arg2 is the
		// clicked position; for example, position 2 is the calendar.
		setGridViewAdapter(GRIDVIEW_OFETN);
		final PackageManager pm = mLauncher.getPackageManager();
		// Launcher getters return a package name or null. A null name shows a toast, while a
		// package with no launch intent is silently skipped.
		mGridView_often.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// Every click closes the main menu before acting.
				mMainMenu.dismiss();
				switch (arg2) {
				case 0:
					mLauncher.startActivity(new Intent(
							MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
					break;
				case 1:
					if (mLauncher.getSysClock() != null) {
						Intent intent = pm.getLaunchIntentForPackage(mLauncher.getSysClock());
						if (intent != null){
							mLauncher.startActivity(intent);
						}
					} else {
						Toast.makeText(mLauncher, "未找到时钟", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					if (mLauncher.getSysCalendar() != null) {
						Intent intent = pm.getLaunchIntentForPackage(mLauncher.getSysCalendar());
						if(intent != null) {
							mLauncher.startActivity(intent);
					   }
						break;
					} else {
						Toast.makeText(mLauncher, "未找到日历", Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					if (mLauncher.getSysCalculator() != null) {
						Intent intent = pm.getLaunchIntentForPackage(mLauncher.getSysCalculator());
						if(intent != null) {
							mLauncher.startActivity(intent);
						}
					} else {
						Toast.makeText(mLauncher, "未找到计算器", Toast.LENGTH_SHORT).show();
					}
					break;
				case 4:
					if (mLauncher.getSysRadio() != null) {
						Intent intent = pm.getLaunchIntentForPackage(mLauncher.getSysRadio());						
						if(intent != null) {
							mLauncher.startActivity(intent);
						}
					} else {
						Toast.makeText(mLauncher, "未找到收音机", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		});
		mGridView_recreation = new GridView(mLauncher);
		mGridView_recreation.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		mGridView_recreation.setNumColumns(4);
		mGridView_recreation.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView_recreation.setVerticalSpacing(10);
		mGridView_recreation.setHorizontalSpacing(10);
		mGridView_recreation.setPadding(10, 10, 10, 10);
		mGridView_recreation.setGravity(Gravity.CENTER);
		setGridViewAdapter(GRIDVIEW_RECREATION);
		// Positions 0 to 7 match the eight labels set for GRIDVIEW_RECREATION.
		mGridView_recreation.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				mMainMenu.dismiss();
				Gson gson = new Gson();
				String result;
				String url_down;
				Uri getIntentUri;
				switch(arg2){	
					case 0:
						Intent intent2 = new Intent(); 
						intent2.setClass(mLauncher, ThemeListActivity.class); 
						intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mLauncher.startActivity(intent2);
						break;
					case 1:
						mLauncher.startWallpaper();
						break;
					case 2:
						Intent intentfeedbackIntent = new Intent(mLauncher, WidgetManagerActivity.class);
						mLauncher.startActivity(intentfeedbackIntent);
						break;
					case 3:
						// Launches the reader app if it is installed; otherwise asks whether to
						// download it.
						if (Utilities.checkPackageExist(mLauncher,"com.baoruan.booksbox")) {
							Utilities.startActivity(mLauncher,"com.baoruan.booksbox", "com.baoruan.booksbox.ui.activity.StartActivity");
							} else {
							new AlertDialog.Builder(mLauncher)
									.setTitle("~温馨提示~")
									.setMessage("是否下载秀阅读器安装包？")
									.setPositiveButton("立即下载",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// The (int) cast keeps only the low 32 bits of the
													// millisecond clock, so the number in the file name
													// may be negative. The callback posts code 4 with
													// the file, or code 5 when none arrived.
													new ApkLoaddownService("阅读器"+ (int) System.currentTimeMillis()+ ".apk",new InstallApk() {
                                                @Override
                                                public void InstallApkFile(File file) {
                                                	if(file!=null){
                                                		Message msg=new Message();
                                                        msg.arg1=4;
                                                        msg.obj=file;
                                                        myHandler.sendMessage(msg);
                                                        Log.i("qyj", "file not null--4");
                                                	}else{
                                                		Message msg=new Message();
                                    			        msg.arg1=5;
                                    			        myHandler.sendMessage(msg);
                                    			        Log.i("qyj", "file null==5");
                                                	}
                                                }
                                            }, mLauncher,	3);
												}
											})
									.setNegativeButton("考虑考虑",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
												}
											}).show();
						}
						break;
					case 4:
						// A null or unparsable reply leaves bb null and shows the network toast. A
						// reply without downloadURL falls back to the fixed store address. Cases 5
						// and 6 repeat this with "game" and "music".
						result = PhoneClient.doGetUrl("soft", mLauncher);
						UrlBack bb = null;
						try {
							bb = gson.fromJson(result, UrlBack.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (bb != null) {
							url_down = bb.downloadURL;
							Log.i("info", "必备   请求到得 uri = "+ url_down);
							if (url_down != null){
								getIntentUri = Uri.parse(url_down);
							}else{
								getIntentUri = Uri.parse("http://store.example/store/soft/list/type/mustsoft");
							}
						    Intent uriBibeiIntent = new Intent("android.intent.action.VIEW",getIntentUri);
						    uriBibeiIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							mLauncher.startActivity(uriBibeiIntent);
						} else {
							Toast.makeText(mLauncher, "请连上网络...",Toast.LENGTH_SHORT).show();
						}
						break;
					case 5:
						result = PhoneClient.doGetUrl("game", mLauncher);
						UrlBack gg = null;
						try {
							gg = gson.fromJson(result, UrlBack.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (gg != null) {
							url_down = gg.downloadURL;
							Log.i("info", "游戏   请求到得 uri = "+ url_down);
							if (url_down != null){
								getIntentUri = Uri.parse(url_down);
							}else{
							    getIntentUri = Uri.parse("http://store.example/store/game");
							}
							Intent uriGameIntent = new Intent("android.intent.action.VIEW",getIntentUri);
							uriGameIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							mLauncher.startActivity(uriGameIntent);
						} else {
							Toast.makeText(mLauncher, "请连上网络...",Toast.LENGTH_SHORT).show();
						}
						break;
					case 6:
						result = PhoneClient.doGetUrl("music", mLauncher);
						UrlBack mm = null;
						try {
							mm = gson.fromJson(result, UrlBack.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (mm != null) {
							url_down = mm.downloadURL;
							Log.i("info", "音乐   请求到得 uri = "+ url_down);
							if (url_down != null){
								getIntentUri = Uri.parse(url_down);
							}else{
								getIntentUri = Uri.parse("http://store.example/store/music");
							}
							Intent uriMusicIntent = new Intent("android.intent.action.VIEW",getIntentUri);
							uriMusicIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							mLauncher.startActivity(uriMusicIntent);
						} else {
							Toast.makeText(mLauncher, "请连上网络...",Toast.LENGTH_SHORT).show();
						}
						break;
					// Opens the external app store if installed, otherwise the in-app store
					// screen.
					case 7:
						if (Utilities.checkPackageExist(mLauncher,"com.baoruan.appstore")) {
							Utilities.startActivity(mLauncher,"com.baoruan.appstore","com.baoruan.appstore.activity.activityFlipper");
							} else {
							Intent intent = new Intent(mLauncher, shangchengDetail.class);
							mLauncher.startActivity(intent);
						}
						break;	 
					 }
			}
		});
		mGridView_hot = new GridView(mLauncher);
		mGridView_hot.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		mGridView_hot.setNumColumns(4);
		mGridView_hot.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView_hot.setVerticalSpacing(10);
		mGridView_hot.setHorizontalSpacing(10);
		mGridView_hot.setPadding(10, 10, 10, 10);
		mGridView_hot.setGravity(Gravity.CENTER);
		setGridViewAdapter(GRIDVIEW_HOT);
		// Positions 0 to 7 match the eight labels set for GRIDVIEW_HOT.
		mGridView_hot.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				mMainMenu.dismiss();
				switch(arg2){
				case 0:
					mLauncher.addItems();
					break;
				case 1:
					Intent settingIntent = new Intent("android.settings.SETTINGS");
					mLauncher.startActivity(settingIntent);
					break;
				case 2:
					Intent intent1 = new Intent();
					intent1.setClass(mLauncher, MyLauncherSettings.class);
					// Request code 15 is also used by the menu_desktopSettings click in onClick.
					mLauncher.startActivityForResult(intent1, 15);
					break;
				case 3:
					Intent setEffectIntent = new Intent(mLauncher,MenuEffectSetting.class);
					mLauncher.startActivity(setEffectIntent);
					break;
				case 4:
					// Locking needs confirmation, but unlocking is immediate. Both paths re-run
					// setGridViewAdapter so position 4 shows the label for the new state.
					if (mLauncher.isEditLocked() == false) {
						new AlertDialog.Builder(mLauncher).setTitle("锁定编辑").setMessage("注意：开启编辑锁定后，桌面、屏幕预览与功能表停止编辑，长按将不进行响应，再次点击此按钮可解锁编辑。")
								.setPositiveButton("确定",new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														mLauncher.setEditLocked(true);
														setGridViewAdapter(GRIDVIEW_HOT);
														Toast.makeText(mLauncher, "锁定编辑",Toast.LENGTH_SHORT).show();
														Utilities.showNotification(mLauncher, "锁定编辑");
													}
												}).setNegativeButton("取消",null).show();
					} else {
						mLauncher.setEditLocked(false);
						setGridViewAdapter(GRIDVIEW_HOT);
						Toast.makeText(mLauncher, "解锁编辑",Toast.LENGTH_SHORT).show();
						Utilities.showNotification(mLauncher, "解锁编辑");
					}
					break;
				case 5:
					if (mLauncher.isEditLocked()) {
						Utilities.showNotification(mLauncher, "屏幕已锁定");
					} else {
						editScreens();
					}
					break;
				case 6:
					// Without a connection the check stops here and no progress dialog is created.
					if (!Utils.haveInternet(mLauncher)) {
						Toast.makeText(mLauncher, "网络连接异常", Toast.LENGTH_LONG).show();
						break;
					}
					dialog = new ProgressDialog(mLauncher);
					dialog.setTitle("正在检查新版本...");
					dialog.setMessage("请稍后...");
					dialog.show();
					// The version lookup and network request run off the UI thread; results return
					// only as myHandler messages.
					new Thread(new Runnable() {
						public void run() {
							try {
								PackageInfo pkg = mLauncher.getPackageManager().getPackageInfo(mLauncher.getApplication().getPackageName(), 0);
								currentVersion = pkg.versionName;
								// Dots are stripped before parsing, for example "2.1.3" gives 213.
								// A version name with other non-digits throws
								// NumberFormatException, which ends in code 3.
								Log.d("lklk", "a=" + currentVersion);
								//第一步   获得currentVersion
								String versionName = currentVersion.replace(".", "");
								Log.d("lklk", "versionName=" + versionName);
								//第二步  获得currentVersion 转换成数字
								int currentNum = Integer.parseInt(versionName);
								Log.d("lklk", "currentNum=" + currentNum);
								//第三步  获得  currentNum 当前版本号
								
								//第四步  获得  newVersion
								String result = PhoneClient.doPostUpdate(mLauncher,"update", "5", Launcher.imei);
								// The reply must parse into UpdataList with a non-null latest
								// entry. Otherwise an exception is thrown and code 3 is sent.
								Log.d("naif", "result =" + result);
								Gson gson = new Gson();
								UpdataList jb = gson.fromJson(result, UpdataList.class);
								mResource.downloadUrl = jb.latest.downloadUrl;
								new_version = jb.latest.version;
								String newVer = new_version.replace(".", "");
								//第五步 获得  newNum      
								int newNum = Integer.parseInt(newVer);
								Log.d("lklk", "newNum=" + newNum);
								//第六步 获得  newNum 最新版本号
								if (UpdateVesionbrocast.compareVersion(new_version, currentVersion) > 0) {
									// Only a strictly newer version, as judged by compareVersion,
									// stores the URL and description and sends code 1; an equal or
									// older version sends code 2.
									mResource.downloadUrl = jb.latest.downloadUrl;
									description = jb.latest.description;
									Message msg = new Message();
									msg.arg1 = 1;
									myHandler.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.arg1 = 2;
									myHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								// Any failure in the steps above, whether package lookup, parsing
								// or network, reports code 3.
								Message msg = new Message();
								msg.arg1 = 3;
								myHandler.sendMessage(msg);
								e.printStackTrace();
							}
						}
					}).start();
					break;
				case 7:
					Intent intentfeedbackIntent = new Intent(mLauncher, FeedbackActivity.class);
					mLauncher.startActivity(intentfeedbackIntent);
					break;
				}
			}
			
		});
	}
	/**
	 * A new ScreenEditer is built on each call. Previews are refreshed before show so it opens
	 * with current screen images.
	 */
	public void editScreens() {
		ScreenEditer editer = new ScreenEditer(mLauncher, mLauncher.getDragLayer());
		editer.updatePreviews();
		editer.show();
    }
	/**
	 * mMainMenu is cleared first, so the branch below always runs and the whole menu is rebuilt on
	 * every show.
	 */
	private void showMainMenu() {
		mMainMenu = null;
		// Resets the cursor state to tab 0, which matches the pager's start position 30000 (30000
		// % 3 = 0).
		currIndex=0;
		if (mMainMenu == null) {
			 Log.i("qyj15", "mainMenu==null");
			 // Inflation must come first: menuLayout builds the grids, and the Init methods look
			 // up views in mLayout, in the order shown.
			 mLayout=(LinearLayout)LayoutInflater.from(mLauncher).inflate(R.layout.mainmenu_lay, null);
			 menuLayout();
			 InitImageView();
			 InitTextView();
			 InitViewPager();
			 mMainMenu = new MenuWindow(mLauncher, mLayout);
			 mMainMenu.setBackgroundDrawable(mLauncher.getResources().getDrawable(R.drawable.menu_bg));
			 mMainMenu.update();
		}
		mLauncher.onPrepareOptionsMenu(MENU_MAIN);
		if (mLauncher.canAddItemInDesktop()){
			mLauncher.isEditLocked();
		}
		mMainMenu.show();
	}
	/**
	 * Applies theme drawables to the eight main-menu item views.
	 */
	private final void setMainMenuIcons(View view) {
		setMenuIcon(view, R.id.menu_add, "menu_add_default");
		setMenuIcon(view, R.id.menu_wallpaper, "menu_wallpaper_default");
		setMenuIcon(view, R.id.menu_theme, "menu_theme_default");
		setMenuIcon(view, R.id.menu_store, "menu_store_default");
		setMenuIcon(view, R.id.menu_edit, "menu_edit_default");
		setMenuIcon(view, R.id.menu_systemSettings,"menu_system_settings_default");
		setMenuIcon(view, R.id.menu_desktopSettings,"menu_desktop_settings_default");
		setMenuIcon(view, R.id.menu_lockEdit, "menu_lock_default");
	}
	/**
	 * The id must resolve, within parent, to a MenuItemView; otherwise the cast or the following
	 * calls fail.
	 */
	private void setMenuIcon(View parent, int id, String drawableKey) {
		MenuItemView view = (MenuItemView) parent.findViewById(id);
		view.setBackgroundDrawable(ThemeResource.getBgDrawable("menu_item_background"));
		view.setIconDrawable(ThemeResource.getIcDrawable(drawableKey));
	}

	public void dismissMainMenu() {
		if (mMainMenu != null && mMainMenu.isShowing()) {
			mMainMenu.dismiss();
		}
	}

	/**
	 * Builds one row map per name, binding itemImage to item_image and itemText to item_text in
	 * item_menu. imageResourceArray must be at least as long as menuNameArray, or indexing throws.
	 */
	private SimpleAdapter getMenuAdapter(String[] menuNameArray,int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(mLauncher, data, R.layout.item_menu,new String[] { "itemImage", "itemText" },new int[] { R.id.item_image, R.id.item_text });
		return simperAdapter;
    }
	/**
	 * Replaces the adapter of the chosen grid, so it can be called again to refresh labels. The
	 * often grid has 5 items and the other two have 8.
	 */
	private void setGridViewAdapter(int which) {
		switch(which){
		 case  GRIDVIEW_OFETN:
			 mGridView_often.setAdapter(getMenuAdapter(new String[]{"相机","时钟","日历","计算器","收音机"}, 
           		  new int[]{R.drawable.menu_camera_default,R.drawable.menu_clock_default,R.drawable.menu_calendardefault,
           		        R.drawable.menu_calculator_default,R.drawable.menu_radio_default}));
			 break;
		 case  GRIDVIEW_RECREATION:
			 mGridView_recreation.setAdapter(getMenuAdapter(new String[]{"我的主题","壁纸","插件管理","阅读","必备","游戏","音乐","商城"},
			       new int[]{R.drawable.menu_theme_default, R.drawable.menu_wallpaper_default,R.drawable.menu_wiget_default,R.drawable.menu_read,
			    		     R.drawable.menu_bibei_default,R.drawable.menu_game_default,R.drawable.menu_music_default,R.drawable.menu_store_default}));
			 break;
		 case  GRIDVIEW_HOT:
			 // Only the label at position 4 differs between the locked and unlocked lists; the
			 // icons are the same.
			 if (mLauncher.isEditLocked()) {
				 mGridView_hot.setAdapter(getMenuAdapter(new String[]{"添加","系统设置","桌面设置","特效设置","解锁编辑","屏幕编辑", "更新","意见反馈"},
			         new int[]{R.drawable.menu_add_default,R.drawable.menu_system_settings_default,R.drawable.menu_desktop_settings_default,R.drawable.menu_effect_default,
			                   R.drawable.menu_lock_default,R.drawable.menu_edit_default,R.drawable.menu_update_default,R.drawable.menu_idea}));
			} else {
				mGridView_hot.setAdapter(getMenuAdapter(new String[]{"添加","系统设置","桌面设置","特效设置","锁定编辑","屏幕编辑", "更新","意见反馈"},
		         new int[]{R.drawable.menu_add_default,R.drawable.menu_system_settings_default,R.drawable.menu_desktop_settings_default,R.drawable.menu_effect_default,
		        		  R.drawable.menu_lock_default,R.drawable.menu_edit_default,R.drawable.menu_update_default,R.drawable.menu_idea}));
			}
			 break;
		}
	}
    /**
     * The popup is created once and reused. It fills the screen and is anchored at the top of the
     * drag layer.
     */
    private void showAppMenu() {
        if (mAppMenu == null) {
            View contentView = mLauncher.getLayoutInflater().inflate(R.layout.layout_appmenu, null);
            mAppMenu = new PopupWindow(contentView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            contentView.setOnClickListener(this);
            // A touch outside the popup dismisses it. Every touch is reported as consumed.
            mAppMenu.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        dismissAppMenu();
                    }
                    return true;
                }
            });
        }
        // Closes the main menu first so only one menu is visible at a time.
        dismissMainMenu();
        mAppMenu.showAtLocation(mRootView, Gravity.TOP, 0, 0);
    }

    public void dismissAppMenu() {
        if (mAppMenu != null && mAppMenu.isShowing()) {
            mAppMenu.dismiss();
        }
    }

    /**
     * Closes any open window when the launcher's destroy message arrives.
     */
    @Override
    protected void onDestroy(com.welnotro.launcher.common.message.Message message) {
        super.onDestroy(message);
        if (mMainMenu != null && mMainMenu.isShowing()) {
            mMainMenu.dismiss();
        }
        if (mAppMenu != null && mAppMenu.isShowing()) {
            mAppMenu.dismiss();
        }
    }

	/**
	 * Click handler for the main-menu item ids and for the app menu's content view. Every branch
	 * ends in dismissMenus, except menu_edit while locked, which returns early and leaves the
	 * menus open.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_add:
			mLauncher.addItems();
			break;
		case R.id.menu_wallpaper:
			mLauncher.startWallpaper();
			break;
		case R.id.menu_theme:
			Intent intent2 = new Intent(); 
			intent2.setClass(mLauncher, ThemeListActivity.class); 
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mLauncher.startActivity(intent2);
			break;
		case R.id.menu_edit:
			if (mLauncher.isEditLocked()){
				Utilities.showNotification(mLauncher, "屏幕已锁定");
				return;
			}
			editScreens();
			break;
		case R.id.menu_desktopSettings:
			Intent intent1 = new Intent();
			intent1.setClass(mLauncher, MyLauncherSettings.class);
			mLauncher.startActivityForResult(intent1, 15);
			break;
		case R.id.menu_systemSettings:
			Intent settingIntent = new Intent("android.settings.SETTINGS");
			mLauncher.startActivity(settingIntent);
			break;
		case R.id.menu_lockEdit:
			// Same lock and unlock flow as hot-grid case 4, but with no grid adapter to refresh
			// here.
			if (mLauncher.isEditLocked() == false){
				new AlertDialog.Builder(mLauncher).setTitle("锁定编辑").setMessage("注意：开启编辑锁定后，桌面、屏幕预览与功能表停止编辑，长按将不进行响应，再次点击此按钮可解锁编辑。")
								.setPositiveButton("确定",new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int which) {
														mLauncher.setEditLocked(true);
														Toast.makeText(mLauncher, "锁定编辑",Toast.LENGTH_SHORT).show();
														Utilities.showNotification(mLauncher, "锁定编辑");
													}
												}).setNegativeButton("取消",null).show();
			}else{
				mLauncher.setEditLocked(false);
				Toast.makeText(mLauncher, "解锁编辑",Toast.LENGTH_SHORT).show();
				Utilities.showNotification(mLauncher, "解锁编辑");
			}
			break;
		}
		dismissMenus();
	}
    /**
     * Only dismisses the menus, going through the singleton.
     */
    public void onMenuItemClick(View v) {
        v.getId();
        getInstance().dismissMenus();
    }
	@Override
	protected void onThemeChanged(com.welnotro.launcher.common.message.Message message) {
		mThemeChanged = true;
	}
	/**
	 * Reads the menu text colour from the current theme into mTextColor.
	 */
	public void updateUiWithTheme() {
        mTextColor = ThemeResource.getColor("menu_text_color");
    }
	 /**
	  * Inflated root of the main menu; rebuilt on each showMainMenu.
	  */
	 private LinearLayout mLayout;//父布局
		private int bmpW;//动画图片宽度
		/**
		 * Start position of the cursor; InitImageView computes it.
		 */
		private int offset = 0;//动画图片偏移量
		private ImageView cursor;//动画图片
		/**
		 * Tab index 0 to 2 the cursor currently sits under; the page listener uses it to choose
		 * the animation's start point.
		 */
		private int currIndex = 0;//当前页卡编号
		private TextView txt_recreation,txt_often,txt_hot;
		private ViewPager mPager;//页卡内容
		/**
		 * Pager pages in tab order: recreation, often, hot.
		 */
		private List<View> listViews; // Tab页面列表
		private GridView mTitleGridView;
		
		  /**
		   * text1, text2 and text3 map to pages 0, 1 and 2 through MyOnClickListener.
		   */
		  private void InitTextView() {
		        txt_recreation = (TextView) mLayout.findViewById(R.id.text1);
		        txt_often = (TextView) mLayout.findViewById(R.id.text2);
		        txt_hot = (TextView) mLayout.findViewById(R.id.text3);
		        txt_recreation.setOnClickListener(new MyOnClickListener()); 
				txt_often.setOnClickListener(new MyOnClickListener());
				txt_hot.setOnClickListener(new MyOnClickListener()); 
		}
		  
		 /**
		  * The adapter reports Integer.MAX_VALUE pages, so starting at 30000 lets the user swipe
		  * left as well as right. Positions are mapped back to the three grids by modulo.
		  */
		 private void InitViewPager() {
		        mPager = (ViewPager) mLayout.findViewById(R.id.vPager);
		        listViews = new ArrayList<View>();
		        listViews.add(mGridView_recreation);
		        listViews.add(mGridView_often);
		        listViews.add(mGridView_hot);
		        mPager.setAdapter(new MyPagerAdapter(listViews));
		        mPager.setCurrentItem(30000);
		        mPager.setOnPageChangeListener(new MyOnPageChangeListener()); 
		  }
		 /**
		  * Sizes the cursor to one third of the screen width and 1 pixel high.
		  */
		 private void InitImageView() {
		        LayoutParams params = new LinearLayout.LayoutParams(mLauncher.getWindowManager().getDefaultDisplay().getWidth() / 3, 1);
		        cursor = (ImageView) mLayout.findViewById(R.id.cursor);    
		        cursor.setLayoutParams(params);
		        int dm = mLauncher.getWindowManager().getDefaultDisplay().getWidth();
		        // Both terms are the same width / 3, so offset is 0; for a 720-pixel screen it is
		        // (240 - 240) / 2 = 0.
		        offset = (dm / 3 - mLauncher.getWindowManager().getDefaultDisplay().getWidth() / 3) / 2;
			    Matrix matrix = new Matrix();
		        matrix.postTranslate(offset, 0);
		        cursor.setImageMatrix(matrix);
		}
		
/**
 * Pager adapter that cycles through the three grid views over an effectively endless position
 * range.
 */
public class MyPagerAdapter extends PagerAdapter {   
		       
		        public List<View> mListViews;

				public MyPagerAdapter(List<View> mListViews) {
		            this.mListViews = mListViews;
		        }

				/**
				 * Views are never removed from the pager, so each grid stays attached once it has
				 * been added.
				 */
				@Override
		        public void destroyItem(View arg0, int arg1, Object arg2) {  
		        }

		        @Override
		        public void finishUpdate(View arg0) {
		        }

		        @Override
		        public int getCount() {
		        
		            return  Integer.MAX_VALUE;
		        }

		        /**
		         * Positions 0 and 1 are used as they are, and larger positions wrap modulo the
		         * list size. With 3 views, position 30000 gives 0 and position 30004 gives 1.
		         */
		        @Override
		        public Object instantiateItem(View arg0, int arg1) { 
		        	if(arg1>=mListViews.size()-1){
		        		arg1 = arg1 % mListViews.size();
		        	}
		            // Any exception from addView is ignored, so a grid that is already attached
		            // stays where it is and is still returned.
		            try
		            {
		              ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
		            }catch(Exception exc)
		            {
		            }
		            return mListViews.get(arg1);     
		        }

		        /**
		         * instantiateItem returns the view itself, so identity comparison matches page to
		         * view.
		         */
		        @Override
		        public boolean isViewFromObject(View arg0, Object arg1) {
		            return arg0 == arg1;
		        }

		        @Override
		        public void restoreState(Parcelable arg0, ClassLoader arg1) {
		        }

		        /**
		         * Returning null leaves the pager nothing to restore.
		         */
		        @Override
		        public Parcelable saveState() {
		            return null;
		        }

		        @Override
		        public void startUpdate(View arg0) {
		        }
		    }
		/**
		 * Moves the cursor and swaps tab backgrounds when the page changes.
		 */
		public class MyOnPageChangeListener implements OnPageChangeListener {
	          /**
	           * Width of one tab slot. With a 720-pixel screen, one is 240 and two is 480: the
	           * cursor's x positions under tabs 1 and 2.
	           */
	          int bm=mLauncher.getWindowManager().getDefaultDisplay().getWidth()/3;
	          int one = bm;//页卡1 -> 页卡2 偏移量
	          int two = one*2;//页卡1 -> 页卡3 偏移量
	          public void onPageScrollStateChanged(int arg0) {
		        }
		        public void onPageScrolled(int arg0, float arg1, int arg2) {
		        }
		        public void onPageSelected(int arg0) {
		        	 // Converts the large pager position to a tab index, for example 30002 % 3 =
		        	 // 2.
		        	 int pos=arg0%listViews.size();
		        	 Log.i("qyj16", "pos=="+pos);
		            Animation animation = null;
		            // The animation runs from the old tab's x position to the new one's. When pos
		            // equals currIndex no animation is built, and the try block below covers that
		            // case.
		            switch (pos) {
		            case 0:
		                if (currIndex == 1) {
		                    animation = new TranslateAnimation(one, 0, 0, 0);
		                } else if (currIndex == 2) {
		                    animation = new TranslateAnimation(two, 0, 0, 0);
		                }
		                txt_recreation.setBackgroundResource(R.drawable.tab_play_in);
		                txt_often.setBackgroundResource(R.drawable.tab_often);
		                txt_hot.setBackgroundResource(R.drawable.tab_hot);
		                break;
		            case 1:
		                if (currIndex == 0) {
		                    animation = new TranslateAnimation(offset, one, 0, 0);
		                } else if (currIndex == 2) {
		                    animation = new TranslateAnimation(two, one, 0, 0);
		                }
		                txt_recreation.setBackgroundResource(R.drawable.tab_play);
		                txt_often.setBackgroundResource(R.drawable.tab_often_in);
		                txt_hot.setBackgroundResource(R.drawable.tab_hot);
		                break;
		            case 2:
		                if (currIndex == 0) {
		                    animation = new TranslateAnimation(offset, two, 0, 0);
		                } else if (currIndex == 1) {
		                    animation = new TranslateAnimation(one, two, 0, 0);
		                }
		                txt_recreation.setBackgroundResource(R.drawable.tab_play);
		                txt_often.setBackgroundResource(R.drawable.tab_often);
		                txt_hot.setBackgroundResource(R.drawable.tab_hot_in);
		                break;
		            }
		            // Stored before animating so the next page change starts from this tab.
		            currIndex = pos;
		            // setFillAfter keeps the cursor at the end position after the 300 ms slide.
		            try {
		            	animation.setFillAfter(true);
		            	animation.setDuration(300);
		                cursor.startAnimation(animation);
		            } catch (Exception e) {
		            }
		        }
		    }
		/**
		 * Tab-title clicks jump the pager to low positions 0 to 2. onPageSelected then sets all
		 * three tab backgrounds.
		 */
		public class MyOnClickListener implements OnClickListener {
		        public void onClick(View v) {
		            switch (v.getId()) {
		            case R.id.text1:
		            	txt_recreation.setBackgroundResource(R.drawable.tab_play_in);
		                mPager.setCurrentItem(0);
		                break;
		            case R.id.text2:
		            	txt_often.setBackgroundResource(R.drawable.tab_often_in);
		                mPager.setCurrentItem(1);
		                break;
		            case R.id.text3:
		            	txt_hot.setBackgroundResource(R.drawable.tab_hot_in);
		                mPager.setCurrentItem(2);
		                break;
		            }
		        }
		    }
		/**
		 * Shows the new-version dialog. Confirming starts a download of mResource.downloadUrl,
		 * which the update check must already have set. Null versions display as "null" through
		 * string concatenation.
		 */
		public void showUpdate(String description,String current_version,String new_version) {//自定义更新
			final Dialog dialog = new Dialog(mLauncher, R.style.dialog);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.single_dialog_layout_update);//自定义画面
			Button feedback_dialog_fire = (Button) dialog.findViewById(R.id.feedback_dialog_fire);//绑定 确认更新按钮
			Button feedback_dialog_cancle = (Button) dialog.findViewById(R.id.feedback_dialog_cancle);//绑定取消更新按钮
			TextView update_description = (TextView) dialog.findViewById(R.id.update_description);
			TextView current_version1 = (TextView) dialog.findViewById(R.id.current_version);
			TextView new_version1 = (TextView) dialog.findViewById(R.id.new_version);
			update_description.setText(description);//更新内容
			current_version1.setText(current_version+"");//当前版本号
			new_version1.setText(new_version+"");//最新版本号
			dialog.show();
			feedback_dialog_fire.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the download completes, the listener removes its own SoftDownload from
					// CacheHoder.currentDownloads, undoing the add below.
					SoftDownloadListener listener = new NotifyDownloadListener(mLauncher,mResource.resourceName, 
							mResource.resourceId, mResource) {
								@Override
								public void onComplete(Intent intent) {
									super.onComplete(intent);
									CacheHoder.currentDownloads.remove(getSoftDownload());	
								}
					};
					SoftDownload softDownload = new SoftDownload(listener,mResource.downloadUrl, mResource.resourceName, 
							mResource.resourceId, 1, true);
					// Registers the download in all three CacheHoder collections, keyed by
					// resourceId, before its thread starts.
					CacheHoder.currentDownloads.add(softDownload);
					CacheHoder.downloadId.put(mResource.resourceId,softDownload);
					CacheHoder.downloadingResource.put(mResource.resourceId,mResource);
		            //开启新线程下载 
					new Thread(softDownload).start();
					// The dialog closes right away while the download continues on its own thread.
					dialog.cancel();
				}
			});
			feedback_dialog_cancle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();//取消更新
				}
			});
		}
}
