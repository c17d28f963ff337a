/*
 * Paged app drawer that takes paging, touch and drag reordering from BaseFolderSlidingView and
 * adds drawer behaviour on top. Its items are app infos, user folders or running tasks from the
 * adapter; in edit mode, deletable ones show a delete mark. During a drag, holding the dragged
 * icon's left edge near another icon's centre for 200 ms arms a merge, and a drop then puts the
 * item into that folder or a new one. Any other drop reorders, and onSwapItem writes the new
 * indexes to the drawer database. Scrolling between two pages is drawn by a ScrollLayout effect
 * chosen in settings.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.adapter.ApplicationsAdapter;
import com.welnotro.launcher.adapter.DragAdapter;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.TaskInfo;
import com.welnotro.launcher.model.UserFolderInfo;

/**
 * 新样式功能表（样式1、2）的分页抽屉。分页、触摸、拖拽排序都来自 BaseFolderSlidingView，这里加上
 * 抽屉自己的部分：点击启动应用或打开文件夹、编辑态的删除标记、排序结果写入抽屉数据库、叠放成文件夹、
 * 从抽屉文件夹拖出。它的适配器是 ApplicationsAdapter（所有程序、最近打开）或 TaskAdapter（正在运行）。
 */
public class AllAppsSlidingView extends BaseFolderSlidingView<ArrayAdapter> implements Drawer, EffectsLayout {

	/**
	 * Themed delete mark, applied to each view as it is obtained; while null, views keep their own
	 * default.
	 */
	private Drawable mDeleteDrawable;
	/** 拖动的图标停在其正中、松手后要合成文件夹的图标 */
	private View mMergeTarget;
	/**
	 * Set only after the 200 ms delay has run and the target has been highlighted; a drop merges
	 * only when this is true.
	 */
	private boolean mMergeReady;
	private Drawable mMergeOldBg;
	/**
	 * Horizontal tolerance in pixels for a merge, from 15 passed through
	 * Utilities.getSizeWithDensity.
	 */
	private final int MERGE_ZONE;
	/** 翻页特效：和桌面一样由 ScrollLayout 画，特效取设置"功能表切换特效" */
	private final ScrollLayout mEffects = new ScrollLayout(this);
	/**
	 * Runs 200 ms after the hover settles on one icon. It saves the old background before putting
	 * in the themed folder base, so cancelMerge can restore it.
	 */
	private final Runnable mPrepareMerge = new Runnable() {
		public void run() {
			mMergeReady = true;
			mMergeOldBg = mMergeTarget.getBackground();
			mMergeTarget.setBackgroundDrawable(ThemeResource.getBgDrawable("folder_base"));
		}
	};

