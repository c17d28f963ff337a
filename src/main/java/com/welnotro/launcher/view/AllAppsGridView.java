/*
 * Shows the drawer's apps, folders and tasks in a scrolling grid, launches apps on tap and runs
 * drag-and-drop reordering and folder building inside the grid. A long press starts a drag through
 * DragController. onDragOver then tracks which cell and which side of it the finger is over, and
 * posts a delayed SortRunnable: PreMoveItem slides neighbours and reorders the adapter, while
 * PreCreateFolder highlights a merge target. Near the top or bottom edge it posts ScrollRunnable
 * instead. onDrop commits the result with CreateOrAddToFolder or MoveItem, which write the drawer
 * database and call releaseDrag. mStartPosition, mLastPosition, mSortLocked and mDragInfo carry
 * state between these steps, and mSortLocked blocks hover handling while a shift animation plays.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.adapter.ApplicationsAdapter;
import com.welnotro.launcher.adapter.DragAdapter;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.SimpleAnimationListener;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.common.widget.IconTextLayout;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;
import com.welnotro.launcher.common.widget.SecondOnItemLongClickListener;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.TaskInfo;
import com.welnotro.launcher.model.UserFolderInfo;

/**
 * 应用抽屉的网格视图
 */
public class AllAppsGridView extends GridView implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DragSource, DropTarget, Drawer, UserFolder.AnchorSpace {
	/**
	 * Duration in milliseconds of every neighbour-shifting animation in this view.
	 */
	private static final long ANIMTIME = 150;

	private Launcher mLauncher;
	private DragController mDragger;
	private SecondOnItemLongClickListener mSeconLongClickListener;
	private OnDeleteClickListener mDeleteClickListener;//删除图标点击事件
	/**
	 * Kept so that children laid out later get the same delete-button state as those already
	 * shown.
	 */
	private boolean mInEdit;//编辑模式
	
	/**
	 * Item being dragged; its view is found by tag to make it visible again when the drag ends.
	 */
	private Object mDragInfo;
	private int mNumColumns;//多少列的图标
	private int mHorizontalSpacing;//水平间距
	private int mVerticalSpacing;//垂直间距

	private DragAdapter mAdapter;

	private ScrollRunnable mScrollRunnable;
	/**
	 * 0 for no scroll, -1 for up, 1 for down; ScrollRunnable reads it on every tick, so setting it
	 * to 0 ends the scroll loop.
	 */
	private int mScrollDirection;

	/**
	 * At most one preview is pending or shown at a time; it is cancelled whenever the hovered cell
	 * or side changes.
	 */
	private SortRunnable mSortRunnable;
	private int mLastHoverPosition;//徘徊时的位置
	private boolean mSortLocked;//应用在排序时加锁
	/**
	 * -1 for the left side, 0 for the centre and 1 for the right side; -2 means nothing is
	 * hovered, so the first hover always counts as a change.
	 */
	private int mLastHoverAlign = -2;//徘徊时左上右下的位置
	/**
	 * Updated by PreMoveItem after it moves the item in the adapter, so onDrop can compare it with
	 * mStartPosition to decide whether to persist a move.
	 */
	private int mLastPosition;//上个记录位置，在拖动正常排序时将数据库记录到上一个记录位置
	private int mStartPosition;//在拖动排序时记录初始位置，在包含文件夹排序时将数据库记录到初始位置
	private boolean mDragFromFolder;//从文件夹中拖出的(从文件夹中拖出时此参数为true)
	/**
	 * Milliseconds a hover must stay on one cell side before its preview runs, also used as the
	 * delay before edge scrolling starts.
	 */
	private final long MOVE_DELAY = 200;
	/**
	 * Reused on every drag-over event so that no Rect is allocated per move.
	 */
	private Rect mHoverRect = new Rect();
	/**
	 * The three margins are density-scaled dp values; at density 2 they are 50px, 30px and 40px
	 * respectively.
	 */
	private final int MOVE_ZONE;
	private final int OFFSET;
	private final int VERTICAL_MARGIN;
	
	/**
	 * Code-only constructor: it leaves the column count at the GridView default and makes the grid
	 * focusable.
	 */
	public AllAppsGridView(Context context) {
		super(context);
		MOVE_ZONE = (int) (25 * Utilities.getDensity(context));
		OFFSET = (int) (15 * Utilities.getDensity(context));
		VERTICAL_MARGIN = (int) (20 * Utilities.getDensity(context));
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
	}

