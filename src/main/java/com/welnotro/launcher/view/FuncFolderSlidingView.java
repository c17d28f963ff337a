/*
 * Pages the items of an app-drawer folder and keeps the adapter's show-name flag and each item's
 * edit badge in step with this view's state. Reordering writes new cell indexes to the drawer
 * database. Drops elsewhere either report failure or remove the item from the folder.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.FolderSlidingAdapter;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;

public class FuncFolderSlidingView extends BaseFolderSlidingView<FolderSlidingAdapter> {
	
	private boolean mShowAppName;
	
	public FuncFolderSlidingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public FuncFolderSlidingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public FuncFolderSlidingView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// The setting is read once at construction; later changes must come through
		// setShowAppName.
		boolean show = AlmostNexusSettingsHelper.getFunctionNameIsShow(getContext());
		setShowAppName(show);
	}
	
	public void setShowAppName(boolean show) {
		// The flag goes to the current adapter now and is kept for adapters passed to setAdapter
		// later.
		FolderSlidingAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.setShowAppName(show);
			adapter.notifyDataSetChanged();
		}
		mShowAppName = show;
	}
	
	@Override
	public void setAdapter(FolderSlidingAdapter adapter) {
		if (adapter != null) {
			// The flag is applied before super.setAdapter, so the first views are built with it.
			adapter.setShowAppName(mShowAppName);
		}
		super.setAdapter(adapter);
	}
	
	protected View obtainView(int position) {
		View view = super.obtainView(position);
		// Every item view must implement IDeleteView or this cast throws. Edit state is set here
		// only for apps that are not system apps.
		IDeleteView idv = (IDeleteView) view;
		idv.setOnDeleteClickListener(mDeleteClickListener);
		idv.setDeleteDrawable(ThemeResource.getIcDrawable("app_uninstall"));
		Object info = view.getTag();
		if (info instanceof ApplicationInfo && !((ApplicationInfo) info).isSystemApp) {
			idv.setInEdit(mInEdit);
		}
		return view;
	}
	
	@Override
	protected void onSwapItem(ItemInfo dragInfo, int sourceIndex, int targerIndex) {
		Launcher launcher = mLauncher;
		FolderSlidingAdapter adapter = mAdapter;
		
		// Only positions between the two indexes shift, so only those are renumbered. Example:
		// moving 2→5 rewrites cellX for 2 through 5, and the dragged item ends at 5.
		boolean downward = sourceIndex < targerIndex;
		int min = downward ? sourceIndex : targerIndex;
		int max = downward ? targerIndex : sourceIndex;
		
		//先重新排序抽屉的info
		for (int i = min; i <= max; i++) {
			ItemInfo info = adapter.getItem(i);
			// Items whose cellX is -1 keep that value and are not stored.
			if (info.cellX == -1) {
				continue;
			}
			info.cellX = i;
			LauncherModel.updateItemInDrawerDatabase(launcher, info);
		}
		
		// This is written after the loop, so the dragged item ends at the target index. The folder
		// icon is redrawn only when the index really changed.
		dragInfo.cellX = targerIndex;
		LauncherModel.updateItemInDrawerDatabase(launcher, dragInfo);
		if (min != max) {
			mFolder.updateFolderIcon();
		}
	}
	
	public void onDropCompleted(View target, boolean success) {
		// A failed drop shows a toast and a drop back on this view does nothing. A drop on an
		// all-apps view removes the item from the folder and updates its icon.
		if (!success || target == this) {
			if (!success) {
				Toast.makeText(mLauncher, R.string.t_movefailed, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (target instanceof AllAppsSlidingView || target instanceof AllAppsGridView) {
				mFolder.removeAndUpdateFolderIcon(mDragInfo);
			}
		}
		// The drag reference is cleared whatever the outcome.
		mDragInfo = null;
	}
	
	public void setInEdit(boolean inEdit){
		// Walks pages and then the cells on each page; each page must be a ViewGroup and each cell
		// tag an ItemInfo.
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			ViewGroup pageView = (ViewGroup) getChildAt(i);
			int count = pageView.getChildCount();
			for (int j = 0; j < count; j++) {
				View view = pageView.getChildAt(j);
				ItemInfo info = (ItemInfo) view.getTag();
				
				if (info instanceof ApplicationInfo && !((ApplicationInfo) info).isSystemApp) {
					((IDeleteView) view).setInEdit(inEdit);
				}
			}
		}
		// The state is stored so views built later by obtainView match it.
		mInEdit = inEdit;
	}
	
}
