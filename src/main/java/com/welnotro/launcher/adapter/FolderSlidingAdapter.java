/*
 * Feeds a folder's contents to a sliding view, with an AddApp placeholder appended last. Two lists
 * are kept in step: mObjects, which ArrayAdapter wraps and which holds the placeholder, and
 * mItemInfos, the folder's own items without it. Each item keeps one cached view. The constructor
 * switches change notification off, so views refresh on explicit notifyDataSetChanged calls such
 * as those in hideAdd and showAdd.
 */
package com.welnotro.launcher.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import java.util.HashMap;
import java.util.List;

public class FolderSlidingAdapter extends ArrayAdapter<ItemInfo> {

    private List<ItemInfo> mObjects;
    private List<ItemInfo> mItemInfos;
    private HashMap<ItemInfo,View> viewCache;
    private final int mLayoutId;
    private final LayoutInflater mInflater;
    private boolean mShowAppName = true;
    private AddApp mAddApp;
    
    public FolderSlidingAdapter(Context context, List<ItemInfo> objects, List<ItemInfo> srcItems, int layoutId) {
        super(context, 0, objects);
        
        viewCache = new HashMap<ItemInfo,View>();

        mObjects = objects;
        mItemInfos = srcItems;
    	mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        
        setNotifyOnChange(false);
        
        mAddApp = new AddApp();
        // Goes through add(ItemInfo), which keeps the placeholder out of mItemInfos.
        add(mAddApp);
    }

    public void setShowAppName(boolean show) {
    	mShowAppName = show;
    }
    
    /**
     * Whatever the argument, false is what reaches ArrayAdapter.
     */
    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {    	
    	//Change the value of the private mNotifyOnChange from ArrayAdapter to disable notify.
    	super.setNotifyOnChange(false);
    }
    
    @Override
    public void add(ItemInfo object) {
    	if(!(object instanceof AddApp)) {
    		mItemInfos.add(object);
    	}
    	super.add(object);
    }

    /**
     * Uses the same index in both lists and touches neither the cache nor observers.
     */
    public void add(int location,ItemInfo object){
    	mItemInfos.add(location,object);
    	mObjects.add(location,object);
    }
    
    @Override
    public void remove(ItemInfo object) {
    	super.remove(object);
    	if(!(object instanceof AddApp)) {
    		mItemInfos.remove(object);
    	}
    	
    	viewCache.remove(object);
    }

    public void hideAdd(){
    	remove(mAddApp);
    	notifyDataSetChanged();
    }
    
    public void showAdd(){
    	add(mAddApp);
    	notifyDataSetChanged();
    }
    
    /**
     * mItemInfos is edited by index and mObjects by identity: with items [A,B,C] and objects
     * [A,B,C,+], (2, 0) gives [C,A,B] and [C,A,B,+].
     */
    public void changeItemIndex(int dragIndex,int index){
    	ItemInfo itemInfo = mItemInfos.remove(dragIndex);
    	mObjects.remove(itemInfo);
    	if(itemInfo != null){
    		mItemInfos.add(index,itemInfo);
    		mObjects.add(index,itemInfo);
    	}
    }
    
    private void addToViewCache(ViewGroup parent,ItemInfo itemInfo){
    	View convertView = mInflater.inflate(mLayoutId,parent,false);
    	viewCache.put(itemInfo, convertView);
    	
    	IIconTextView iconTextView = (IIconTextView)convertView;
        if(itemInfo instanceof UserFolderInfo) {
        	iconTextView.setIconDrawable(((UserFolderInfo)itemInfo).getCloseIcon());
        } else {                      
        	iconTextView.setIconDrawable(itemInfo.getIcon());
        }
        
        // Text is always set here; getView decides each time whether it shows, from mShowAppName.
        iconTextView.setText(itemInfo.getTitle());
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
        final ItemInfo itemInfo = getItem(position);
        if(!viewCache.containsKey(itemInfo)){
	        addToViewCache(parent,itemInfo);
        }
    	// convertView is ignored in favour of the item's cached view.
    	convertView = viewCache.get(itemInfo);
    	((IIconTextView)convertView).setTextVisiblely(mShowAppName);
        convertView.setTag(itemInfo);

        convertView.clearAnimation();

        return convertView;
	}
   
    public class AddApp extends ItemInfo {
        	
    	@Override
        public Drawable getIcon() {
        	// Builds a new filtered drawable from the theme's folder_addapp icon on every call.
        	return  ThemeResource.createFilteredIconDrawable(ThemeResource.getIcDrawable("folder_addapp"));
        }
        
        @Override
		public CharSequence getTitle() {
			return "添加";
		}
    }
    
}
