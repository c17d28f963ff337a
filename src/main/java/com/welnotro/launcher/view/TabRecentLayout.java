/*
 * Hosts the recent-apps tab. It inflates one of two drawer layouts from a ViewStub according to
 * the saved drawer style, wires the resulting Drawer to the Launcher, and refreshes it whenever
 * the tab becomes visible. The clean button asks for confirmation before it clears the model's
 * recent list. The other public methods pass the adapter, drag layer and grid size on to the
 * Drawer, so they need onFinishInflate to have run first.
 */
package com.welnotro.launcher.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.ApplicationsAdapter;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;

public class TabRecentLayout extends TabLayout implements View.OnClickListener{
	
	/**
	 * Set only in onFinishInflate; every later method dereferences it.
	 */
	private Drawer mRecentDrawer;
	  private static final int[] mDrawerStyles = {
	        R.layout.old_drawer,
	        R.layout.new_drawer
	    };
	
	public TabRecentLayout(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}

	
	@Override
	protected void onFinishInflate() {
		
		super.onFinishInflate();
		
		findViewById(R.id.tab_recent_clean).setOnClickListener(this);
        
        ViewStub tmp = (ViewStub)findViewById(R.id.tab_recent_stub);
        
        int drawerStyle = AlmostNexusSettingsHelper.getDrawerStyle(getContext());
        // Style 0 picks old_drawer, and any higher style is clamped to index 1, so style 2 also
        // gives new_drawer.
        tmp.setLayoutResource(mDrawerStyles[Math.min(drawerStyle, 1)]);
        View view = tmp.inflate();
        
        // In the new layout, the Drawer sits inside the inflated view with a PreviewPager
        // indicator. In the old layout, the inflated root itself is the Drawer.
        if (drawerStyle > 0) {
        	mRecentDrawer = (Drawer)view.findViewById(R.id.drawer_slidingView);
        	PreviewPager pager = (PreviewPager)view.findViewById(R.id.newDrawer_indicator);
        	mRecentDrawer.setPreviewPager(pager);
        } else {
        	mRecentDrawer = (Drawer)view;
        }
        
        mRecentDrawer.setTextFilterEnabled(false);
    	mRecentDrawer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
				
				// Returning true consumes the long press, so no other long-click handling runs on
				// recent items.
				return true;
			}
    		
    	});
    	mRecentDrawer.setLauncher((Launcher)getContext());
		
	}
	
	@Override
    public void onVisibilityChanged(boolean visible) {
		// The model adds to the recent list as apps start; the tab shows it as it is now.
		if (visible) {
			mRecentDrawer.updateAppList();
		}
    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		  case R.id.tab_recent_clean:
			confirmClean();
			break;

		default:
			break;
		}
		
	}
	
	private void confirmClean(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        
        builder.setTitle("提示");
        
        builder.setMessage("清除程序运行历史记录？");
        
        builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
			
        	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The model's list is cleared first, so the refresh that follows shows an empty
				// drawer. The cancel button has no listener and only dismisses the dialog.
				Launcher.getModel().cleanRecentApplications();
				mRecentDrawer.updateAppList();
				
			}
		});
        
        builder.setNegativeButton("取消", null);
        
        builder.show();
		
	}
	
	public void setRecents(ApplicationsAdapter apps) {
		
		mRecentDrawer.setAdapter(apps);
		
	}


	@Override
	public void onShowOrHideMenu() {
		
	}


	public void setDragController(DragLayer dragLayer) {
		
		mRecentDrawer.setDragger(dragLayer);
		
	}


	@Override
	public Drawer getDrawer() {
	
		return mRecentDrawer;
	}


	@Override
	public void closeMenu() {
		
	}

	public void setNumColumns(int num) {
		mRecentDrawer.setNumColumns(num);
	}

	public void setNumRows(int row) {
		mRecentDrawer.setNumRows(row);
	}
	
	public void clearCacheView() {
		 // The adapter must be an ApplicationsAdapter, as setRecents supplies; any other adapter
		 // fails this cast.
		 if (mRecentDrawer.getAdapter() != null) {
			 ((ApplicationsAdapter)mRecentDrawer.getAdapter()).clearViews();
			 mRecentDrawer.getAdapter().notifyDataSetChanged();
		 }
	}
	
	
}