	public AllAppsGridView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public AllAppsGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The XML constructor uses 5 columns when the rank setting is "3" and 4 otherwise; unlike
		// the code-only constructor, it does not set focusability.
		if(AlmostNexusSettingsHelper.getFucRankSetting(context).equals("3")){
			mNumColumns = 5;
		} else {
			mNumColumns=4;
		}
		setNumColumns(mNumColumns);
		MOVE_ZONE = (int) (25 * Utilities.getDensity(context));
		OFFSET = (int) (15 * Utilities.getDensity(context));
		VERTICAL_MARGIN = (int) (20 * Utilities.getDensity(context));
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
	}

	/**
	 * 重新addViewInLayout，主要实现编辑后显示删除按钮
	 */
	@Override
	protected boolean addViewInLayout(View child, int index,
			ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		// Every child must implement both IIconTextView and IDeleteView, or these casts throw.
		IIconTextView view = (IIconTextView) child;
		Object itemInfo = view.getTag();
		// Non-system apps, folders and tasks take the current edit flag; every other item, such as
		// a system app, never shows a delete button.
		if (itemInfo instanceof ApplicationInfo
				&& !((ApplicationInfo) itemInfo).isSystemApp) {
			((IDeleteView) child).setInEdit(mInEdit);
		} else if (itemInfo instanceof UserFolderInfo) {
			((IDeleteView) child).setInEdit(mInEdit);
		} else if (itemInfo instanceof TaskInfo) {
			((IDeleteView) child).setInEdit(mInEdit);
		} else {
			((IDeleteView) child).setInEdit(false);
		}
		// Set on each layout pass because GridView reuses child views for different items.
		view.setOnDeleteClickListener(mDeleteClickListener);
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	/**
	 * 点击GRIDVIEW
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Log.d("cwy_view",
				"gridview=" + this.isFocused() + ",view=" + v.isFocused() + ",visibly=" + ((IconTextLayout)v).getChildAt(0).getVisibility());
		// In edit mode, taps on apps do nothing, but taps on folders still open them.
		ItemInfo item = (ItemInfo) parent.getItemAtPosition(position);

		if (item instanceof ApplicationInfo) {
			if (!mInEdit) {
				ApplicationInfo app = (ApplicationInfo) item;
				//点击应用抽屉应用的时候, 把这个应用的使用频率进行 +1
				mLauncher.startActivitySafely(app.intent);//点击应用启动
				// Usage is counted only after the launch request, then saved to the drawer
				// database and recorded as a recent app.
				item.usage++;//ItemInfo增加使用次数
				LauncherModel.addOrUpdateItemInDrawerDatabase(mLauncher, item);//更新抽屉数据库
				Launcher.getModel().addRecentApplication(mLauncher, app);//更新最近使用数据库
			}
		} else if (item instanceof UserFolderInfo) {
			mLauncher.onClick(v);//点击文件夹GridView打开文件夹
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long presses are handled only in touch mode; true is returned in every case, so the long
		// click is always consumed.
		if (view.isInTouchMode()) {
			if (mSeconLongClickListener != null) {
				mSeconLongClickListener.onItemLongClick(parent, view, position, id);
			}
			ItemInfo itemInfo = (ItemInfo) view.getTag();
			// Both position fields start at the pressed index, so a drop without movement writes
			// nothing; the hover fields are reset so the first drag-over posts a fresh preview.
			mDragger.startDrag(view, this, itemInfo, 0);
			mAdapter.setDragInfo(itemInfo);
			mDragInfo = itemInfo;
			mLastHoverPosition = -1;
			mLastHoverAlign = -2;
			mSortLocked = false;
			mLastPosition = position;
			mStartPosition = position;
		}

		return true;
	}

	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	/**
	 * 拖拽完成
	 */
	@Override
	public void onDropCompleted(View target, boolean success) {
		// Clearing the adapter's drag item and showing the hidden view again undo what
		// onItemLongClick and onDragEnter set up.
		mAdapter.setDragInfo(null);
		if (mDragInfo != null) {
			View dragView = findViewWithTag(mDragInfo);
			if (dragView != null) {
				dragView.setVisibility(View.VISIBLE);
			}
			mDragInfo = null;
		}
		mDragFromFolder = false;
	}

	@Override
	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}

	/**
	 * 设置适配器
	 */
	@Override
	public void setAdapter(ArrayAdapter<?> adapter) {
		// The adapter must also be a DragAdapter; other methods additionally cast it to
		// ApplicationsAdapter.
		setAdapter((ListAdapter) adapter);//设置ListAdapter的适配器
		mAdapter = (DragAdapter) adapter;//更新自己内部的适配器
	}

	/**
	 * Paging settings from Drawer have no meaning for a single scrolling grid, so these overrides
	 * are empty.
	 */
	@Override
	public void setNumRows(int numRows) {
	}

	@Override
	public void setPageHorizontalMargin(int margin) {
	}

	@Override
	public void updateAppList() {
		// Refreshes the views only when an adapter is set; the adapter must be an
		// ApplicationsAdapter.
		if (getAdapter() != null) {
			((ApplicationsAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void setInEdit(boolean inEdit) {
		// Visible children are updated directly, and the adapter receives the flag for views it
		// creates later; tasks marked locked keep no delete button.
		int N = getChildCount();
		for (int i = 0; i < N; i++) {
			View child = getChildAt(i);
			Object tag = child.getTag();
			if (tag instanceof ApplicationInfo
					&& !((ApplicationInfo) tag).isSystemApp) {
				((IDeleteView) child).setInEdit(inEdit);
			} else if (tag instanceof UserFolderInfo) {
				((IDeleteView) child).setInEdit(inEdit);
			} else if (tag instanceof TaskInfo
					&& !((TaskInfo) tag).locked) {
				((IDeleteView) child).setInEdit(inEdit);
			} else {
				((IDeleteView) child).setInEdit(false);
			}
		}
		mAdapter.setInEdit(inEdit);
		mInEdit = inEdit;
	}

	@Override
	public void setSecondOnItemLongClickListener(SecondOnItemLongClickListener l) {
		mSeconLongClickListener = l;
	}

	public void setOnDeleteClickListener(OnDeleteClickListener l) {
		mDeleteClickListener = l;
	}

	@Override
	public void setDeleteDrawable(String name) {
	}

	@Override
	public void setPreviewPager(PreviewPager pager) {

	}

	/**
	 * The grid has no preview pager.
	 */
	public PreviewPager getPreviewPager() {

		return null;
	}

	@Override
	public ArrayAdapter<?> getAdapter() {
		return (ArrayAdapter<?>) super.getAdapter();
	}

	@Override
	public void animeScroll(int firstIndex, int lastIndex) {
		// smoothScrollBy takes a pixel distance, so this scrolls by the index difference in pixels
		// over 400 ms.
		smoothScrollBy(lastIndex - firstIndex, 400);
	}

	@Override
	public void setHorizontalSpacing(int horizontalSpacing) {
		super.setHorizontalSpacing(horizontalSpacing);
		mHorizontalSpacing = horizontalSpacing;
	}

	@Override
	public void setVerticalSpacing(int verticalSpacing) {
		super.setVerticalSpacing(verticalSpacing);
		mVerticalSpacing = verticalSpacing;
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		mNumColumns = numColumns;
	}

	@Override
	public void blockLayouts() {
		// under Gridview, no need to block layouts
	}

	/**
	 * 拖动释放
	 */
	@Override
	public boolean onDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		// Stops any edge scrolling, since ScrollRunnable ends when it reads 0.
		mScrollDirection = 0;

		// If a folder preview already showed, the item merges at the hovered cell. Otherwise, if
		// it moved, the move is saved; if not, any pending preview is dropped.
		if (mSortRunnable != null && mSortRunnable instanceof PreCreateFolder
				&& mSortRunnable.isStarted()) {
			final PreCreateFolder preCreateFolder = (PreCreateFolder) mSortRunnable;
			// Posted instead of run inline so the folder change happens after the current drag
			// event returns.
			post(new CreateOrAddToFolder(preCreateFolder.hoverView, mLastHoverPosition, mLastPosition, (ItemInfo) dragInfo));
		} else if (mLastPosition != mStartPosition) {
			post(new MoveItem(mStartPosition, mLastPosition, (ItemInfo) mDragInfo));
		} else if (mSortRunnable != null) {
			mSortRunnable.cancel();
			mSortRunnable = null;
		}

		// not inside folder, let dragcontroller notify drop completed
		if (source != this && !mDragFromFolder) {
			return false;
		}

		// inside folder, handle manually
		mDragFromFolder = false;

		mAdapter.setDragInfo(null);

		if (mDragInfo != null) {
			View dragView = findViewWithTag(mDragInfo);
			if (dragView != null) {
				dragView.setVisibility(View.VISIBLE);
			}
			mDragInfo = null;
		}

		return true;
	}
	
	/**
	 * 从文件夹中拖拽出来
	 */
	@Override
	public void onDragEnter(DragSource source, DropTarget lastTarget, int x, int y,
			int xOffset, int yOffset, Object dragInfo) {
		// Removes the touch offset inside the dragged view, the same adjustment onDragOver makes.
		x = x - xOffset;
		y = y - yOffset;
		// Once an item from a folder has been inserted, a later enter with no previous target does
		// nothing.
		if (lastTarget == null && mDragFromFolder) {
			return;
		}
		if (source instanceof FuncFolderSlidingView) {
			// folder is showing, item is dragged out of folder
			// add the view to alllist if not exist, then
			// switch to alllist
			final ItemInfo dragItem = (ItemInfo) dragInfo;
			// Finds the cell under the point; if none is hit, nearby points are searched.
			int tempIndex = pointToPosition(x, y);
			// 未命中时在周围交替偏移查找位置
			for(int c = 1,d; tempIndex == -1 && c * 5 <= Math.max(getWidth(), getHeight()); c++){
				// Probes alternately around the point with a growing step: c=1 gives -5, c=2 gives
				// +10, c=3 gives -15, on both axes, until some cell is hit or the step passes the
				// view's larger side.
				d = c*(c%2==0?5:-5);
				tempIndex = pointToPosition(x+d, y+d);
			}
			final int hoverIndex = tempIndex;
			if (hoverIndex != -1) {
				final int lastIndex = getLastVisiblePosition();
				final int cols = mNumColumns;
				TranslateAnimation moveToNextEndAnime = null;
				TranslateAnimation moveToLineHeadAnime = null;
				final int firstVisibleIndex = getFirstVisiblePosition();
				View view = null;
				final View child = getChildAt(0);
				final int childWidth = child.getMeasuredWidth() + mHorizontalSpacing;
				final int childHeight = child.getMeasuredHeight() + mVerticalSpacing;
				// Opens a gap at hoverIndex by moving each visible item after it one slot on. With
				// 4 columns, an item at index 7 moves by (-3 × width, +height) to the start of the
				// next row, and every other item moves one width to the right.
				for (int i = hoverIndex; i <= lastIndex; i++) {
					int type = i % cols;// type==cols-1 moves to the next line head, others move to next
					view = getChildAt(i - firstVisibleIndex);
					if (type == cols - 1) {// moveToNextEnd
						if (moveToLineHeadAnime == null) {
						    // 这里如果x坐标也移动，那么在移动的时候因为有缝隙会导致数据与图标不对应
							moveToLineHeadAnime = new TranslateAnimation(
									Animation.ABSOLUTE, 0,
									Animation.ABSOLUTE, (1 - cols) * childWidth,
									Animation.ABSOLUTE, 0,
									Animation.ABSOLUTE, childHeight);
							moveToLineHeadAnime.setDuration(ANIMTIME);
							moveToLineHeadAnime.setFillAfter(true);
						}
						if(view != null)view.startAnimation(moveToLineHeadAnime);
					} else {// moveToNext
						if (moveToNextEndAnime == null) {
							moveToNextEndAnime = new TranslateAnimation(
									Animation.ABSOLUTE, 0,
									Animation.ABSOLUTE, childWidth,
									Animation.ABSOLUTE, 0,
									Animation.ABSOLUTE, 0);
							moveToNextEndAnime.setDuration(ANIMTIME);
							moveToNextEndAnime.setFillAfter(true);
						}
						if(view != null)view.startAnimation(moveToNextEndAnime);
					}

				}
				
				// Both animations share one duration and start together, so one listener on one of
				// them is enough to commit the data change when the slide ends.
				Animation.AnimationListener listener = new SimpleAnimationListener() {
					//动画执行完以后，拖拽完出来的图标显示 (处理方法在里面)
					public void onAnimationEnd(Animation animation) {
						((FuncFolderSlidingView)source).mFolder.removeAndUpdateFolderIcon(dragItem); // 删除文件夹中的元素
						ApplicationsAdapter adapter = (ApplicationsAdapter) getAdapter();
						// The item is placed at the gap, and both hover and last position point to
						// it, so later hovers and the drop treat it as already at that index.
						adapter.add(hoverIndex, dragItem);
						adapter.notifyDataSetChanged();
						mLastHoverPosition = mLastPosition = hoverIndex;
						LauncherModel.moveItemInDrawerDatabase(mLauncher, dragItem,
								LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER, hoverIndex);// 把拖拽出来图标移动到抽屉的hoverIndex位置
						mSortLocked = false;
					}
				};
				
				if (moveToNextEndAnime != null) {
					moveToNextEndAnime.setAnimationListener(listener);
				} else if (moveToLineHeadAnime != null) {
					moveToLineHeadAnime.setAnimationListener(listener);
				}

				if (moveToNextEndAnime != null) {
				    //动画执行，根据动画执行的结果处理下一步图标显示
					moveToNextEndAnime.start();
				}
				if (moveToLineHeadAnime != null) {
				    //动画执行，根据动画执行的结果处理下一步图标显示
					moveToLineHeadAnime.start();
				}
				
				// Both animations are null only when hoverIndex lies past the last visible
				// position, so the loop made nothing; no drag state is set then.
				if (moveToNextEndAnime == null && moveToLineHeadAnime == null) {// 没有动画，则不拖拽
				    return;
				}
				// Sorting stays locked until the listener above has inserted the item.
				mDragFromFolder = true;
				mSortLocked = true;
				mDragInfo = dragItem;
				mAdapter.setDragInfo(dragItem);
			}
		}
	}

	/**
	 * 根据当前坐标处理拖拽时的动画绘制
	 */
	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
		x = x - xOffset;
		y = y - yOffset;
		// The top zone is checked against both the offset-adjusted y and the raw touch y.
		if(y < MOVE_ZONE || y + yOffset< MOVE_ZONE){
			// 拖拽到上边时，需要向前滚动
			if(mScrollDirection != -1){
				mScrollRunnable = new ScrollRunnable();
				postDelayed(mScrollRunnable, MOVE_DELAY);
				mScrollDirection = -1;
			}
			return;
		} else if (y + MOVE_ZONE > getMeasuredHeight()){
			// 拖拽到下边时，需要向后滚动
			if(mScrollDirection != 1){
				mScrollRunnable = new ScrollRunnable();
				postDelayed(mScrollRunnable, MOVE_DELAY);
				mScrollDirection = 1;
			}
			return;
		} else if (mSortLocked) { // 在排序布局过程中无效
			return;
		} else {
			if (mScrollRunnable != null) {
				removeCallbacks(mScrollRunnable);
				mScrollRunnable = null;
			}
		}
		mScrollDirection = 0;
		
		// Hovering over empty space or the item's own current slot cancels any preview and clears
		// the hover state, so coming back to a cell posts a new one.
		final int hoverPosition = pointToPosition(x, y);
		if (hoverPosition == AdapterView.INVALID_POSITION
				|| hoverPosition == mLastPosition) {
			if (mSortRunnable != null) {
				mSortRunnable.cancel();
			}
			mLastHoverPosition = AdapterView.INVALID_POSITION;
			mLastHoverAlign = -2;
			return;
		}

		final Rect r = mHoverRect;
		// Adapter positions are turned into child indices by subtracting the first visible
		// position.
		final View child = getChildAt(hoverPosition -getFirstVisiblePosition());
		child.getHitRect(r);
		r.top += VERTICAL_MARGIN;
		r.bottom -= VERTICAL_MARGIN;
		final int centerX = r.centerX();
		// dragpart is by center, hover part is by side
		final int hoverAlign = (x - centerX - OFFSET > 0 ? 1 : 0) + (x - centerX + OFFSET < 0 ? -1 : 0);

		// only prepare a new sort when the hover position or side changed
		if (hoverPosition != mLastHoverPosition
				|| hoverAlign != mLastHoverAlign) {
			SortRunnable sortPreparer = null;
			if (mSortRunnable != null) {
				mSortRunnable.cancel();
				mSortRunnable = null;
			}

			// A centre hover prepares a folder merge unless the dragged item's type is 2; a side
			// hover prepares a move.
			if (hoverAlign == 0) {
				if (((ItemInfo)dragInfo).itemType != 2) {
					sortPreparer = new PreCreateFolder(child);
				}
			} else if (hoverAlign != -2) {
				sortPreparer = new PreMoveItem(mLastPosition, hoverPosition, hoverAlign);
			}

			if (sortPreparer != null) {
				// The preview runs only if the hover stays on this cell side for MOVE_DELAY ms;
				// any change before then cancels it.
				postDelayed(sortPreparer, MOVE_DELAY);// 特定时间要处理的任务
				mSortRunnable = sortPreparer;
			}
		}
		mLastHoverPosition = hoverPosition;
		mLastHoverAlign = hoverAlign;
	}
	
	
	/**
	 * 处理完拖拽动画动作后还原坐标数据等信息
	 */
	private void releaseDrag() {
		// Called at the end of MoveItem and CreateOrAddToFolder to drop the preview and hover
		// state, leaving no last position until the next long press.
		if (mSortRunnable != null) {
			mSortRunnable.cancel();
			mSortRunnable = null;
		}
		mLastHoverPosition = AdapterView.INVALID_POSITION;
		mLastHoverAlign = -2;
		mLastPosition = AdapterView.INVALID_POSITION;
		this.clearFocus();
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo, DropTarget dragTo) {
		// Leaving the grid stops edge scrolling and undoes any pending or shown preview.
		mScrollDirection = 0;

		if (mSortRunnable != null) {
			mSortRunnable.cancel();
			mSortRunnable = null;
		}

		// Shows the original view again when the drag moves on to a MoveZone.
		if (dragTo != null && dragTo instanceof MoveZone) {
			View dragView = findViewWithTag(mDragInfo);
			if (dragView != null) {
				dragView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
		// Every drop is accepted, whatever the source or item.
		return true;
	}

	/**
	 * Reposts itself every 10 ms and scrolls 20 px each time; upward scrolling stops at the top
	 * (offset 0), and downward scrolling runs until mScrollDirection changes.
	 */
	private class ScrollRunnable implements Runnable {
		@Override
		public void run() {
			switch (mScrollDirection) {
			case 1:
				postDelayed(this, 10);
				smoothScrollBy(20, 15);
				break;
			case -1:
				if(computeVerticalScrollOffset() > 0){
					postDelayed(this, 10);
					smoothScrollBy(-20, 15);
				}
				break;
			default:
				removeCallbacks(this);
				break;
			}
		}
	}

	/**
	 * 图标位置移动
	 */
	private class MoveItem implements Runnable {
		private final int startPosition;
		private final int hoverPosition;
		private final ItemInfo dragInfo;

		public MoveItem(int start, int hover, ItemInfo itemInfo) {
			startPosition = start;
			hoverPosition = hover;
			dragInfo = itemInfo;
		}

		/**
		 * Writes a finished move to the drawer database. The adapter was already reordered by
		 * PreMoveItem, so only the stored cellX values need updating here.
		 */
		@Override
		public void run() {
			final ApplicationsAdapter adapter = (ApplicationsAdapter) getAdapter();
			final int start = startPosition;
			final int hover = hoverPosition;
			final ItemInfo dragItem = dragInfo;
			// A cellX of -1 takes the insert path at the new position; any other value is
			// overwritten with the new index.
			if (dragItem.cellX == -1) {
				LauncherModel.addItemToDrawerDatabase(mLauncher, dragItem,
						LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER, hover,
						false);
			} else {
				dragItem.cellX = hover;
				LauncherModel.updateItemInDrawerDatabase(mLauncher, dragItem);
			}

			// Moving up from 5 to 2 shifts the items now at 3, 4 and 5 one cell later; items whose
			// cellX is -1 are skipped.
			if (start > hover) {
				ItemInfo item = null;
				for (int i = hover + 1; i <= start; i++) {
					item = adapter.getItem(i);
					if (item.cellX != -1) {
						item.cellX += 1;
						LauncherModel.updateItemInDrawerDatabase(mLauncher,
								item);
					}
				}
			} else {
				ItemInfo item = null;
				// Moving down from 2 to 5 shifts the items now at 2, 3 and 4 one cell earlier.
				for (int i = start; i < hover; i++) {
					item = adapter.getItem(i);
					if (item.cellX != -1) {
						item.cellX -= 1;
						LauncherModel.updateItemInDrawerDatabase(mLauncher,
								item);
					}
				}
			}
			releaseDrag();
		}
	}

	private class CreateOrAddToFolder implements Runnable {
		private final View hoverView;
		private final int hoverPosition;
		private final int lastPosition;
		private final ItemInfo dragItem;

		public CreateOrAddToFolder(View view, int hover, int last, ItemInfo dragged) {
			hoverView = view;
			hoverPosition = hover;
			lastPosition = last;
			dragItem = dragged;
		}

		@Override
		public void run() {
			final ApplicationsAdapter adapter = (ApplicationsAdapter) getAdapter();
			// Turns off automatic refresh so the removes and adds below update the views only when
			// the close-gap animation ends.
			adapter.setNotifyOnChange(false);
			final int lastIndex = lastPosition;
			final int lastVisible = getLastVisiblePosition();
			ItemInfo item;

			// put into destination database
			item = dragItem;
			// check item type
			ItemInfo destItem = (ItemInfo) hoverView.getTag();
			// When dropped on a folder, the item leaves the grid, joins the folder and is stored
			// under the folder's id at position -1, and the folder icon is redrawn.
			if (destItem instanceof UserFolderInfo) {
				adapter.remove(item);
				UserFolderInfo folder = (UserFolderInfo) destItem;
				folder.add(item);
				folder.updateContentThumbnail();
				LauncherModel.addOrMoveItemInDrawerDatabase(mLauncher,
						item, folder.id, -1);
				IIconTextView iconView = (IIconTextView)hoverView;
				iconView.setIconDrawable(folder.getCloseIcon());
			} else {
				adapter.remove(item);
				adapter.remove(destItem);

				// Removing the dragged item first moves later items back by one; with last 2 and
				// hover 5, cindex is 4, and with last 3 and hover 1, cindex stays 1.
				final int cindex = hoverPosition + (hoverPosition > lastPosition ? -1 : 0);
				UserFolderInfo folder = new UserFolderInfo();
				folder.createTime = System.currentTimeMillis();
				folder.title = "文件夹";
				// The new folder is stored in the drawer before its two items are moved into it
				// under the folder's id.
				LauncherModel.addItemToDrawerDatabase(mLauncher, folder,
						LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER,
						cindex, false);
				folder.add(item);
				folder.add(destItem);
				LauncherModel.addOrMoveItemInDrawerDatabase(mLauncher,
						item, folder.id, -1);
				LauncherModel.addOrMoveItemInDrawerDatabase(mLauncher,
						destItem, folder.id, -1);
				Launcher.getModel().addFolderInAppDrawer(folder);
				folder.updateContentThumbnail();
				IIconTextView iconView = (IIconTextView)hoverView;
				iconView.setIconDrawable(folder.getCloseIcon());
				adapter.add(cindex, folder);
			}

			// get animation
			final int cols = mNumColumns;
			final TranslateAnimation moveToNextEndAnime;
			final TranslateAnimation moveToLineHeadAnime;

			final int firstVisibleIndex = getFirstVisiblePosition();
			View view;
			final View child = getChildAt(0);
			final int childWidth = child.getMeasuredWidth()
					+ mHorizontalSpacing;
			final int childHeight = child.getMeasuredHeight()
					+ mVerticalSpacing;
			moveToNextEndAnime = new TranslateAnimation(Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, -childWidth, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0);
			moveToNextEndAnime.setDuration(ANIMTIME);
			moveToNextEndAnime.setFillAfter(true);
			moveToLineHeadAnime = new TranslateAnimation(Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, (cols - 1) * childWidth,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -childHeight);
			moveToLineHeadAnime.setDuration(ANIMTIME);
			moveToLineHeadAnime.setFillAfter(true);

			boolean moveToNextEndExist = false;
			boolean moveToLineHeadExist = false;
			// Closes the dragged item's old slot: items in column 0 move to the end of the
			// previous row, and the others move one width to the left.
			for (int i = lastIndex + 1; i <= lastVisible; i++) {
				final int nextType = i % cols;
				view = getChildAt(i - firstVisibleIndex);

				if (view != null) {
					if (nextType == 0) {
						view.startAnimation(moveToLineHeadAnime);
						moveToLineHeadExist = true;
					} else {
						view.startAnimation(moveToNextEndAnime);
						moveToNextEndExist = true;
					}
				}
			}

			// The adapter changes above were made with notify off, so the grid shows them only
			// when this listener runs.
			Animation.AnimationListener listener = new SimpleAnimationListener() {
				//执行完动画，View内容的变化，就是处理app的数据(上面执行的只是动画)
				public void onAnimationEnd(Animation animation) {
					adapter.notifyDataSetChanged();
				}
			};

			// Only one animation gets the listener, so the grid refreshes once.
			if (moveToNextEndExist) {
				moveToNextEndAnime.setAnimationListener(listener);
			} else if (moveToLineHeadExist) {
				moveToLineHeadAnime.setAnimationListener(listener);
			}

			moveToNextEndAnime.start();
			moveToLineHeadAnime.start();

			// Drag state is cleared right away, without waiting for the animation to end.
			releaseDrag();
		}
	}

	/**
	 * Delayed hover preview. cancel stops a queued run from doing anything, undoes any visual
	 * change and unposts it; isStarted tells onDrop whether the preview actually ran.
	 */
	private interface SortRunnable extends Runnable {
		void reset();

		boolean isStarted();

		void cancel();
	}

	private class PreCreateFolder implements SortRunnable {
		/**
		 * Folder-merge preview: it gives a hovered app a folder-base background, or shows a
		 * hovered folder's open icon, and keeps the old drawable in oldBg so reset can restore it.
		 */
		private final View hoverView;
		private boolean created;
		private Drawable oldBg;
		private boolean stop;

		public PreCreateFolder(View view) {
			hoverView = view;
		}

		@Override
		public void run() {
			if (!stop) {
				final ItemInfo item = (ItemInfo)hoverView.getTag();
				if (item instanceof ApplicationInfo) {
					oldBg = hoverView.getBackground();
					hoverView.setBackgroundDrawable(ThemeResource.getBgDrawable("folder_base"));
				} else if (item instanceof UserFolderInfo) {
					IIconTextView itv = (IIconTextView)hoverView;
					oldBg = itv.getIconDrawable();
					itv.setIconDrawable(((UserFolderInfo)item).getOpenIcon());
				}
				created = true;
			}
		}

		@Override
		public void reset() {
			// Undoes the change only if run applied it, and the tag is read again to choose
			// background or icon.
			if (created) {
				final ItemInfo item = (ItemInfo)hoverView.getTag();
				if (item instanceof ApplicationInfo) {
					hoverView.setBackgroundDrawable(oldBg);
				} else if (item instanceof UserFolderInfo) {
					((IIconTextView)hoverView).setIconDrawable(oldBg);
				}
				created = false;
			}
		}

		@Override
		public boolean isStarted() {
			return created;
		}

		@Override
		public void cancel() {
			stop = true;
			reset();
			removeCallbacks(this);
		}
	}

	private class PreMoveItem implements SortRunnable {
		/**
		 * Move preview: it animates the items between the dragged item's slot and the target, then
		 * reorders the adapter at once so the gap follows the finger.
		 */
		private final int startPosition;
		private final int hoverPosition;
		private boolean started;// 开始排序
		private final int align;
		private boolean stop;// 停止排序

		public PreMoveItem(int start, int hover, int responseDiv) {
			startPosition = start;
			hoverPosition = hover;
			align = responseDiv;
		}

		@Override
		public void run() {
			// start translate
			if (!stop) {
				started = true;
				final int start = startPosition;
				final int hover = hoverPosition;
				View view;
				int end = -1;
				// Left side of a later cell goes before it: start 2 and hover 6 give end 5. Right
				// side of an earlier cell goes after it: start 6 and hover 2 give end 3. When end
				// equals start, nothing happens.
				if (align == -1) {
					end = hover + (start < hover ? -1 : 0);
				} else if (align == 1) {
					end = hover + (start < hover ? 0 : 1);
				}

				final int cols = mNumColumns;
				TranslateAnimation moveToNextEndAnime = null;
				TranslateAnimation moveToLineHeadAnime = null;
				final int firstVisibleIndex = getFirstVisiblePosition();
				final View child = getChildAt(0);
				final int childWidth = child.getMeasuredWidth() + mHorizontalSpacing;
				final int childHeight = child.getMeasuredHeight() + mVerticalSpacing;
				final ApplicationsAdapter adapter = (ApplicationsAdapter) getAdapter();

				Animation.AnimationListener listener = new SimpleAnimationListener() {
					public void onAnimationEnd(Animation animation) {
						adapter.notifyDataSetChanged();
						mSortLocked = false;
					}
				};

				// Moving up: items from end to start-1 each move one slot forward, and items in
				// the last column go to the start of the next row.
				if (start > end) {				//向上移动,只要移动到最后一列最后一行边缘转到下一行
					for (int i = end; i < start; i++) {
						final int type = i % cols;
						if (type == cols - 1) { // type change line, need change line to next line
							if (moveToLineHeadAnime == null) {
								moveToLineHeadAnime = new TranslateAnimation(Animation.ABSOLUTE, 0,
													Animation.ABSOLUTE, (1 - cols) * childWidth,
													Animation.ABSOLUTE, 0,
													Animation.ABSOLUTE, childHeight);
								moveToLineHeadAnime.setFillAfter(true);
								moveToLineHeadAnime.setDuration(ANIMTIME);
							}
							view = getChildAt(i - firstVisibleIndex);
							if(view != null)view.startAnimation(moveToLineHeadAnime);
						} else {
							if (moveToNextEndAnime == null) {
								moveToNextEndAnime = new TranslateAnimation(Animation.ABSOLUTE, 0,
										  Animation.ABSOLUTE, childWidth,
										  Animation.ABSOLUTE, 0,
										  Animation.ABSOLUTE, 0);
								moveToNextEndAnime.setFillAfter(true);
								moveToNextEndAnime.setDuration(ANIMTIME);
							}
							view = getChildAt(i - firstVisibleIndex);
							if(view != null)view.startAnimation(moveToNextEndAnime);
						}
					}
				} else if (start < end) {
					// Moving down: items from start+1 to end each move one slot back, and items in
					// column 0 go to the end of the previous row.
					for (int i = end; i > start; i--) {
						final int type = i % cols;
						if (type == 0) { // type change line, need change line to next line
							if (moveToLineHeadAnime == null) {
								moveToLineHeadAnime = new TranslateAnimation(Animation.ABSOLUTE, 0,
													Animation.ABSOLUTE, (cols - 1) * childWidth,
													Animation.ABSOLUTE, 0,
													Animation.ABSOLUTE, -childHeight);
								moveToLineHeadAnime.setFillAfter(true);
								moveToLineHeadAnime.setDuration(ANIMTIME);
							}
							view = getChildAt(i - firstVisibleIndex);
							if(view != null)view.startAnimation(moveToLineHeadAnime);
						} else {
							if (moveToNextEndAnime == null) {
								moveToNextEndAnime = new TranslateAnimation(Animation.ABSOLUTE, 0,
										  Animation.ABSOLUTE, -childWidth,
										  Animation.ABSOLUTE, 0,
										  Animation.ABSOLUTE, 0);
								moveToNextEndAnime.setFillAfter(true);
								moveToNextEndAnime.setDuration(ANIMTIME);
							}
							view = getChildAt(i - firstVisibleIndex);
							if(view != null)view.startAnimation(moveToNextEndAnime);
						}
					}
				} else {
					return;
				}

				// The lock stops drag-over handling until the single attached listener refreshes
				// the grid and clears it.
				if(moveToNextEndAnime != null){
					moveToNextEndAnime.setAnimationListener(listener);
					moveToNextEndAnime.start();
					mSortLocked = true;
				}
				if(moveToLineHeadAnime != null){
					if(moveToNextEndAnime == null){
						moveToLineHeadAnime.setAnimationListener(listener);
					}
					moveToLineHeadAnime.start();
					mSortLocked = true;
				}

				// 拖拽中动画执行实时dragview对应的数据变化
				adapter.changeItemIndex(start, end);
				mLastPosition = end;
			}
		}

		@Override
		public void reset() {
		}

		@Override
		public boolean isStarted() {
			return started;
		}

		@Override
		public void cancel() {
			stop = true;
			reset();
			removeCallbacks(this);
		}
	}
}
