/*
 * Turns the drawer's list of apps and user folders into icon views. In sliding mode each item
 * keeps one view in a cache keyed by the item; in grid mode recycled views are refilled and the
 * dragged item is hidden. The mode comes from the drawer style setting at construction and can be
 * switched with setForSlidingView. The list passed in is the one ArrayAdapter wraps, so
 * changeItemIndex, add(int, …) and remove(int) reorder it directly, without touching the view
 * cache or notifying observers.
 */
package com.welnotro.launcher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;
import com.welnotro.launcher.view.Workspace;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationsAdapter extends ArrayAdapter<ItemInfo> implements DragAdapter {

    /**
     * The same list object ArrayAdapter holds, so getItem sees direct edits made through it.
     */
    private ArrayList<ItemInfo> mItemInfos;
    
    private final LayoutInflater mInflater;
    private int mLayoutId;
    private Object mDragInfo;
    private boolean mInEdit;
    /**
     * Null until sliding mode is first turned on; the sliding path only runs in that mode, so the
     * map exists whenever it is used there.
     */
    private HashMap<ItemInfo,View> mViewCache;        
    /**
     * First parent seen by addToViewCache; updateViewCache(ItemInfo) reuses it.
     */
    private ViewGroup mViewParent;        
    private boolean mForSlidingView;

	public ApplicationsAdapter(Context context, ArrayList<ItemInfo> apps, int layoutId) {
		super(context, 0, apps);
		mItemInfos = apps;
		mInflater = LayoutInflater.from(context);
		mLayoutId = layoutId;
		
		int drawerStyle = AlmostNexusSettingsHelper.getDrawerStyle(getContext());
		// Drawer styles 1 and 2 use the sliding view. This call also creates mViewCache, which
		// sliding mode needs.
		setForSlidingView(drawerStyle > 0);
	}
	
	public ArrayList<ItemInfo> getAllItems() {
		return mItemInfos;
	}
	
	/**
	 * The target index is taken in the list after removal: [A,B,C,D] with (0, 2) drops A to get
	 * [B,C,D], then inserts it at 2, giving [B,C,A,D].
	 */
	public void changeItemIndex(int dragIndex,int index) {
		ItemInfo itemInfo = mItemInfos.remove(dragIndex);
		if(itemInfo != null) {
			mItemInfos.add(index, itemInfo);
		}
    }
	
	private void addToViewCache(ViewGroup parent,ItemInfo itemInfo){
		View convertView = mInflater.inflate(mLayoutId, parent, false);
		
		mViewCache.put(itemInfo, convertView);
		
		IIconTextView iconTextView = (IIconTextView)convertView;
        if(itemInfo instanceof UserFolderInfo) {
        	iconTextView.setIconDrawable(((UserFolderInfo)itemInfo).getCloseIcon());
        } else {                      
        	iconTextView.setIconDrawable(itemInfo.getIcon());
        }
        // Text is shown only when Workspace.hideFucName is true; otherwise it is hidden.
        if(!Workspace.hideFucName) {
			iconTextView.setTextVisiblely(false);
		}else{
			iconTextView.setText(itemInfo.getTitle());
		}
        iconTextView.setDeleteDrawable(ThemeResource.getIcDrawable("app_uninstall"));
        iconTextView.setTextColor(Workspace.drawerTextColor);
        iconTextView.setTextSize(Workspace.drawerTextSize);
        
		if(mViewParent == null) {
			mViewParent = parent;
		}
	}
	
	public void updateViewCache(ViewGroup viewGroup,ItemInfo itemInfo) {
		View view = mViewCache.get(itemInfo);
		if(view == null){
			addToViewCache(viewGroup,itemInfo);
		}else{
			IIconTextView iconTextView = (IIconTextView)view;
			if(itemInfo instanceof UserFolderInfo) {
				iconTextView.setIconDrawable(((UserFolderInfo)itemInfo).getCloseIcon());
			} else {                      
				iconTextView.setIconDrawable(itemInfo.getIcon());
			}
			if(!Workspace.hideFucName) {
				iconTextView.setTextVisiblely(false);
			}else{
				iconTextView.setText(itemInfo.getTitle());
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(mForSlidingView) {
			view = getViewForSlidingView(position, convertView, parent);
		} else {
			view = getViewForGridView(position, convertView, parent);
		}
		
		return view;
	}

	public View getViewForSlidingView(int position, View convertView, ViewGroup parent) {
		final ItemInfo itemInfo = getItem(position);

		// convertView is ignored: each item always gets back its own cached view, built once and
		// refreshed when needUpdateIcon says so.
		if(!mViewCache.containsKey(itemInfo)){
			addToViewCache(parent,itemInfo);
		}else if(itemInfo.needUpdateIcon()){
			updateViewCache(parent,itemInfo);
		}
		convertView = mViewCache.get(itemInfo);
		
		convertView.setTag(itemInfo);
		convertView.clearAnimation();

		return convertView;
	}
	
	public View getViewForGridView(int position, View convertView, ViewGroup parent) {
		final ItemInfo itemInfo = getItem(position);
        
        if(convertView == null){
            convertView = mInflater.inflate(mLayoutId, parent, false);
        }
        
        IIconTextView iconTextView = (IIconTextView)convertView;
        if(itemInfo instanceof UserFolderInfo) {
        	// Folders here switch between open and closed icons; the sliding path always uses the
        	// closed one.
        	if(!((UserFolderInfo)itemInfo).opened) {
        		iconTextView.setIconDrawable(((UserFolderInfo)itemInfo).getCloseIcon());
        	} else {
        		iconTextView.setIconDrawable(((UserFolderInfo)itemInfo).getOpenIcon());
        	}
        } else {                      
        	iconTextView.setIconDrawable(itemInfo.getIcon());
        }
        if(!Workspace.hideFucName) {
			iconTextView.setTextVisiblely(false);
		}else{
			iconTextView.setText(itemInfo.getTitle());
		}
        iconTextView.setDeleteDrawable(ThemeResource.getIcDrawable("app_uninstall"));
        iconTextView.setTextColor(Workspace.drawerTextColor);
        iconTextView.setTextSize(Workspace.drawerTextSize);
        
        iconTextView.setTag(itemInfo);
    	// && binds tighter than ||, so edit mode applies to non-system apps and to every user
    	// folder; all other items are drawn out of edit.
    	if((itemInfo instanceof ApplicationInfo) && !((ApplicationInfo)itemInfo).isSystemApp
    			|| (itemInfo instanceof UserFolderInfo)) {
    		iconTextView.setInEdit(mInEdit);
    	} else {
    		iconTextView.setInEdit(false);
    	}
    	
    	// Matched by reference, so the dragged item's slot stays hidden until mDragInfo changes; a
    	// recycled view hidden this way is shown again for another item.
    	if(itemInfo == mDragInfo) {
    		convertView.setVisibility(View.GONE);
    	} else {
    		if(convertView.getVisibility() == View.GONE) {
    			convertView.setVisibility(View.VISIBLE);
    		}
    	}

    	convertView.clearAnimation();
    	
        return convertView;
	}
	
	public void superAdd(ItemInfo itemInfo) {
		if(itemInfo != null) {
			super.add(itemInfo);
		}
	}
	
	public void superClear() {
		super.clear();
	}

	public void clearViews() {
		if(mViewCache != null) {
			mViewCache.clear();
		}
	}
	
	@Override
	public void remove(ItemInfo itemInfo) {
		super.remove(itemInfo);
		
		if(mViewCache != null) {
			mViewCache.remove(itemInfo);
		}
	}
	
	/**
	 * Unlike remove(ItemInfo), this leaves the cached view in place.
	 */
	public ItemInfo remove(int position) {
		return mItemInfos.remove(position);
	}
	
	public void addFolderInfo(UserFolderInfo itemInfo) {
		superAdd(itemInfo);
	}
	
	/**
	 * Every branch ends in superAdd, which drops null items.
	 */
	@Override
	public void add(ItemInfo itemInfo) {
		if(itemInfo instanceof ApplicationInfo) {
			addApplicationInfo((ApplicationInfo)itemInfo);
		} else if(itemInfo instanceof UserFolderInfo) {
			addFolderInfo((UserFolderInfo)itemInfo);
		} else {
			superAdd(itemInfo);
		}
	}
	
	/**
	 * Inserts straight into the list, with no null check, cache update or notification.
	 */
	public void add(int location, ItemInfo itemInfo) {
		mItemInfos.add(location,itemInfo);
	}
	
	private void addApplicationInfo(ApplicationInfo itemInfo) {
		superAdd(itemInfo);
	}

	public void removeCachedView(ItemInfo info) {
		if(mViewCache != null) {
			mViewCache.remove(info);
		}
	}
	
	public void updateViewCache(ItemInfo itemInfo) {
		updateViewCache(mViewParent, itemInfo);
	}

	@Override
	public void setDragInfo(Object dragInfo) {
		mDragInfo = dragInfo;
	}
	
	@Override
	public void setInEdit(boolean inEdit) {
		mInEdit = inEdit;
	}
	
	/**
	 * Leaving sliding mode empties the cache but keeps the map; entering it allocates the map
	 * once.
	 */
	public void setForSlidingView(boolean forSlidingView) {
		mForSlidingView = forSlidingView;
		if(!mForSlidingView) {
			if(mViewCache != null) {
				mViewCache.clear();
			}
		} else if(mForSlidingView) {
			if(mViewCache == null) {
				mViewCache = new HashMap<ItemInfo, View>();
			}
		}
	}
}
