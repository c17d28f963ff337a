/*
 * Shows an app-drawer folder whose contents the user edits through a separate picker activity, and
 * lets the user uninstall an app from its delete badge. setAppsFromAddWindow compares the picked
 * list with the folder, moves removed items back to the drawer, stores added ones under the
 * folder, and then rebuilds the paging adapter. While an item is dragged over the folder,
 * onDragEnter, onDragOver and run share mLastMotionX/Y and mPostRunnable. If the pointer stays
 * within MOVE_SLOP for MOVE_DELAY ms, the folder closes.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.FolderSlidingAdapter;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.LeaveAppList;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;

import java.util.ArrayList;

public class FuncFolder extends UserFolder implements Runnable {
	
	/**
	 * Height taken off the bottom of the hit rectangle in getHitRect, read from the
	 * movezone_height dimension.
	 */
	private final float MOVE_ZONE_HEIGHT;
	private final int MOVE_DELAY = 250;  //拖动悬停后关闭文件夹的延迟
	/**
	 * Movement threshold for onDragOver: 20 passed through Utilities.getSizeWithDensity.
	 */
	private final int MOVE_SLOP;
	
	/**
	 * Anchor point for onDragOver, set on enter and on each move larger than MOVE_SLOP.
	 */
	private int mLastMotionX, mLastMotionY;
	
	/**
	 * True while run is posted and not yet run or cancelled, so a still pointer does not post it
	 * again on every onDragOver.
	 */
	private boolean mPostRunnable;
	
	public FuncFolder(Context context) {
		super(context);
		MOVE_ZONE_HEIGHT = context.getResources().getDimension(R.dimen.movezone_height);
		MOVE_SLOP = Utilities.getSizeWithDensity(context, 20);
	}
	
	public FuncFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		MOVE_ZONE_HEIGHT = context.getResources().getDimension(R.dimen.movezone_height);
		MOVE_SLOP = Utilities.getSizeWithDensity(context, 20);
	}
	
	public FuncFolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MOVE_ZONE_HEIGHT = context.getResources().getDimension(R.dimen.movezone_height);
		MOVE_SLOP = Utilities.getSizeWithDensity(context, 20);
	}
	
	/**
	 * The context is cast to Launcher, so it must be the Launcher activity. The layout is inflated
	 * with no parent view.
	 */
	public static UserFolder fromXml(Context context, View anchor, UserFolder.AnchorSpace anchorSpace) {
		UserFolder folder = (UserFolder) LayoutInflater.from(context).inflate(R.layout.folder_func, null);
		folder.mLauncher = (Launcher) context;
		folder.setAnchorView(anchor, anchorSpace);
		return folder;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDrawer.setDeleteDrawable(ThemeResource.getIcDrawable("app_uninstall"));
		PreviewPager pager = (PreviewPager) findViewById(R.id.folder_drawer_indicator);
		pager.setDotDrawable("func_pager_dots");
		mDrawer.setPreviewPager(pager);
	}
	
	public void openAddWindow() {
		super.openAddWindow();
		// The picker gets the folder's own contents list by reference, not a copy, and this folder
		// becomes its confirm listener.
		LeaveAppList.sCheckedList = mFolderInfo.contents;
		LeaveAppList.sResultConfirmListener = this;
		LeaveAppList.sTitle = "添加应用";
		Utilities.startActivity(mLauncher, LeaveAppList.class);
	}
	
	public void onDeleteClick(View view) {
		// The tag must be an ApplicationInfo whose intent has a component, or a cast or
		// dereference throws. Only the package uninstall is started here.
		ItemInfo itemInfo = (ItemInfo) view.getTag();
		ApplicationInfo appInfo = (ApplicationInfo) itemInfo;
		Utilities.uninstallPackage(getContext(),
				appInfo.intent.getComponent().getPackageName());
	}
	
	/**
	 * Example: the folder holds A,B,C and the picker returns B,C,D, so unchanged is B,C, removed
	 * is A and added is D.
	 */
	public void setAppsFromAddWindow(ArrayList<ItemInfo> list) {
		ArrayList<ItemInfo> originalList = mFolderInfo.contents;
		ArrayList<ItemInfo> removedList = new ArrayList<ItemInfo>(mFolderInfo.contents);
		ArrayList<ItemInfo> addedList = list;
		ArrayList<ItemInfo> unChangedList = new ArrayList<ItemInfo>();
		for (ItemInfo itemInfo : removedList) {
			if (addedList.contains(itemInfo)) {
				unChangedList.add(itemInfo);
			}
		}
		removedList.removeAll(unChangedList);
		// addedList is the caller's list, so it is trimmed in place. If nothing changed, the
		// method returns before touching the database or views.
		addedList.removeAll(unChangedList);
		if (removedList.isEmpty() && addedList.isEmpty()) {
			return;
		}
		
		LauncherModel model = Launcher.getModel();
		originalList.removeAll(removedList);
		for (ItemInfo info : removedList) {
			LauncherModel.deleteItemFromDrawerDatabase(mLauncher, info);
			// Each removed item loses its folder id and is given the drawer container before the
			// model takes it back.
			info.id = -1L;
			info.container = LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER;
		}
		model.addItemsFromFolderInDrawer(removedList);
		originalList.addAll(addedList);
		for (ItemInfo info : addedList) {
			LauncherModel.addOrMoveItemInDrawerDatabase(mLauncher, info, mFolderInfo.id, -1);
		}
		mFolderInfo.updateContentThumbnail();
		
		// Added items leave the drawer after being stored under the folder's id, so each app
		// appears in only one place.
		model.removeItemsInDrawer(addedList);
		model.updateItemsInDrawerDatabase(mLauncher);
		model.getApplicationsAdapter().updateViewCache(mFolderInfo);
		model.getApplicationsAdapter().notifyDataSetChanged();
		
		// The adapter gets a copy to display plus the live contents list. The view returns to page
		// 0 because the page count may have changed.
		FolderSlidingAdapter adapter = new FolderSlidingAdapter(getContext(), new ArrayList<ItemInfo>(mFolderInfo.contents), mFolderInfo.contents, R.layout.item_folder);
		mDrawer.setAdapter(adapter);
		mDrawer.snapToScreen(0);
	}
	
	@Override
	public void dismiss() {
		// The icon is looked up again before the parent's dismissal uses mFolderIcon and
		// mAnchorView.
		findFolderIcon();
		super.dismiss();
	}
	
	@Override
	public void removeAndUpdateFolderIcon(ItemInfo info) {
		findFolderIcon();
		super.removeAndUpdateFolderIcon(info);
	}
	
	public void findFolderIcon() {
		final View drawer = (View) mLauncher.getAllAppsLayout().getAllApps().getAppsLayout().getDrawer();
		// findViewWithTag compares tags with equals. If no drawer view carries mFolderInfo, both
		// fields become null.
		mFolderIcon = (IIconTextView) drawer.findViewWithTag(mFolderInfo);
		mAnchorView = (View) mFolderIcon;
	}
	
	@Override
	public void getHitRect(Rect outRect) {
		super.getHitRect(outRect);
		// Example: with a 50px move zone, a hit rect of bottom 800 ends at 750, so drags near the
		// bottom edge fall outside the folder.
		outRect.bottom -= MOVE_ZONE_HEIGHT;
	}
	
	@Override
	public void onDragEnter(DragSource source, DropTarget lastTarget, int x, int y, int offX, int offY, Object dragInfo) {
		// Enter only records the anchor and clears the flag; the close timer starts on the first
		// onDragOver.
		mLastMotionX = x;
		mLastMotionY = y;
		mPostRunnable = false;
	}
	
	@Override
	public void onDragOver(DragSource source, int x, int y, int offX, int offY, Object dragInfo) {
		// Example: anchor (100,100) and slop 20. A move to (110,105) posts once; a move to
		// (130,100) reposts the timer and makes it the new anchor.
		if (Math.abs(x - mLastMotionX) > MOVE_SLOP || Math.abs(y - mLastMotionY) > MOVE_SLOP) {
			removeCallbacks(this);
			
			postDelayed(this, MOVE_DELAY);
			mPostRunnable = true;
			mLastMotionX = x;
			mLastMotionY = y;
			
		} else {
			if (!mPostRunnable) {
				postDelayed(this, MOVE_DELAY);
				mPostRunnable = true;
			}
		}
	}
	
	@Override
	public void onDragExit(DragSource source, int x, int y, int offX, int offY, Object dragInfo, DropTarget target) {
		// Leaving toward the MoveZone closes the folder at once, and any other exit cancels the
		// pending close.
		if (target instanceof MoveZone) {
			mLauncher.closeFolder();
		} else {
			removeCallbacks(this);
			mPostRunnable = false;
		}
	}

	@Override
	public void run() {
		// Clearing the flag lets the next onDragOver post the close again.
		mLauncher.closeFolder();
		mPostRunnable = false;
	}
	
}
