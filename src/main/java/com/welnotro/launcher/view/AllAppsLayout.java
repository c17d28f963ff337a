/*
 * Hosts three tab pages (all apps, recent, running) and keeps them in step with the launcher and
 * with each other. onFinishInflate finds the pages by id, hands them the launcher and then builds
 * the tabs in initUi, so every forwarding method depends on that having run first. Setup calls
 * such as the drag controller, column count and edit mode are passed on to the pages. onTabChanged
 * records which tab is current in two public flags and tells each page whether it is visible.
 * updateUiWithTheme applies themed drawables. A message receiver is registered in initUi and
 * removed in onDestroy.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.ApplicationsAdapter;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.message.Message;
import com.welnotro.launcher.common.message.MessageReceiver;
import com.welnotro.launcher.common.message.Messager;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;

public class AllAppsLayout extends TabHost 
						   implements View.OnClickListener,TabHost.OnTabChangeListener {
	private static final String TAG_ALLAPPS = "allapps";
	private static final String TAG_RECENT = "recent";
	private static final String TAG_RUNNING = "running";
	
	/**
	 * Tab indexes follow the order addTab is called in initUi: all apps 0, recent 1, running 2.
	 * setShowTabs and setTabTextShow read tabWidget children by these same positions.
	 */
	public static final int TAB_ALLAPPS = 0;
	public static final int TAB_RECENT = AllAppsLayout.TAB_ALLAPPS + 1;
	public static final int TAB_RUNNING = AllAppsLayout.TAB_RECENT + 1;
	
	private TabWidget tabWidget;
	
	public static final int CLOSED = 0;
	public static final int OPENING = 1;
	public static final int OPENED = 2;
	public static final int CLOSING = 3;
	
	/**
	 * Set by onTabChanged. isTabApps is true only on the all-apps tab and isTabRunning only on the
	 * running tab; both are false on the recent tab.
	 */
	public boolean isTabRunning = false;
	public boolean isTabApps = false;
	private TabRecentLayout mRecentLayout;
	private TabRunningLayout mRunningLayout;
	private TabAppsLayout mAppsLayout;
	private Launcher mLauncher;
	private TabHostLayout mTabHostLayout; 
	private int mStatus = AllAppsLayout.CLOSED;
	
	public AllAppsLayout(Context context) {
		super(context);
		// The context must be the Launcher activity; any other context makes this cast throw
		// ClassCastException.
		mLauncher = (Launcher)context;
		setOnTabChangedListener(this );
	}
	
	public AllAppsLayout(Context context,AttributeSet attrs){
		super(context,attrs);
		mLauncher = (Launcher)context;
		setOnTabChangedListener(this);
	}
	
	public void clearView() {
		mAppsLayout.clearCacheView();
		mRecentLayout.clearCacheView();
		mRunningLayout.clearCacheView();
	}
	
	public void setView(View view) {
		if(mAppsLayout != null) {
			mAppsLayout.setView(view);
		}
	}
	
	public void setTabHostLayout(TabHostLayout tab) {
		mTabHostLayout = tab;
	}
	
	private void initUi(){
		// setup() must run before addTab, since it looks up the tab widget and the content frame
		// among this view's children.
		setup();
		LayoutInflater factory = LayoutInflater.from(mLauncher);
		
		// When the function tab setting is off, only the tab strip is hidden; all three tabs are
		// still added below.
		if(!AlmostNexusSettingsHelper.getFunctionTabSetting(getContext())){
			getTabWidget().setVisibility(View.GONE);
			requestLayout();
		}
		
		View view = factory.inflate(R.layout.tab_view, null);
		TextView tv = (TextView) view.findViewById(R.id.tab_title);
		tv.setText("所有程序");
		// setContent takes the id of a page already present in the inflated layout, so each tab
		// shows one of the pages found in onFinishInflate.
		addTab(newTabSpec(AllAppsLayout.TAG_ALLAPPS).setIndicator(view).setContent(R.id.tab_allapps));
		
		view = factory.inflate(R.layout.tab_view, null);
		tv = (TextView) view.findViewById(R.id.tab_title);
		tv.setText("最近打开");
		addTab(newTabSpec(AllAppsLayout.TAG_RECENT).setIndicator(view).setContent(R.id.tab_recent));
		
		view = factory.inflate(R.layout.tab_view, null);
		tv = (TextView) view.findViewById(R.id.tab_title);
		tv.setText("正在运行");
		addTab(newTabSpec(AllAppsLayout.TAG_RUNNING).setIndicator(view).setContent(R.id.tab_running));
		
		// The receiver handles only code 40. It is registered here and removed in onDestroy.
		mMessageReceiver.addMessageFilter(40);
		Messager.addMessageReceiver(mMessageReceiver);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// These casts assume the inflated layout holds the three page types under these ids.
		mAppsLayout = ((TabAppsLayout)findViewById(R.id.tab_allapps));
		mRecentLayout = ((TabRecentLayout)findViewById(R.id.tab_recent));
		mRunningLayout = ((TabRunningLayout)findViewById(R.id.tab_running));
		
		mAppsLayout.setLauncher(mLauncher);
		mRecentLayout.setLauncher(mLauncher);
		mRunningLayout.setLauncher(mLauncher);
		
		// The first addTab in initUi selects tab 0 and so can call onTabChanged, which uses all
		// three page fields; they must be assigned before this call.
		initUi();
	}
	
	public void setMoveZone(MoveZone moveZone,RelativeLayout bottomMenuLayout) {
		mAppsLayout.setMoveZone(moveZone, bottomMenuLayout);
	}
	
	public void setDeleteZone(DeleteZone deleteZone) {
		mAppsLayout.setDeleteZone(deleteZone);
	}
	
	public void setDragController(DragLayer dragLayer){
		mAppsLayout.setDragController(dragLayer);
		mRecentLayout.setDragController(dragLayer);
		mRunningLayout.setDragController(dragLayer);
	}
	
	public void onDestroy() {
		mAppsLayout.onDestroy();
		Messager.removeMessageReceiver(mMessageReceiver);
	}
	
	public void setApps(ApplicationsAdapter apps) {
		mAppsLayout.setApps(apps);
	}
	
	public void setRecents(ApplicationsAdapter recents) {
		mRecentLayout.setRecents(recents);
	}
	
	@Override
	public void onClick(View view) {
		
	}
	
	public void setNumColumns(int column) {
		mAppsLayout.setNumColumns(column);
		mRecentLayout.setNumColumns(column);
		mRunningLayout.setNumColumns(column);
	}
	
	public void setNumRows(int row) {
		mAppsLayout.setNumRows(row);
		mRecentLayout.setNumRows(row);
	}
	
	public void setDrawerStyle(int style) {
	}

	public void onVisibilityChanged(boolean visible) {
	    // Forwards to whichever page is current, so every tab content must implement TabLayout for
	    // this cast.
	    TabLayout tabLayout = (TabLayout)getCurrentView();
	    tabLayout.onVisibilityChanged(visible);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Exactly one page is told it is visible. Selecting the recent tab clears both flags and
		// disables the tab host image view, while the other two tabs enable it.
		if(AllAppsLayout.TAG_ALLAPPS.equals(tabId)) {
			isTabRunning = false;
			isTabApps = true;
			
			if(mTabHostLayout != null){
				mTabHostLayout.setImageViewEnabled(true);
			}
			
			mAppsLayout.onVisibilityChanged(true);
			mRecentLayout.onVisibilityChanged(false);
			mRunningLayout.onVisibilityChanged(false);
		}else if(AllAppsLayout.TAG_RECENT.equals(tabId)) {
			isTabRunning = false;
			isTabApps = false;
			 
			if(mTabHostLayout != null){
				mTabHostLayout.setImageViewEnabled(false);
			}
			
			mAppsLayout.onVisibilityChanged(false);
			mRecentLayout.onVisibilityChanged(true);
			mRunningLayout.onVisibilityChanged(false);
		}else {
			isTabRunning = true;
			isTabApps = false;
			
			if(mTabHostLayout != null){
				mTabHostLayout.setImageViewEnabled(true);
			}
			
			mAppsLayout.onVisibilityChanged(false);
			mRecentLayout.onVisibilityChanged(false);
			mRunningLayout.onVisibilityChanged(true);
		}
	}

	public void updateUiWithTheme() {
		// Assigns tabWidget, which setShowTabs and setTabTextShow read, so this method must run
		// before either of them is called on its own.
		tabWidget = getTabWidget();
		tabWidget.setBackgroundDrawable(ThemeResource.getBgDrawable("tabwidget_bg"));
		
		boolean showTabs = AlmostNexusSettingsHelper.getFunctionTabSetting(mLauncher);
		
		setShowTabs(showTabs);
		
		setIc(R.id.tab_recent_clean, "ic_clean_selector");
		setIc(R.id.tab_running_kill, "task_kill_selector");
		setIc(R.id.tab_running_killall, "task_killall_selector");
		
		// Each page's drawer must exist here; only a missing preview pager is skipped.
		PreviewPager pager = mAppsLayout.getDrawer().getPreviewPager();
		if(pager != null){
			pager.setDotDrawable("func_pager_dots");
		}
		
		pager = mRecentLayout.getDrawer().getPreviewPager();
		if(pager != null){
			pager.setDotDrawable("func_pager_dots");
		}
		
		pager = mRunningLayout.getDrawer().getPreviewPager();
		if(pager != null){
			pager.setDotDrawable("func_pager_dots");
		}
		
		mRunningLayout.updateUiWithTheme();
		
	}
	
	public void setShowTabs(boolean showTabs)
	{
		tabWidget.setVisibility(showTabs ? View.VISIBLE : View.GONE);
		
		if(showTabs)
		{
			// Children 0 to 2 are the indicators added in initUi, themed in tab order.
			View view = tabWidget.getChildAt(0);
			view.setBackgroundDrawable(ThemeResource.getBgDrawable("tab_bg_selector"));
			((ImageView)view.findViewById(R.id.tab_icon)).setImageDrawable(ThemeResource.getIcDrawable("tab_allapps_selector"));
			((TextView)view.findViewById(R.id.tab_title)).setTextColor(ThemeResource.getColorStateList("tab_text_color"));
			
			view = tabWidget.getChildAt(1);
			view.setBackgroundDrawable(ThemeResource.getBgDrawable("tab_bg_selector"));
			((ImageView)view.findViewById(R.id.tab_icon)).setImageDrawable(ThemeResource.getIcDrawable("tab_recent_selector"));
			((TextView)view.findViewById(R.id.tab_title)).setTextColor(ThemeResource.getColorStateList("tab_text_color"));
			
			view = tabWidget.getChildAt(2);
			view.setBackgroundDrawable(ThemeResource.getBgDrawable("tab_bg_selector"));
			((ImageView)view.findViewById(R.id.tab_icon)).setImageDrawable(ThemeResource.getIcDrawable("tab_running_selector"));
			((TextView)view.findViewById(R.id.tab_title)).setTextColor(ThemeResource.getColorStateList("tab_text_color"));
			
			boolean showTabText = AlmostNexusSettingsHelper.getTabTextShow(mLauncher);
			
			setTabTextShow(showTabText);
			
			// Top padding of 65 scaled by screen density keeps the content below the tab strip; at
			// density 1.5 that is (int) 97.5 = 97 pixels.
			findViewById(android.R.id.tabcontent).setPadding(0,(int)(65 * Utilities.getDensity(getContext())),0,0);
		}else{
			// With the strip hidden the user cannot switch tabs, so the all-apps page is made
			// current and the content padding is removed.
			setCurrentTab(0);
			
			findViewById(android.R.id.tabcontent).setPadding(0,0,0,0);
		}
		
		// Runs on both branches so the apps page can adjust when the tab strip appears or
		// disappears.
		mAppsLayout.onTabWidgetVisibleChanged();
	}
	
	public void setTabTextShow(boolean show)
	{
		// Only the titles change; the icons in each indicator stay visible.
		int visibility = show ? View.VISIBLE : View.GONE;
		View view = tabWidget.getChildAt(0);
		((TextView)view.findViewById(R.id.tab_title)).setVisibility(visibility);
		
		view = tabWidget.getChildAt(1);
		((TextView)view.findViewById(R.id.tab_title)).setVisibility(visibility);
		
		view = tabWidget.getChildAt(2);
		((TextView)view.findViewById(R.id.tab_title)).setVisibility(visibility);
	}
	
	/**
	 * The view with this id must be an ImageView under this layout.
	 */
	private void setIc(int id,String ic) {
		 ((ImageView)findViewById(id)).setImageDrawable(ThemeResource.getIcDrawable(ic));
	}
	
	private void setBg(int id,String bg) {
		findViewById(id).setBackgroundDrawable(ThemeResource.getBgDrawable(bg));
	}
	
	public void setInEdit(boolean edit) {
		mAppsLayout.setInEdit(edit);
		mRunningLayout.setInEdit(edit);
	}

	public void releaseViews() {
	}
	
	public TabAppsLayout getAppsLayout() {
		return mAppsLayout;
	}
	
	public TabRecentLayout getRecentLayout() {
		return mRecentLayout;
	}
	
	public TabRunningLayout getRunningLayout() {
		return mRunningLayout;
	}
	
	// toggles the current tab's menu when message 40 arrives while this view is shown
	private MessageReceiver mMessageReceiver = new MessageReceiver(){

        @Override
        public boolean handleMessage(Message msg) {
            
            boolean result = false;
            
            switch(msg.what){
                case 40:{
                    // Returns true only while this layout is on screen, so a hidden drawer leaves
                    // the message unhandled.
                    if(AllAppsLayout.this.isShown()){
                        ((TabLayout)AllAppsLayout.this.getCurrentView()).onShowOrHideMenu();
                        result = true;
                    }
                }
                break;
                
                default:    break;
            }
            
            return result;
        }
	};
}