	public AllAppsSlidingView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.absListViewStyle);
	}

	public AllAppsSlidingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 与网格抽屉相同：设置值"3"为5列，其余为4列
		setNumColumns(AlmostNexusSettingsHelper.getFucRankSetting(context).equals("3") ? 5 : 4);
		MERGE_ZONE = Utilities.getSizeWithDensity(context, 15);
	}

	/**
	 * System apps and locked tasks never show a delete mark; user folders always can.
	 */
	private static boolean canDelete(Object tag) {
		return (tag instanceof ApplicationInfo && !((ApplicationInfo) tag).isSystemApp)
				|| tag instanceof UserFolderInfo
				|| (tag instanceof TaskInfo && !((TaskInfo) tag).locked);
	}

	@Override
	protected View obtainView(int position) {
		View child = super.obtainView(position);
		IDeleteView view = (IDeleteView) child;
		if (mDeleteDrawable != null) {
			view.setDeleteDrawable(mDeleteDrawable);
		}
		// Views may be created after edit mode has started, so each one takes the current state
		// here.
		view.setInEdit(mInEdit && canDelete(child.getTag()));
		view.setOnDeleteClickListener(mDeleteClickListener);
		return child;
	}

	@Override
	public void setInEdit(boolean inEdit) {
		// Pages are the direct children; cell views already built are updated in place, and the
		// adapter is told too so the views it makes later match.
		final int pages = getChildCount();
		for (int i = 0; i < pages; i++) {
			ViewGroup page = (ViewGroup) getChildAt(i);
			for (int j = 0; j < page.getChildCount(); j++) {
				View child = page.getChildAt(j);
				((IDeleteView) child).setInEdit(inEdit && canDelete(child.getTag()));
			}
		}
		if (mAdapter != null) {
			((DragAdapter) mAdapter).setInEdit(inEdit);
		}
		mInEdit = inEdit;
	}

	@Override
	public void setDeleteDrawable(String drawable) {
		mDeleteDrawable = ThemeResource.getIcDrawable(drawable);
	}

	/**
	 * 点击应用：启动、使用次数加1、记入最近打开；点击文件夹交给Launcher打开
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof ApplicationInfo) {
			// While in edit mode, taps on apps are ignored.
			if (!mInEdit) {
				ApplicationInfo app = (ApplicationInfo) item;
				mLauncher.startActivitySafely(app.intent);
				app.usage++;
				// The raised usage count is written back to the drawer table right after launch.
				LauncherModel.addOrUpdateItemInDrawerDatabase(mLauncher, app);
				Launcher.getModel().addRecentApplication(mLauncher, app);
			}
		} else if (item instanceof UserFolderInfo) {
			mLauncher.onClick(v);
		}
	}

	/**
	 * 从抽屉文件夹拖出的应用进入抽屉时插入到悬停位置（只插入一次）
	 */
	@Override
	public void onDragEnter(DragSource source, DropTarget lastTarget, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		// Only drags coming from a drawer folder view insert a new entry, and getPosition below 0
		// means the item is not yet in the adapter, so entering again does not insert it twice.
		if (source instanceof FuncFolderSlidingView && mAdapter.getPosition(dragInfo) < 0) {
			mDragInfo = (ItemInfo) dragInfo;
			onDragEnter_old(source, x, y, xOffset, yOffset, dragInfo);
		}
	}

	/**
	 * 和网格抽屉一样：拖动图标的左边停在另一个图标中线附近片刻，那个图标亮起，松手就放进文件夹；
	 * 其他位置照常排序。
	 */
	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
		// Offsets are subtracted, so the point is the dragged icon's top-left corner rather than
		// the finger.
		View hover = pointToView(x - xOffset, y - yOffset);
		// No merge is offered onto the dragged item itself, onto views without an item, or when a
		// folder is dragged. For example, with MERGE_ZONE 30 and a hovered icon from left 100 to
		// right 200, the centre is 150, so the dragged icon's left edge must lie between 120 and
		// 180.
		if (hover != null && hover.getTag() instanceof ItemInfo && hover.getTag() != dragInfo
				&& !(dragInfo instanceof UserFolderInfo)
				&& Math.abs(x - xOffset - (hover.getLeft() + hover.getRight()) / 2) <= MERGE_ZONE) {
			// Staying over the same target keeps the pending or armed merge; moving to a new
			// target restarts the 200 ms wait.
			if (hover != mMergeTarget) {
				cancelMerge();
				// a sort scheduled on the way here is dropped, as on leaving the drawer
				super.onDragExit(source, x, y, xOffset, yOffset, dragInfo, null);
				mMergeTarget = hover;
				postDelayed(mPrepareMerge, 200);
			}
			// Returning here skips the parent's reordering while a merge target is hovered.
			return;
		}
		// Outside the merge zone any highlight is dropped and normal reordering resumes.
		cancelMerge();
		super.onDragOver(source, x, y, xOffset, yOffset, dragInfo);
	}

	private void cancelMerge() {
		// Removing the callback stops a highlight that is still pending; the background is
		// restored only when the highlight already ran, since mMergeOldBg is set only then.
		removeCallbacks(mPrepareMerge);
		if (mMergeReady) {
			mMergeTarget.setBackgroundDrawable(mMergeOldBg);
		}
		mMergeReady = false;
		mMergeTarget = null;
	}

	/**
	 * 离开抽屉时取消合成
	 */
	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo, DropTarget dropTarget) {
		cancelMerge();
		super.onDragExit(source, x, y, xOffset, yOffset, dragInfo, dropTarget);
	}

	@Override
	public boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
		// The target must be read before cancelMerge clears it; the parent's drop still runs
		// first, and then the merge moves the item into the folder.
		final View target = mMergeReady ? mMergeTarget : null;
		cancelMerge();
		boolean result = super.onDrop(source, x, y, xOffset, yOffset, dragInfo);
		if (target != null) {
			mergeIntoFolder((ItemInfo) dragInfo, target);
		}
		// The dragged icon was hidden during the drag and is shown again whatever the outcome.
		showItemView(dragInfo);
		return result;
	}

	/**
	 * 放到文件夹上就加入该文件夹，放到应用上就和它一起建成新文件夹（放在它的位置）；都写入数据库。
	 */
	private void mergeIntoFolder(ItemInfo item, View target) {
		final ApplicationsAdapter adapter = (ApplicationsAdapter) mAdapter;
		final ItemInfo dest = (ItemInfo) target.getTag();
		// With change notifications held back, the removes and adds below do not each refresh the
		// view; notifyDataSetChanged at the end refreshes it once.
		adapter.setNotifyOnChange(false);
		adapter.remove(item);
		UserFolderInfo folder;
		if (dest instanceof UserFolderInfo) {
			folder = (UserFolderInfo) dest;
		} else {
			// The index is taken before the app is removed, so the new folder takes exactly its
			// place: an app at index 7 is replaced by a folder at index 7.
			final int index = adapter.getPosition(dest);
			adapter.remove(dest);
			folder = new UserFolderInfo();
			folder.createTime = System.currentTimeMillis();
			folder.title = "文件夹";
			// The folder is stored first so that it has a row id; both apps are then stored with
			// folder.id as their container.
			LauncherModel.addItemToDrawerDatabase(mLauncher, folder, LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER, index, false);
			adapter.add(index, folder);
			folder.add(dest);
			LauncherModel.addOrMoveItemInDrawerDatabase(mLauncher, dest, folder.id, -1);
			Launcher.getModel().addFolderInAppDrawer(folder);
		}
		folder.add(item);
		LauncherModel.addOrMoveItemInDrawerDatabase(mLauncher, item, folder.id, -1);
		// The thumbnail is rebuilt only once both items are in. The target view gets the new
		// closed icon at once, and the adapter's cached view for the folder is dropped so it is
		// built again.
		folder.updateContentThumbnail();
		((IIconTextView) target).setIconDrawable(folder.getCloseIcon());
		adapter.removeCachedView(folder);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
		// Runs after every drop, including one elsewhere, so any highlight is cleared and the
		// hidden icon shown again.
		cancelMerge();
		showItemView(mDragInfo);
		mDragInfo = null;
	}

	/**
	 * 拖动时隐藏的图标在拖动结束后重新显示
	 */
	private void showItemView(Object item) {
		View view = item == null ? null : findViewWithTag(item);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 两页之间按设置的特效画这两页；停在一页上、或循环翻过首尾时照常画
	 */
	@Override
	protected void myDispatchDraw(Canvas canvas) {
		// The page position as a fraction: scrollX 1200 on a 480-wide view gives 2.5, so pages 2
		// and 3 are drawn with the effect. Math.max avoids dividing by a zero width before layout.
		final float scroll = (float) getScrollX() / Math.max(1, getWidth());
		final int left = (int) Math.floor(scroll);
		// A whole number means resting on a page, and left below 0 or past the last page occurs
		// when scrolling wraps around; both use normal drawing.
		if (scroll == left || left < 0 || left + 1 >= getChildCount()) {
			super.myDispatchDraw(canvas);
			return;
		}
		mEffects.drawScreen(canvas, left, getDrawingTime());
		mEffects.drawScreen(canvas, left + 1, getDrawingTime());
	}

	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * 抽屉每次打开时读一次特效设置（特效在桌面菜单里设置）
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Reading here picks up a changed setting each time the drawer's visibility changes.
		mEffects.setFlog(AlmostNexusSettingsHelper.getAppScreenEffects(getContext()));
	}

	@Override
	protected void changeItemIndex(int from, int to) {
		((ApplicationsAdapter) mAdapter).changeItemIndex(from, to);
	}

	/**
	 * 排序完成后把移动范围内各项的新位置写入抽屉数据库；cellX为-1的项没有位置，被拖动的这种项按新位置补记。
	 */
	@Override
	protected void onSwapItem(ItemInfo dragInfo, int startIndex, int targetIndex) {
		final ApplicationsAdapter adapter = (ApplicationsAdapter) mAdapter;
		// Every index between start and target has shifted by one, so all of them are rewritten:
		// moving an item from 2 to 5 updates items 2 to 5, each with cellX equal to its new index.
		final int min = Math.min(startIndex, targetIndex);
		final int max = Math.max(startIndex, targetIndex);
		for (int i = min; i <= max; i++) {
			ItemInfo item = adapter.getItem(i);
			if (item.cellX != -1) {
				item.cellX = i;
				LauncherModel.updateItemInDrawerDatabase(mLauncher, item);
			} else if (item == dragInfo) {
				LauncherModel.addItemToDrawerDatabase(mLauncher, item, LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER, i, false);
			}
		}
	}

	/**
	 * 文件夹在抽屉下方放不下时把页面上移，关闭时移回
	 */
	@Override
	public void animeScroll(int deltaX, int deltaY) {
		// The horizontal page position is never moved here; both deltas feed a single vertical
		// shift.
		scrollBy(0, deltaY - deltaX);
	}
}
