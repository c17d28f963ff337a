/*
 * Shows the launcher's drawer as a TabHost with five tabs in this order: apps, pictures, home,
 * music and video, at indices 0 to 4. Its own tab strip is hidden, so a popup list behind the
 * resource button switches tabs by swapping the shown entry with the one picked. open, close and
 * onAnimationEnd move mStatus through CLOSED, OPENING, OPENED and CLOSING. Three content observers
 * set static change flags, and onTabChanged reads them to reload a media tab when it is shown.
 * initUi runs once from onFinishInflate, and the attach and detach callbacks register or
 * unregister the observers.
 */
package com.welnotro.launcher.view;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.ResourceListAdapter;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.widget.MenuWindow;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;

public class TabHostLayout extends TabHost implements View.OnClickListener, TabHost.OnTabChangeListener{

	
	/**
	 * Values of mStatus; only open, close and onAnimationEnd change it.
	 */
	public static final int CLOSED        = 0;
	public static final int OPENING       = 1;
	public static final int OPENED        = 2;
	public static final int CLOSING       = 3;
	
	
	private int     mStatus     =    CLOSED;
	private AllAppsLayout mAllAppsLayout;
	private RelativeLayout mBottomMenuLayout;
	private LinearLayout mMenuImageLayout;
	private LinearLayout mHomeImageLayout;
	
	private Launcher mLauncher;
	
	/**
	 * Tab tags that onTabChanged compares against.
	 */
	private static final String  TAG_APPS   = "apps";
	private static final String  TAG_PIC    = "pic";
	private static final String  TAG_HOME   = "home";
	private static final String  TAG_VIDEO  = "video";
	private static final String  TAG_MUSIC  = "music";
	
	
	/**
	 * View id given to the home tab indicator so it can be told apart in click handling.
	 */
	public static final int TAB_HOME = 102;
	
	/*添加启动器资源布局*/
	private ImageView res_menu_img;
	private ImageView res_iconImageView;
	private LinearLayout mResLayout;
	private TextView res_selectTextView;
	private TabWidget tabWidget;
	
	private MenuWindow mPopupMenu;
	private ListView mListView;
	private ResourceListAdapter mResourceListAdapter;

	private int index=0;
	private int[] imageList={R.drawable.tab_pics_icon,R.drawable.tab_musics_icon,R.drawable.tab_videos_icon};
	private String[] textList={"图片","音乐","视频"};
	
	/**
	 * The three entries the popup list shows, meaning every choice except the current one held in
	 * defaultImage and defaultText; the adapter is built from these arrays and the item click
	 * writes into them.
	 */
	private int[] mImageList={R.drawable.tab_pics_icon,R.drawable.tab_musics_icon,R.drawable.tab_videos_icon};
	private String[] mTextList={"图片","音乐","视频"};
	
	private int defaultImage=R.drawable.tab_apps_icon;
	private String defaultText="应用";
	/**
	 * True right after initResMenu resets the selection to apps; cleared by the first pick in the
	 * popup list.
	 */
	private boolean openAllApp=false;
	
	/**
	 * Set by the content observers on any media store change; onTabChanged reloads the matching
	 * tab when one is set.
	 */
	public static boolean mPicChanged=false;
	public static boolean mMusicChanged=false;
	public static boolean mVideoChanged=false;
	
	
    /**
     * Tab indices as given to setCurrentTab; 2 is the home tab, which has no constant here.
     */
    private static final int APPS = 0;
    private static final int PIC = 1;
    private static final int MUSIC = 3;
    private static final int VIDEO = 4;
    
    /**
     * Mirrors the tab picked through the popup; onClick opens the apps menu only when it is APPS.
     */
    private int mCurrentTab=0;
    
    
    private TabPicLayout mTabPicLayout;
    private TabMusicLayout mTabMusicLayout;
    private TabVideoLayout mTabVideoLayout;
    
    private ContentObserver mPicObserver;
    private ContentObserver mMusicObserver;
    private ContentObserver mVideoObserver;
    /**
     * Stops onAttachedToWindow from registering the observers a second time after initUi already
     * did.
     */
    private boolean mObserversRegistered = false;
    
    
    

	/**
	 * The context must be a Launcher; any other context fails this cast.
	 */
	public TabHostLayout(Context context) {
		super(context);
		mLauncher = (Launcher) context;
		setOnTabChangedListener(this);
	}
	
	public TabHostLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLauncher = (Launcher) context;
		setOnTabChangedListener(this);
	}
	

	/**
	 * Any tab switch first leaves edit mode, and the overflow menu stays usable only on the apps
	 * tab.
	 */
	@Override
	public void onTabChanged(String tabId) {
		mLauncher.setInEdit(false);
		if(!tabId.toString().trim().equals(TAG_APPS)){
			mMenuImageLayout.setEnabled(false);
			res_menu_img.setImageResource(R.drawable.res_menu_unenable);
			
		}else{
			mMenuImageLayout.setEnabled(true);
			res_menu_img.setImageResource(R.drawable.gd_menu_more_overflow);
		}
		
		// Reloads the picture tab only if the media store reported a change. With storage mounted
		// it goes back to its first inner tab and layer; with no storage it hides its content.
		if(tabId.toString().trim().equals(TAG_PIC)) {
			if (mPicChanged) {
				mTabPicLayout.loadData();
			}
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mTabPicLayout.setCurrentTab(0);
				mTabPicLayout.returnToFirstLay();
			}
			else {
				mTabPicLayout.setViewGone();
			}						
		}
		else if (tabId.toString().trim().equals(TAG_MUSIC)) {
			if (mMusicChanged) {
				mTabMusicLayout.loadData();
			}
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mTabMusicLayout.setCurrentTab(0);
				mTabMusicLayout.returnToFirstLay();
			}
			else {
				mTabMusicLayout.setViewGone();
			}			
		}
		else if (tabId.toString().trim().equals(TAG_VIDEO)) {
			if (mVideoChanged) {
				mTabVideoLayout.loadData();
			}
			// Unlike the picture and music tabs, the video tab only resets its inner tab, with no
			// returnToFirstLay call.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mTabVideoLayout.setCurrentTab(0);
			}
			else {
				mTabVideoLayout.setViewGone();
			}			
		}
	
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initUi();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_img_lay:
			mLauncher.closeFolder();
			switch (mCurrentTab) {
			case APPS:
				if(mAllAppsLayout.isTabApps){
					mAllAppsLayout.getAppsLayout().onShowOrHideMenu();
				}else if(mAllAppsLayout.isTabRunning){
					mAllAppsLayout.getRunningLayout().onShowOrHideMenu();
				}
				
				break;
				
			default:
				break;
			}
			break;
		case R.id.home_img_lay:
			mLauncher.setInEdit(false);
			mLauncher.closeAllApps(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs once after inflation and sets everything up in order. setup() must come before any
	 * addTab, the popup and its adapter before initResMenu, and the tabs before updateUiWithTheme,
	 * which hides the strip and selects tab 0.
	 */
	private void initUi() {
		 // 初始化Tab选项卡
        this.setup();
        initPopwindow();
        LayoutInflater inflater = LayoutInflater.from(mLauncher);
    	// All these views come from the inflated layout, so findViewById is done before anything
    	// uses them.
    	mResLayout=(LinearLayout)this.findViewById(R.id.res_lay);
		mMenuImageLayout = (LinearLayout) findViewById(R.id.menu_img_lay);
		mHomeImageLayout = (LinearLayout) findViewById(R.id.home_img_lay);
		mBottomMenuLayout = (RelativeLayout) findViewById(R.id.bottom_menu);
		res_menu_img=(ImageView)findViewById(R.id.res_menu_img);
		res_iconImageView=(ImageView)this.findViewById(R.id.res_icon);
		res_selectTextView=(TextView)this.findViewById(R.id.res_selected);
		
		initResMenu();
		
		mHomeImageLayout.setOnClickListener(this);
		mMenuImageLayout.setOnClickListener(this);
		
        // The move zone is looked up here even though its field is declared further down the
        // class.
        mMoveZone = (MoveZone) findViewById(R.id.tab_allapps_movezone);
        mMoveZone.setLauncher((Launcher) getContext());

         // Adding tabs in this order fixes their indices, which APPS, PIC, MUSIC, VIDEO, judge and
         // setShowTabs all rely on.
         View tabs_apps = inflater.inflate(R.layout.tab_view, null);
         addTab(this.newTabSpec(TAG_APPS).setIndicator(tabs_apps)
                 .setContent(R.id.all_apps_view));
            
         View tabs_pic = inflater.inflate(R.layout.tab_view, null);
         addTab(this.newTabSpec(TAG_PIC).setIndicator(tabs_pic)
                 .setContent(R.id.tab_pic));
         
         /*初始化中间HOME键按钮*/
         View tabs_home = inflater.inflate(R.layout.tab_view, null);
         ((ImageView) tabs_home.findViewById(R.id.tab_icon)).setImageResource(R.drawable.ic_home_selector);
         // The home tab reuses the picture content view, so selecting it shows the picture layout.
         addTab(this.newTabSpec(TAG_HOME).setIndicator(tabs_home)
                 .setContent(R.id.tab_pic));
         tabs_home.setId(TAB_HOME);
         tabs_home.setOnClickListener(this);
         
         
         View tabs_music = inflater.inflate(R.layout.tab_view, null);
         addTab(this.newTabSpec(TAG_MUSIC).setIndicator(tabs_music)
                 .setContent(R.id.tab_music));
         
         View tabs_video = inflater.inflate(R.layout.tab_view, null);
         addTab(this.newTabSpec(TAG_VIDEO).setIndicator(tabs_video)
                 .setContent(R.id.tab_video));
         
         updateUiWithTheme();
         
         
         //初始化控件
         mAllAppsLayout = (AllAppsLayout) findViewById(R.id.all_apps_view);
         mTabPicLayout = (TabPicLayout) findViewById(R.id.tab_pic);    
         mTabVideoLayout = (TabVideoLayout) findViewById(R.id.tab_video);    
         mTabMusicLayout = (TabMusicLayout) findViewById(R.id.tab_music);    
         
         
         mAllAppsLayout.setMoveZone(mMoveZone, mBottomMenuLayout);
 		 mAllAppsLayout.setView(mMenuImageLayout);
 		 
 		 mAllAppsLayout.setTabHostLayout(this);
 		 
 		 /*作为备用将控件初始化到内存中*/  		 
 		 mTabPicLayout.loadData();
 		 mTabMusicLayout.loadData();
 		 mTabVideoLayout.loadData();
 		 
 		 
 		 // Each observer runs its callback on a Handler for the thread running initUi and only
 		 // raises its flag; the actual reload waits until the tab is shown.
 		 mLauncher.getContentResolver().registerContentObserver(
	 			 	MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	 	            false, mPicObserver = new ContentObserver(new Handler()) {

	 	           public void onChange(boolean selfChange) {
	 	        	   mPicChanged = true;
	 	              super.onChange(selfChange);
	 	              
	 	           }
				 });
 		 
 		 mLauncher.getContentResolver().registerContentObserver(
 			 	MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
	            false, mMusicObserver = new ContentObserver(new Handler()) {

	           public void onChange(boolean selfChange) {
	        	   mMusicChanged = true;
	              super.onChange(selfChange);
	              
	           }
 		 });
 		 
 		 mLauncher.getContentResolver().registerContentObserver(
			 	MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
			 	false, mVideoObserver = new ContentObserver(new Handler()) {

			 	 public void onChange(boolean selfChange) {
			 		mVideoChanged = true;
			 		super.onChange(selfChange);
 		     
			 	}
 		 });
       
       // Marks the three registrations done so onAttachedToWindow does not repeat them.
       mObserversRegistered = true;
       /*添加启动器资源切换按钮事件*/
        mResLayout.setOnClickListener(new View.OnClickListener() {        	
        	
        	@Override
			public void onClick(View v) {
        		mLauncher.closeFolder();
	 			// Tapping the resource button toggles the popup: a second tap dismisses it.
	 			if(mPopupMenu!=null&&mPopupMenu.isShowing()){
	 				mPopupMenu.dismiss();
	 			}else {	
		            mPopupMenu.resMenuShow(v);	
	 			}
				
			}
		});

	}
	
	/**
	 * Puts the selector back to its starting state, with apps current and pictures, music and
	 * video in the list. It also notifies the adapter, when one exists, so the open list redraws.
	 */
	public void initResMenu(){	
		defaultImage=R.drawable.tab_apps_icon;
		defaultText="应用";
		openAllApp=true;
		res_iconImageView.setBackgroundResource(defaultImage);
		res_selectTextView.setText(defaultText);
		mImageList[0]=R.drawable.tab_pics_icon;
		mImageList[1]=R.drawable.tab_musics_icon;
		mImageList[2]=R.drawable.tab_videos_icon;
		mTextList[0]="图片";
		mTextList[1]="音乐";
		mTextList[2]="视频";
		mCurrentTab=0;
		if(mResourceListAdapter!=null){
			mResourceListAdapter.notifyDataSetChanged();
		}
}
	
	/**
	 * Builds the popup list behind the resource button. Picking an item swaps it with the current
	 * selection and switches tabs.
	 */
	private void initPopwindow(){
		mPopupMenu = new MenuWindow((Activity) getContext(), R.layout.res_layout);
		View contentView = mPopupMenu.getContentView(); 
		mPopupMenu.setAnimationStyle(R.style.MenuAnimation);
		mListView=(ListView)contentView.findViewById(R.id.lv);	
		mResourceListAdapter=new ResourceListAdapter(mLauncher,R.layout.res_list_item, R.id.list_res_img, R.id.list_res_txt,mImageList,mTextList);
		mListView.setAdapter(mResourceListAdapter);
		mListView.setBackgroundDrawable(ThemeResource.getBgDrawable("bg_menu_drawer"));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		     public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		    	 	// Swap example: the current item is 应用 and the list is 图片, 音乐, 视频. Picking
		    	 	// position 1 puts 应用 into that slot, so the list becomes 图片, 应用, 视频, and 音乐
		    	 	// becomes current and shown.
		    	 	int img_id=mImageList[arg2];
		    	 	String item_txtString=mTextList[arg2];
		    	 	// Both branches end the same way: the old current entry fills the clicked slot
		    	 	// and the clicked entry becomes current. The first branch sets the old entry
		    	 	// to apps explicitly, then clears openAllApp.
		    	 	if(openAllApp){
					defaultImage=R.drawable.tab_apps_icon;
					defaultText="应用";
					mImageList[arg2]=defaultImage;
					mTextList[arg2]=defaultText;
					res_iconImageView.setBackgroundResource(img_id);
					res_selectTextView.setText(item_txtString);
                    defaultImage=img_id;
                    defaultText=item_txtString;
					openAllApp=false;
				}else {
					mImageList[arg2]=defaultImage;
                    mTextList[arg2]=defaultText;
                    res_iconImageView.setBackgroundResource(img_id);
                    res_selectTextView.setText(item_txtString);
                    defaultImage=img_id;
                    defaultText=item_txtString;
				}
				if(mPopupMenu!=null&&mPopupMenu.isShowing()){
					mPopupMenu.dismiss();
					mResourceListAdapter.notifyDataSetChanged();
				}
				
				// The tab comes from the new current text, so these strings must match the labels
				// in the lists exactly; in the swap example, 音乐 leads to tab 3.
				if (defaultText.equals("应用")) {
					setCurrentTab(APPS);
					mCurrentTab = APPS;
				}
				else if (defaultText.equals("图片")) {
					setCurrentTab(PIC);
					mCurrentTab = PIC;
				}
				else if (defaultText.equals("音乐")) {
					setCurrentTab(MUSIC);
					mCurrentTab = MUSIC;
				}
				else if (defaultText.equals("视频")) {
					setCurrentTab(VIDEO);
					mCurrentTab = VIDEO;
				}
				
		         
		     }  
		});
		// This background replaces the bg_menu_drawer one set above, so the list keeps this one.
		mListView.setBackgroundDrawable(ThemeResource.getBgDrawable("res_menu_item_bg"));  

	}
	
	public AllAppsLayout getAllApps(){
		return mAllAppsLayout;
	}

	/**
	 * Registers the observers again when the view returns to a window after a detach. The null
	 * check skips this if initUi has not created them.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mObserversRegistered && mPicObserver != null) {
			mLauncher.getContentResolver().registerContentObserver(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mPicObserver);
			mLauncher.getContentResolver().registerContentObserver(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mMusicObserver);
			mLauncher.getContentResolver().registerContentObserver(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mVideoObserver);
			mObserversRegistered = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters only what is registered, so repeated detaches do not unregister twice.
		if (mObserversRegistered) {
			mLauncher.getContentResolver().unregisterContentObserver(mPicObserver);
			mLauncher.getContentResolver().unregisterContentObserver(mMusicObserver);
			mLauncher.getContentResolver().unregisterContentObserver(mVideoObserver);
			mObserversRegistered = false;
		}
		super.onDetachedFromWindow();
	}

	private MoveZone mMoveZone;

	/**
	 * Acts only from CLOSED and ignores calls in any other state. With animation, values 0 to 5
	 * pick an enter animation and the state becomes OPENING until onAnimationEnd; without it, the
	 * view shows at once as OPENED.
	 */
	public void open(boolean animated,int home_effectOpenValue) {
		Log.i("sdf", "AllAppsLayout---open");
		switch (mStatus) {
		case CLOSED://在未打开的状态下,激新的动画效果。
			if (animated) {
				Log.i("sdf", "AllAppsLayout->open："+"功能进出特效索引值 = "+AlmostNexusSettingsHelper.getHomeScreenEffects(mLauncher));
				Log.i("sdf", "AllAppsLayout->case CLOSED:");
				setVisibility(View.VISIBLE);
					switch (home_effectOpenValue) {
					case 0:
						startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.apps_trans_in));
						break;
					case 1:
						startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.xunlei_in));
						break;
					case 2:
						startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.xunlei_in));
						break;
					case 3:
						startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.myown_in));
						break;
					case 4:
						startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.scale_rotate_in));
						break;
					case 5:
						startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.shake));
						break;
					default:
						break;
					}
					mStatus = OPENING;
			} else {
				setVisibility(View.VISIBLE);
				mStatus = OPENED;
			}
			break;
		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (mStatus == CLOSING) {
			setVisibility(View.GONE);
			mStatus = CLOSED;
		} else if (mStatus == OPENING) {
			mStatus = OPENED;
		}
	}

	/**
	 * Acts only from OPENED. With animation, values 0 to 5 pick an exit animation and the view
	 * stays visible in CLOSING until onAnimationEnd hides it; without it, the view hides at once.
	 */
	public void close(boolean animated,int home_effectCloseValue) {
		switch (mStatus) {
		case OPENED://在其打开的状态下，有动画效果。
			if (animated) {
				switch (home_effectCloseValue) {
				case 0:
					startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.apps_trans_out));
					break;
				case 1:
					startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.xunlei_out));
					break;
				case 2:
					startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.myown_out));
					break;
				case 3:
					startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.scale_rotate_out));
					break;
				case 4:
					startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.scale_rotate_out));
					break;
				 case 5:
					 startAnimation(AnimationUtils.loadAnimation(mLauncher,R.anim.hyperspace_in));
					break;
				default:
					break;
				}
				mStatus = CLOSING;
			} else {
				setVisibility(View.GONE);
				mStatus = CLOSED;
			}
			break;
		}
	}

	public boolean isOpened() {
		return mStatus == OPENED;
	}
	
	public int getState(){
		return mStatus;
	}
	
	/**
	 * Does nothing before inflation, while the menu views are still null.
	 */
	public void setImageViewEnabled(Boolean flag){
		if(mMenuImageLayout!=null&&res_menu_img!=null){
			if(flag){
				mMenuImageLayout.setEnabled(true);
				res_menu_img.setImageResource(R.drawable.gd_menu_more_overflow);
			}else {
				mMenuImageLayout.setEnabled(false);
				res_menu_img.setImageResource(R.drawable.res_menu_unenable);
			}
			
		}
	}
	
	public void updateUiWithTheme() {
		tabWidget = getTabWidget();
		tabWidget.setBackgroundDrawable(ThemeResource.getBgDrawable("bottom_tabwidget_bg"));
		setShowTabs(false);
		updateWallpaper();	
	}
	/**
	 * A saved value under the app's files directory is read as an image file path. Any other value
	 * is looked up as a theme drawable name.
	 */
	public void updateWallpaper() {
		String name = AlmostNexusSettingsHelper.getDrawerBg(getContext());
		if (name.startsWith(getContext().getFilesDir().getPath())) {
			Drawable drawable = BitmapDrawable.createFromPath(name);
			
			setBackgroundDrawable(drawable);
		} else {
			setBackgroundDrawable(ThemeResource.getBgDrawable(name));
		}
	}
	
	/**
	 * When shown, styles the five indicators by position 0 to 4, which must match the addTab
	 * order. When hidden, selects tab 0 and clears the content padding.
	 */
	public void setShowTabs(boolean show) {
		tabWidget.setVisibility(show?View.VISIBLE:View.GONE);
        if (show) {
            
             View tabs_apps = tabWidget.getChildAt(0);
             tabs_apps.setBackgroundDrawable(ThemeResource.getBgDrawable("bottom_tab_selector"));
             ((ImageView) tabs_apps.findViewById(R.id.tab_icon)).setImageDrawable(ThemeResource.getBgDrawable("tabs_apps_selector"));
 ((TextView) tabs_apps.findViewById(R.id.tab_title)).setVisibility(View.GONE);
         
             View tabs_pic = tabWidget.getChildAt(1);
             tabs_pic.setBackgroundDrawable(ThemeResource.getBgDrawable("bottom_tab_selector"));
             ((ImageView) tabs_pic.findViewById(R.id.tab_icon)).setImageDrawable(ThemeResource.getBgDrawable("tabs_pic_selector"));
 ((TextView) tabs_pic.findViewById(R.id.tab_title)).setVisibility(View.GONE);
             
          
             View tabs_home = tabWidget.getChildAt(2);
             tabs_home.setBackgroundDrawable(ThemeResource.getBgDrawable("bottom_tab_selector"));
 ((TextView) tabs_home.findViewById(R.id.tab_title)).setVisibility(View.GONE);
             
             View tabs_music = tabWidget.getChildAt(3);
             tabs_music.setBackgroundDrawable(ThemeResource.getBgDrawable("bottom_tab_selector"));
             ((ImageView) tabs_music.findViewById(R.id.tab_icon)).setImageDrawable(ThemeResource.getBgDrawable("tabs_music_selector"));
 ((TextView) tabs_music.findViewById(R.id.tab_title)).setVisibility(View.GONE);
             
             View tabs_video = tabWidget.getChildAt(4);
             tabs_video.setBackgroundDrawable(ThemeResource.getBgDrawable("bottom_tab_selector"));
             ((ImageView) tabs_video.findViewById(R.id.tab_icon)).setImageDrawable(ThemeResource.getBgDrawable("tabs_video_selector"));
 ((TextView) tabs_video.findViewById(R.id.tab_title)).setVisibility(View.GONE);
             
        } else {        
        	setCurrentTab(0);
        	findViewById(android.R.id.tabcontent).setPadding(0, 0, 0, 0);        	
        }
         
    }
	
	/**
	 * True on the apps or video tab, or on pictures or music when that layout's secondLay()
	 * returns true.
	 */
	public boolean judge() {
		
		return ((getCurrentTab() == 0) ||
				
				(getCurrentTab() == 1 && mTabPicLayout.secondLay()) ||
				
				(getCurrentTab() == 3 && mTabMusicLayout.secondLay()) ||
				
				(getCurrentTab() == 4));
		
		
	}
	
	/**
	 * Only the picture and music tabs are reset here, and only when secondLay() is false.
	 */
	public void setToFirst() {
		if (getCurrentTab() == 1 && !mTabPicLayout.secondLay()) {
			mTabPicLayout.returnToFirstLay();
		}
		else if (getCurrentTab() == 3 && !mTabMusicLayout.secondLay()) {
			mTabMusicLayout.returnToFirstLay();
		}
		
				
	}
	
	
	
}
