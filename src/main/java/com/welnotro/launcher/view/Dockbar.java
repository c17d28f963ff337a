/*
 * Implements a paged dock bar of icon cells that scrolls between pages, takes drag-and-drop of
 * applications, actions and folders, and stores changes through LauncherModel. onLayout builds
 * mNumPage pages of mNumCells cells once, and each cell keeps its ItemInfo as its tag, a null tag
 * marking an empty add slot. Touches pass through onInterceptTouchEvent and onTouchEvent to drag
 * the pages; OnFling and snapScroll pick the page to settle on, and computeScroll with
 * dispatchDraw handles looping past either end. Drags start in onLongClick, onDragOver previews
 * them as an icon swap, and onDrop commits them to the database, the model and the cell views.
 * mLauncher and mDragger, set through setLauncher and setDragger, are used by the touch, click and
 * drag handling.
 */
package com.welnotro.launcher.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;
import android.widget.Toast;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ActionList;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.common.widget.LineLayout;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LiveFolderInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import java.net.URISyntaxException;

public class Dockbar extends ViewGroup implements View.OnLongClickListener,
		DropTarget, DragController.DragListener, DragSource, FlingGesture.FlingListener,
		OnDeleteClickListener, View.OnClickListener {
	private static final String TAG = "Dockbar";
	
	/**
	 * Owning launcher: it supplies the context for database calls, dialogs, edit mode and the
	 * locked flags, and it is the click listener of filled cells.
	 */
	private Launcher mLauncher;
	
	private static final int HORIZONTAL = 1;
	private static final int VERTICAL = 0;
	
	/**
	 * HORIZONTAL pages scroll along x and split the width into cells; VERTICAL pages use y and
	 * split the height.
	 */
	private int mOrientation = HORIZONTAL;
	
	/**
	 * When set, the next onLayout with changed bounds rebuilds all pages and then clears it, so
	 * later layouts keep the existing cells.
	 */
	private boolean mNumPageChanged;

	private int mNumPage = 3;

	/**
	 * Cell sizes start from these defaults or from the XML attributes, and onMeasure then replaces
	 * them with values derived from the measured size.
	 */
	private int mNumCells = 5;
	private int mCellWidth = 36;
	private int mCellHeight = 36;
	private int mCellPadding;
	/**
	 * Inset in pixels before the first cell along the scroll axis; findItemDropPos and onMeasure
	 * subtract it.
	 */
	private int mPadding = 0;
	private int mPageWidth;
	private int mPageHeight;
	
	private boolean mInEdit;
	
	/**
	 * Index, within the current page, of the cell that an add dialog or activity result will fill;
	 * onClick and onLongClick set it before the dialog shows.
	 */
	private int mAddIndex;
	
	/**
	 * Icon for empty cells; it also stands in the dragged cell and on a hovered target during a
	 * drag preview.
	 */
	private Drawable mAddDrawable;
	
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private static final int TOUCH_STATE_DOWN = 2;
    
    /**
     * REST lets children receive touches; SCROLLING makes onInterceptTouchEvent take the gesture
     * and onTouchEvent move the pages.
     */
    private int mTouchState = TOUCH_STATE_REST;
    
	private float mLastMotionX;
	private float mLastMotionY;
	
	private int mTouchSlop;

	/**
	 * Duration in milliseconds of every snap animation.
	 */
	private final int mScrollingSpeed = 600;
	
	private Scroller mScroller;
	private final FlingGesture mFlingGesture = new FlingGesture();
	
	private int mCurrentPage = 0;
	/**
	 * Page a snapToPage animation is heading to, or INVALID_SCREEN when none; with looping it may
	 * be -1 or mNumPage, which computeScroll wraps.
	 */
	private int mNextPage = -2;
	private static final int INVALID_SCREEN = -2;
	
	/**
	 * Item and view being dragged, recorded in onDragStart and cleared in onDragEnd; the view is
	 * only recorded for desktop or dock sources.
	 */
	private ItemInfo mOriginalInfo;
	private IIconTextView mOriginalView;
	
	/**
	 * Cell whose icon onDragOver has changed for the swap preview, kept so it can be restored when
	 * the hover moves on or the drag leaves.
	 */
	private ItemInfo mLastTargetInfo;
	private IIconTextView mLastTargetView;
	
	/**
	 * Dock cell a drag started from; onDropCompleted uses it to clear or restore that cell.
	 */
	private View mDragView;
	
	private Object mTagPopup;
	
	private DragController mDragger;
	
	private boolean mLoop;
	
	public Dockbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Dockbar(Context context) {
		super(context);
	}

	public Dockbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setChildrenDrawingCacheEnabled(false);
		setChildrenDrawnWithCacheEnabled(false);
		setHapticFeedbackEnabled(true);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Dockbar, defStyle, 0);
		
        // Attributes are read by index into R.styleable.Dockbar: 2 orientation, 3 cell count, 0
        // and 1 cell width and height, and 4 padding with 20 pixels as fallback.
        mOrientation = a.getInt(2, mOrientation);
		mNumCells = a.getInt(3, mNumCells);
		mCellWidth = (int) a.getDimension(0, mCellWidth);
		mCellHeight = (int) a.getDimension(1, mCellHeight);
		mPadding = (int) a.getDimension(4, 20);

		mScroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		
		mFlingGesture.setListener(this);
		
		// The page count comes from settings, and mNumPageChanged makes the first onLayout build
		// that many pages.
		mNumPage = AlmostNexusSettingsHelper.getDockbarPage(getContext());
		mNumPageChanged = true;
		
		setFocusable(true);
	    setFocusableInTouchMode(true);
	    
	    mAddDrawable = ThemeResource.getIcDrawable("dockbar_add");
	    mAddDrawable = ThemeResource.createActionIcon(mAddDrawable);
	    
	    // Looping is only turned on with more than one page, since one page has nothing to wrap
	    // to.
	    boolean loop = AlmostNexusSettingsHelper.getDockbarLoop(getContext());
	    loop = loop && mNumPage > 1;
	    
	    mLoop = loop;
	}

	public boolean isLoop() {
		// Rechecks the page count, because setLoop stores its argument unchanged.
		return mLoop && mNumPage > 1;
	}
	
	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {

		// Only application, action and user-folder items are accepted; live folders and other
		// types are refused before onDrop runs.
		final boolean result = dragInfo instanceof ApplicationInfo
				|| dragInfo instanceof ActionInfo || dragInfo instanceof UserFolderInfo;

		return result;
	}

	public Rect estimateDropLocation(DragSource source, int x, int y,
			int xOffset, int yOffset, Object dragInfo, Rect recycle) {
		return null;
	}

	/**
	 * Gives the cell index along the scroll axis, truncated. With mPadding 20 and mCellWidth 88,
	 * x=200 gives 180/88=2.04, so cell 2; x=500 gives 5.45, clamped to 4 with five cells. A point
	 * left of the padding by less than a cell truncates toward zero and also gives 0.
	 */
	private int findItemDropPos(int x, int y) {
		int xCount =  (int) (mOrientation == HORIZONTAL ?
				(float)(x - mPadding) / mCellWidth : (float)(y - mPadding) / mCellHeight);
		if (xCount >= mNumCells) {
			xCount = mNumCells - 1;
		}
		return xCount;
	}
	
	@Override
	public boolean onDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		LauncherModel model = Launcher.getModel();
		ItemInfo srcinfo = (ItemInfo) dragInfo;
		boolean result = false;

		// Only the listed item type codes are handled, and any other code leaves result false;
		// elsewhere in this class code 2 is cast to UserFolderInfo and code 5 to ActionInfo.
		switch (srcinfo.itemType) {
		case 0:
		case 1:
		case 2:
		case 5:
			final int targetPos = findItemDropPos(x, y);
			final IIconTextView targetView = getCellView(mCurrentPage, targetPos);
			final ItemInfo targetInfo = (ItemInfo) targetView.getTag();
			// An ActionInfo with actionId 0 in cell 2 of page 0 is pinned and can't be replaced,
			// so the drop is refused and the source view is restored.
			if (targetPos == 2 && mCurrentPage == 0 && targetInfo instanceof ActionInfo
					&& ((ActionInfo) targetInfo).actionId == 0) {
				result = false;
				releaseDragView();
				break;
			}
			final long srccontainer = srcinfo.container;
			final int srcx = srcinfo.cellX;
			final int srcy = srcinfo.cellY;
			final int srcscreen = srcinfo.screen;
			// Dropping an item on its own cell changes nothing; the false result makes
			// onDropCompleted put it back.
			if (targetInfo == srcinfo) {
				result = false;
				break;
			}
			
			// From the desktop, a dock item at the target is swapped back to the desktop at the
			// source's screen and cell, and the source takes the dock cell.
			if (srccontainer == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP) {
				if (targetInfo != null) {
					if (targetInfo instanceof UserFolderInfo) {
						final UserFolderInfo folderInfo = (UserFolderInfo) targetInfo;
						if (srcinfo instanceof ApplicationInfo || srcinfo instanceof ActionInfo) {
							// The folder already holds this item. The hover previews are undone:
							// the folder and the dragged view get their own icon and name back.
							if (folderInfo.contents.contains(srcinfo)) {
								Toast.makeText(mLauncher, "已包含该程序！",
										Toast.LENGTH_SHORT).show();
								releaseTargetView();
								releaseDragView();
								result = false;
								break;
							} else {
								LauncherModel.moveItemInDesktopDatabase(mLauncher,
										srcinfo, folderInfo.id, 0, 0, 0);
								folderInfo.add(srcinfo);
								folderInfo.updateContentThumbnail();
								targetView.setIconDrawable(folderInfo.getCloseIcon());
							}
						} else if (srcinfo instanceof UserFolderInfo) {
							// Folder onto folder swaps them: the dock folder goes to the desktop
							// at the source position and the dragged folder takes its dock cell.
							LauncherModel.moveItemInDesktopDatabase(mLauncher, targetInfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP, srcscreen, srcx,
									srcy);
							model.removeDockbarItem(targetInfo);
							model.addDesktopItem(targetInfo);
							mLauncher.getWorkspace().addInScreen(srcscreen, targetInfo);
							
							LauncherModel.moveItemInDesktopDatabase(mLauncher, srcinfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
									targetPos, -1);
							model.addDockbarItem(srcinfo);
							setItemInDockbar(srcinfo);
						}
					} else {
						// A target with actionId -1 is a placeholder, so it is deleted instead of
						// being moved to the desktop.
						if (targetInfo instanceof ActionInfo
								&& ((ActionInfo) targetInfo).actionId == -1) {
							LauncherModel.deleteItemFromDesktopDatabase(mLauncher, targetInfo);
							model.removeDockbarItem(targetInfo);
							
							LauncherModel.moveItemInDesktopDatabase(mLauncher, srcinfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
									targetPos, -1);
							model.addDockbarItem(srcinfo);
							setItemInDockbar(srcinfo);
						} else {
							LauncherModel.moveItemInDesktopDatabase(mLauncher, targetInfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP, srcscreen, srcx,
									srcy);
							model.removeDockbarItem(targetInfo);
							model.addDesktopItem(targetInfo);
							final Workspace workspace = mLauncher.getWorkspace();
							workspace.addInScreen(srcscreen, targetInfo);
							final CellLayout cellLayout = (CellLayout) workspace.getChildAt(srcscreen);
							cellLayout.lockViewMap();
							
							LauncherModel.moveItemInDesktopDatabase(mLauncher, srcinfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
									targetPos, -1);
							model.addDockbarItem(srcinfo);
							setItemInDockbar(srcinfo);
						}
					}
				} else {
					LauncherModel.moveItemInDesktopDatabase(mLauncher, srcinfo,
							LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
							targetPos, -1);
					model.addDockbarItem(srcinfo);
					setItemInDockbar(srcinfo);
				}
				// Each desktop move that gets this far ends edit mode; the early break for an item
				// already in the folder skips it.
				mLauncher.exitEditModeIfNeed();
			} else if (srccontainer == LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR) {
				if (targetInfo != null) {
					if (targetInfo instanceof UserFolderInfo) {
						final UserFolderInfo folderInfo = (UserFolderInfo) targetInfo;
						if (srcinfo instanceof ApplicationInfo || srcinfo instanceof ActionInfo) {
							if (folderInfo.contents.contains(srcinfo)) {
								Toast.makeText(mLauncher, "已包含该程序！",
										Toast.LENGTH_SHORT).show();
								if (mOriginalView != null) {
									mOriginalView.setIconDrawable(srcinfo.getIcon());
								}
								releaseTargetView();
								result = false;
								break;
							} else {
								LauncherModel.addOrMoveItemInDesktopDatabase(mLauncher,
										srcinfo, folderInfo.id, 0, 0, 0);
								folderInfo.add(srcinfo);
								folderInfo.updateContentThumbnail();
								targetView.setIconDrawable(folderInfo.getCloseIcon());
								model.removeDockbarItem(srcinfo);
								
								// The source has joined the folder, so its old dock cell becomes
								// an empty slot.
								releaseCellView(mCurrentPage, srcx);
							}
						} else if (srcinfo instanceof UserFolderInfo) {
							LauncherModel.addOrMoveItemInDesktopDatabase(mLauncher, targetInfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
									srcx, -1);
							LauncherModel.addOrMoveItemInDesktopDatabase(mLauncher, srcinfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
									targetPos, -1);
							setItemInDockbar(targetInfo);
							setItemInDockbar(srcinfo);
						}
						mLauncher.exitEditModeIfNeed();
					} else {
						if (targetInfo != srcinfo) {
							// The target moves to the source cell first, then the source to the
							// target cell; setItemInDockbar places each item by the screen and
							// cellX fields of its info.
							LauncherModel.moveItemInDesktopDatabase(mLauncher, targetInfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
									srcx, -1);
							LauncherModel.moveItemInDesktopDatabase(mLauncher, srcinfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
									targetPos, -1);
							setItemInDockbar(targetInfo);
							setItemInDockbar(srcinfo);
							mLauncher.exitEditModeIfNeed();
						} else {
							setItemInDockbar(srcinfo);
						}
					}
				} else {
					// Moving into an empty cell frees the old cell on srcscreen before the item is
					// drawn in the new one.
					releaseCellView(srcscreen, srcx);
					LauncherModel.moveItemInDesktopDatabase(mLauncher, srcinfo,
							LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
							targetPos, -1);
					setItemInDockbar(srcinfo);
				}
			} else {
				if (targetInfo != null) {
					if (targetInfo instanceof UserFolderInfo) {
						final UserFolderInfo folderInfo = (UserFolderInfo) targetInfo;
						if (srcinfo instanceof ApplicationInfo || srcinfo instanceof ActionInfo) {
							LauncherModel.addOrMoveItemInDesktopDatabase(mLauncher,
									srcinfo, folderInfo.id, 0, 0, 0);
							folderInfo.add(srcinfo);
							folderInfo.updateContentThumbnail();
							targetView.setIconDrawable(folderInfo.getCloseIcon());
						} else if (srcinfo instanceof UserFolderInfo) {
							// Folder onto folder replaces the dock folder, removing it through
							// deleteUserFolderFromDatabase before the dragged folder is stored in
							// its cell.
							LauncherModel.deleteUserFolderFromDatabase(mLauncher, (UserFolderInfo) targetInfo);
							LauncherModel.addOrMoveItemInDesktopDatabase(mLauncher, srcinfo,
									LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
									targetPos, -1);
							model.removeDockbarItem(targetInfo);
							model.addDockbarItem(srcinfo);
							setItemInDockbar(srcinfo);
						}
					} else {
						LauncherModel.deleteItemFromDatabase(mLauncher, targetInfo);
						LauncherModel.addOrMoveItemInDesktopDatabase(mLauncher, srcinfo,
								LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
								targetPos, -1);
						model.removeDockbarItem(targetInfo);
						model.addDockbarItem(srcinfo);
						setItemInDockbar(srcinfo);
					}
				} else {
					LauncherModel.addOrMoveItemInDesktopDatabase(mLauncher, srcinfo,
							LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, mCurrentPage,
							targetPos, -1);
					model.addDockbarItem(srcinfo);
					setItemInDockbar(srcinfo);
				}
			}
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public void onDragEnter(DragSource source, DropTarget lastTarget, int x,
			int y, int xOffset, int yOffset, Object dragInfo) {
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		// The raw touch point, as in onDrop, so hover and drop pick the same cell.
		int targetPos = findItemDropPos(x, y);
		IIconTextView targetView = getCellView(mCurrentPage, targetPos);
		ItemInfo targetInfo = (ItemInfo) targetView.getTag();
		// The pinned cell counts as empty, so hovering over it shows no preview.
		if (targetPos == 2 && mCurrentPage == 0 && targetInfo instanceof ActionInfo
				&& ((ActionInfo) targetInfo).actionId == 0) {
			targetInfo = null;
		}
		final ItemInfo srcInfo = mOriginalInfo;
		// The hover has left the previous target: its own icon comes back, and the source view
		// returns to its dragging look, the add icon for a dock source and hidden for a desktop
		// source.
		if (mLastTargetInfo != null && 
				mLastTargetInfo != targetInfo) {
			final ItemInfo lastTargetInfo = mLastTargetInfo;
			final IIconTextView lastTargetView = mLastTargetView;
			if (lastTargetInfo instanceof UserFolderInfo) {
				lastTargetView.setIconDrawable(((UserFolderInfo) lastTargetInfo).getCloseIcon());
			} else {
				lastTargetView.setIconDrawable(lastTargetInfo.getIcon());
			}
			if (mOriginalInfo != null && mOriginalView != null) {
				if (srcInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR) {
					mOriginalView.setIconDrawable(mAddDrawable);
				} else if (srcInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP) {
					mOriginalView.setVisibility(View.INVISIBLE);
				}
			}
			mLastTargetInfo = null;
			mLastTargetView = null;
		}
		if (targetInfo != null) {
			// A new target gets a swap preview in which the source view shows the target and the
			// target shows the add icon; hovering over the source itself shows nothing.
			if (targetInfo != mLastTargetInfo && srcInfo != targetInfo) {
				if (targetInfo instanceof UserFolderInfo) {
					if (srcInfo instanceof UserFolderInfo) {
						final IIconTextView srcView = mOriginalView;
						// A desktop source was hidden during the drag; it is shown again with the
						// target's title and icon, previewing where the target will land.
						if (srcInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP) {
							srcView.setVisibility(View.VISIBLE);
							srcView.setText(targetInfo.getTitle());
							srcView.setIconDrawable(((UserFolderInfo) targetInfo).getCloseIcon());
						} else if (srcInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR) {
							srcView.setIconDrawable(((UserFolderInfo) targetInfo).getCloseIcon());
						}
						targetView.setIconDrawable(mAddDrawable);
					} else {
						// A non-folder over a folder shows the folder's open icon, signalling that
						// the item will go inside instead of swapping.
						targetView.setIconDrawable(((UserFolderInfo) targetInfo).getOpenIcon());
					}
				} else {
					if (srcInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP) {
						final IIconTextView srcView = mOriginalView;
						srcView.setVisibility(View.VISIBLE);
						srcView.setIconDrawable(targetInfo.getIcon());
						srcView.setText(targetInfo.getTitle());
					} else if (srcInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR) {
						final IIconTextView srcView = mOriginalView;
						srcView.setIconDrawable(targetInfo.getIcon());
					}
					targetView.setIconDrawable(mAddDrawable);
				}
				mLastTargetInfo = targetInfo;
				mLastTargetView = targetView;
			}
		} else {
			mLastTargetInfo = null;
			mLastTargetView = null;
		}
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo, DropTarget target) {
		// Leaving the dock undoes both previews and forgets the target, so a later onDragOver
		// starts fresh.
		releaseTargetView();
		releaseDragView();
		mLastTargetInfo = null;
		mLastTargetView = null;
	}
	
	/**
	 * Returns the source view to its dragging look: a desktop view gets its own title and icon
	 * back but stays invisible, and a dock view shows the add icon. Does nothing when no drag is
	 * recorded.
	 */
	private void releaseDragView() {
		if (mOriginalInfo != null) {
			final ItemInfo srcInfo = mOriginalInfo;
			final IIconTextView srcView = mOriginalView;
			if (srcInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP) {
				srcView.setText(srcInfo.getTitle());
				if (srcInfo instanceof UserFolderInfo) {
					srcView.setIconDrawable(((UserFolderInfo) srcInfo).getCloseIcon());
				} else {
					srcView.setIconDrawable(srcInfo.getIcon());
				}
				srcView.setVisibility(View.INVISIBLE);
			} else if (srcInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR) {
				srcView.setIconDrawable(mAddDrawable);
			}
		}
	}
	
	/**
	 * Restores the previewed target's own icon, the closed icon for a folder; callers clear
	 * mLastTargetInfo themselves.
	 */
	private void releaseTargetView() {
		if (mLastTargetInfo != null) {
			final ItemInfo lastTargetInfo = mLastTargetInfo;
			final IIconTextView lastTargetView = mLastTargetView;
			if (lastTargetInfo instanceof UserFolderInfo) {
				lastTargetView.setIconDrawable(((UserFolderInfo) lastTargetInfo).getCloseIcon());
			} else {
				lastTargetView.setIconDrawable(lastTargetInfo.getIcon());
			}
		}
	}
	
	@Override
	public void onDropCompleted(View target, boolean success) {
		// A move ends edit mode. On success elsewhere the dock cell becomes an empty add slot. On
		// failure the item is put back into its own cell from its tag.
		if (success) {
			mLauncher.exitEditModeIfNeed();
			if (target != this) {
				if (mDragView != null) {
					// The cell no longer holds the item, so clicks on it go to the add dialog
					// instead of the launcher.
					mDragView.setOnClickListener(this);
					((IDeleteView) mDragView).setInEdit(false);
					mDragView.setTag(null);
					mDragView = null;
				}
			}
		} else {
			if (mDragView != null) {
				// The tag still holds the item, so setItemInDockbar redraws it with its icon and
				// listeners in its own cell.
				setItemInDockbar((ItemInfo) mDragView.getTag());
			}
			mDragView = null;
		}
	}
	
    @Override
	public void onDragStart(View v, DragSource source, Object info,
			int dragAction) {
		mOriginalInfo = (ItemInfo) info;
		// mOriginalView is only taken for desktop or dock sources whose view is an icon view.
		if ((mOriginalInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP
				|| mOriginalInfo.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR)
				&& v instanceof IIconTextView) {
			mOriginalView = (IIconTextView) v;
		}
	}

	@Override
	public void onDragEnd() {
		mOriginalInfo = null;
		mOriginalView = null;
		mLastTargetInfo = null;
		mLastTargetView = null;
	}
	
	/**
	 * Fills a cell: it clears and deletes whatever the cell held, writes the item to the database
	 * in the dock at (screen, index), registers it with the model and draws it.
	 */
	public void addItemInDockbar(ItemInfo info, int screen, int index) {
		// the item it replaces (a blank) leaves the cell
		deleteItem(screen, index);
		LauncherModel.addItemToDesktopDatabase(mLauncher, info, LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR, screen, index, 0, false);
		LauncherModel model = Launcher.getModel();
		model.addDockbarItem(info);
		setItemInDockbar(info);
	}
	
	public void setItemInDockbar(ItemInfo info) {
		if (info != null) {
			final int screen = info.screen;
			// Items whose screen lies outside 0 to mNumPage-1 are ignored; with 3 pages, screen 3
			// draws nothing. cellX chooses the cell within the page.
			if (screen >= 0 && screen <= mNumPage - 1) {
				final int x = info.cellX;
				final IIconTextView view = getCellView(screen, x);
				view.setInEdit(mInEdit);
				// Filled cells send clicks to the launcher, while empty cells keep this class as
				// listener so a click opens the add dialog.
				view.setOnClickListener(mLauncher);
				
				switch (info.itemType) {
				case 0:
				case 1:
					view.setIconDrawable(info.getIcon());
					break;
				case 2:
					view.setIconDrawable(((UserFolderInfo) info).getCloseIcon());
					break;
				case 3:
					view.setIconDrawable(info.getIcon());
					break;
				case 5:
					view.setIconDrawable(info.getIcon());
					// A placeholder action shows its icon but can't be clicked and never shows the
					// delete badge.
					if (((ActionInfo) info).actionId == -1) {
						((View) view).setClickable(false);
						view.setInEdit(false);
					}
					break;
				default:
					break;
				}
				
				// The tag is set last; every other method reads it to tell whether a cell is
				// filled.
				view.setTag(info);
			}
		}
	}
	
	private IIconTextView getCellView(int screen, int x) {
		// Expects the pages built by onLayout; screen picks a page child and x a cell inside it,
		// and an index outside them gives null from getChildAt.
		return (IIconTextView) ((ViewGroup) getChildAt(screen)).getChildAt(x);
	}
	
	/**
	 * Empties cells 0 to 4 of every page child.
	 */
	public void releaseCellViews() {
		final int count2 = getChildCount();
		for (int i = 0; i < count2; i++) {
			for (int j = 0; j < 5; j++) {
				releaseCellView(i, j);
			}
		}
	}
	
	/**
	 * Turns a cell back into an empty add slot without touching the model or database, unlike
	 * deleteItem.
	 */
	public void releaseCellView(int screen, int x) {
		final IIconTextView view = getCellView(screen, x);
		view.setTag(null);
		view.setIconDrawable(mAddDrawable);
		view.setInEdit(false);
		view.setOnClickListener(this);
	}
	
	/**
	 * Builds a view through the launcher's factory methods and adds it as a direct child of the
	 * dock, outside the page cells. Items with container -1 are copied first so the passed info
	 * object is not shared; type 4 and unknown types only show a toast.
	 */
	public void old_addItemInDockBar(ItemInfo info) {
		View view = null;
		switch (info.itemType) {
		case 0:
		case 1:
			if (info.container == -1L) {
				// make a copy
				info = new ApplicationInfo((ApplicationInfo) info);
			}
			view = mLauncher.createDockbarShortcut(R.layout.item_dockbar, this,
					(ApplicationInfo) info);
			break;
		case 2:
			view = mLauncher.createDockbarFolder(this, (UserFolderInfo) info);
			break;
		case 3:
			view = mLauncher.createDockbarLiveFolder(R.layout.item_dockbar,
					this, (LiveFolderInfo) info);
			break;
		case 4:
			Toast t = Toast.makeText(getContext(),
					"Widgets not supported... sorry :-)", Toast.LENGTH_SHORT);
			t.show();
			return;
		case 5:
			if (info.container == -1L) {
				// make a copy
				info = new ActionInfo((ActionInfo) info);
			}
			view = mLauncher.createDockbarActionView((ActionInfo) info, this);
			break;
		default:
			Toast t2 = Toast.makeText(getContext(),
					"Unknown item. We can't add unknown item types :-)",
					Toast.LENGTH_SHORT);
			t2.show();
			return;
		}
		view.setLongClickable(true);
		view.setOnLongClickListener(this);
		addView(view);
		invalidate();
	}

	@Override
	public boolean onLongClick(View v) {
		// While editing is locked, each long press is consumed with a notification and nothing is
		// dragged.
		if (mLauncher.isEditLocked()) {
			Utilities.showNotification(mLauncher, "屏幕已锁定");
			return true;
		}
		if (!v.isInTouchMode()) {
			return false;
		}
		final ItemInfo item = (ItemInfo) v.getTag();
		
		// A long press on a placeholder opens the add dialog in its placeholder mode and remembers
		// which cell to fill.
		if (item instanceof ActionInfo 
				&& ((ActionInfo) item).actionId == -1) {
			mLauncher.showDockbarAddDialog(true);
			mAddIndex = ((ViewGroup) v.getParent()).indexOfChild(v);
			return true;
		}
		
		// The pinned item in cell 2 of page 0 can't be dragged; returning false leaves the press
		// unconsumed.
		if (item instanceof ActionInfo 
				&& ((ActionInfo) item).actionId == 0
				&& ((ViewGroup) v.getParent()).indexOfChild(v) == 2
				&& mCurrentPage == 0) {
			return false;
		}
		
		// A filled cell starts a drag with this class as source, shows the add icon in the emptied
		// cell and enters edit mode; an empty cell acts like a click and opens the add dialog.
		if (item != null) {
			mTagPopup = v.getTag(R.id.TAG_PREVIEW);
			mDragger.startDrag(v, this, item, 1);
			((IIconTextView) v).setIconDrawable(mAddDrawable);
			mDragView = v;
			mLauncher.setInEdit(true);
		} else {
			v.performClick();
		}
		
		return true;
	}
	
	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mPageWidth = getMeasuredWidth();
		mPageHeight = getMeasuredHeight();

		// Cells split the space between the two mPadding insets along the axis and span the whole
		// other dimension. With width 480, mPadding 20 and 5 cells, each cell is (480-40)/5 = 88
		// wide.
		mCellWidth = (mOrientation == HORIZONTAL) ? (mPageWidth - mPadding * 2) / mNumCells : mPageHeight;
		mCellHeight = (mOrientation == HORIZONTAL) ? mPageHeight : (mPageHeight - mPadding * 2) / mNumCells;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Pages are built only on a changed layout while mNumPageChanged is set; every other
		// layout leaves the existing pages and their positions alone.
		if (changed && mNumPageChanged) {
			removeAllViewsInLayout();
			final int paddingLeft = mOrientation == HORIZONTAL ? getPaddingLeft() : getPaddingTop();
			final int paddingRight = mOrientation == HORIZONTAL ? getPaddingRight() : getPaddingBottom();
			if (mOrientation == HORIZONTAL) {
				// Half the spare space per slot, using the view's own padding. With no view
				// padding, width 480, five cells and mCellWidth 88: (96-88)/2 = 4.
				mCellPadding = (int) ((mPageWidth - paddingLeft - paddingRight) / (float) mNumCells - mCellWidth) / 2;
				int count = mNumPage;
				int cellCount = mNumCells;
				int width = mPageWidth;
				int height = getMeasuredHeight();
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				// Each page is a LineLayout of mNumCells empty cells, placed side by side at x = i
				// * width, so page i shows when scrollX is i * width.
				for (int i = 0; i < count; i++) {
					LineLayout cellLayout = new LineLayout(getContext());
					for (int x = 0; x < cellCount; x++) {
						View view = obtainView(cellLayout);
						view.setLayoutParams(lp2);
						cellLayout.addViewInLayout(view, -1, lp2, true);
					}
					cellLayout.measure(width, height);
					cellLayout.layout(i * width, 0, (i + 1) * width, height);
					addViewInLayout(cellLayout, -1, lp, true);
				}
			} else {
				// Vertical pages stack at y = i * height, and each cell is centred across the
				// width with mCellPadding above and below it.
				mCellPadding = (int) ((getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / (float) mNumCells - mCellHeight) / 2;
				int count = mNumPage;
				int cellCount = mNumCells;
				int cellWidth = mCellWidth;
				int cellHeight = mCellHeight;
				int height = getMeasuredHeight();
				int padding = mCellPadding;
				int cellLeft = (getMeasuredWidth() - cellWidth) / 2;
				for (int i = 0; i < count; i++) {
					int cellTop = i * height + getPaddingLeft();
					for (int x = 0; x < cellCount; x++) {
						cellTop += padding;
						View view = getChildAt(i * cellCount + x);
						view.layout(cellLeft, cellTop, cellLeft + cellWidth, cellTop
								+ cellHeight);
						cellTop += cellHeight + padding;
					}
				}
			}

			mNumPageChanged = false;
		}
	}

	/**
	 * Cells start as empty add slots wired to this class for long click, click and delete click;
	 * they are inflated without a parent because the caller adds them.
	 */
	private View obtainView(ViewGroup parent) {
		IIconTextView view = (IIconTextView) inflate(getContext(), R.layout.item_dockbar,
				null);
		view.setSelector(ThemeResource.getDockbarSelector());
		view.setIconDrawable(mAddDrawable);
		view.setOnLongClickListener(this);
		view.setOnClickListener(this);
		view.setOnDeleteClickListener(this);
		view.setDeleteDrawable(ThemeResource.getIcDrawable("app_delete"));
		return (View) view;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With the desktop locked the dock never intercepts, so the pages can't scroll and
		// children keep every touch.
		if (mLauncher.mDesktopLocked) {
			return false;
		}
        final int action = ev.getAction();
        // Once a scroll has started, later moves are taken without checking the slop again.
        if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) return true;
		final float x = ev.getX();
		final float y = ev.getY();
		
        switch (action) {
            case MotionEvent.ACTION_DOWN:
        		mLastMotionX = x;
        		mLastMotionY = y;
                // A down during a running snap stops it and claims the gesture as a scroll, so the
                // user can catch the pages mid-animation.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
        		if (!mScroller.isFinished()) {
        			mScroller.abortAnimation();
        		}
                break;
                
            case MotionEvent.ACTION_MOVE:
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);

                final int touchSlop = mTouchSlop;
                boolean xMoved = xDiff > touchSlop;
                boolean yMoved = yDiff > touchSlop;
                
                if (xMoved || yMoved) {
                    
                    // Only movement along the dock's axis starts a scroll; a cross-axis move
                    // beyond the slop is left to the children.
                    if (xMoved && mOrientation == HORIZONTAL) {
                        // Scroll if the user moved far enough along the X axis
                        mTouchState = TOUCH_STATE_SCROLLING;
                        Log.d("Dockbar", "in_move_HORIZONTAL");
                    }
                    if (yMoved && mOrientation == VERTICAL) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                    }
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                Log.d("Dockbar", "in_up");
                break;
        }

        if (mTouchState != TOUCH_STATE_REST) {
        	return true;
        }
        return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		// Every event reaches the fling detector first, and it may call OnFling.
		mFlingGesture.ForwardTouchEvent(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			} else {
				mTouchState = TOUCH_STATE_DOWN;
				mLastMotionX = x;
				mLastMotionY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Pages move only after onInterceptTouchEvent has set SCROLLING, and the last position
			// is updated on each move so deltas stay incremental. A finger at 300 and then 280
			// gives deltaX 20 and scrollBy(20, 0), moving toward the next page.
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				final int deltaX = (int) (mLastMotionX - x);
				final int deltaY = (int) (mLastMotionY - y);
				int deltaXY = mOrientation == HORIZONTAL ? deltaX : deltaY;
				if (Math.abs(deltaXY) > mTouchSlop || mTouchState == TOUCH_STATE_SCROLLING) {
					mTouchState = TOUCH_STATE_SCROLLING;
					mLastMotionX = x;
					mLastMotionY = y;
					if (mOrientation == HORIZONTAL) {
						scrollBy(deltaX, 0);
					} else {
						scrollBy(0, deltaY);
					}
					break;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}
	
	@Override
	public void OnFling(int Direction) {
		// Fling code 1 goes to the previous page and 2 to the next when horizontal, 4 and 3 when
		// vertical; any other code settles with snapScroll.
		final int leftDir = mOrientation == HORIZONTAL ? 1 : 4;
		final int rightDir = mOrientation == HORIZONTAL ? 2 : 3;
		if (Direction == leftDir) {
			snapToPage(mCurrentPage - 1);
		} else if (Direction == rightDir) {
			snapToPage(mCurrentPage + 1);
		} else {
			snapScroll();
		}
	}

	private void snapToPage(int whichPage) {
		// Without looping the target is clamped to the first or last page; with looping it may be
		// -1 or mNumPage, and computeScroll wraps it after the animation.
		if (!mLoop) { 
			if (whichPage < 0) {
				whichPage = 0;
			} else if (whichPage > mNumPage - 1) {
				whichPage = mNumPage - 1;
			}
		}
		final int actualScroll = mOrientation == HORIZONTAL ? getScrollX() : getScrollY();
		final int pageSize = mOrientation == HORIZONTAL ? mPageWidth : mPageHeight;
		// The scroll target is absolute: page 2 with 480-pixel pages ends at 960, and the scroller
		// covers the delta from where the pages are now.
		final int newX = whichPage * pageSize;
		final int delta = newX - actualScroll;
		if (mOrientation == HORIZONTAL) {
			mScroller.startScroll(actualScroll, 0, delta, 0, mScrollingSpeed);
		} else {
			mScroller.startScroll(0, actualScroll, 0, delta, mScrollingSpeed);
		}
		mCurrentPage = whichPage;
		mNextPage = whichPage;
		invalidate();
	}

	private void snapScroll() {
		final int pageSize = mOrientation == HORIZONTAL ? mPageWidth : mPageHeight;
		final int actualScroll = mOrientation == HORIZONTAL ? getScrollX() : getScrollY();
		final int curPage = mCurrentPage;
		final int anchor = curPage * pageSize;
		int whichPage = curPage;
		final int delta = actualScroll - anchor;
		// Example: 480-pixel pages on page 1 scrolled to 650 give delta 170, above 144, so page 2
		// is chosen if it exists and relDelta = 960-650 = 310. A 100-pixel drag falls back to page
		// 1. This path clamps even when looping.
		if (Math.abs(delta) > pageSize * 0.3) { // moved past 30% of a page: go to the neighbour
			if (delta > 0) {
				whichPage = Math.min(curPage + 1, mNumPage - 1);
			} else {
				whichPage = Math.max(curPage - 1, 0);
			}
		}

		final int relDelta = whichPage * pageSize - actualScroll;
		if (mOrientation == HORIZONTAL) {
			mScroller.startScroll(actualScroll, 0, relDelta, 0, mScrollingSpeed);
		} else {
			mScroller.startScroll(0, actualScroll, 0, relDelta, mScrollingSpeed);
		}
		mCurrentPage = whichPage;

		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, each frame applies its position and schedules another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextPage != INVALID_SCREEN) {
			// When a looping snap past an end finishes, the scroll jumps without animation to the
			// real page at the other end.
			if (mLoop) {
				if (mNextPage == -1) {
					jumpToPage(mNumPage - 1);
				} else if (mNextPage == mNumPage) {
					jumpToPage(0);
				}
			}
			// Clearing mNextPage lets dispatchDraw go back to its single-page path.
			mNextPage = INVALID_SCREEN;
		}
	}

	private void jumpToPage(int page) {
		scrollTo(mPageWidth * page, 0);
		mCurrentPage = page;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// At rest with no snap pending only the current page is drawn; otherwise the two pages
		// around scrollX are drawn.
		final boolean fastDraw = mTouchState != TOUCH_STATE_SCROLLING && mNextPage == INVALID_SCREEN;
		if (getChildCount() == 0) {
			return;
		}
		if (fastDraw) {
			drawChild(canvas, getChildAt(mCurrentPage), getDrawingTime());
		} else {
			final long drawingTime = getDrawingTime();
			final int width = getWidth();
			final float scrollPos = (float) getScrollX() / width;
			final boolean endlessScrolling = mLoop;
			boolean isScrollToRight = false;
			final int childCount = getChildCount();
			int leftScreen;
			int rightScreen;
			// Looping left of page 0 draws the last page one full strip to the left: with 3 pages
			// of 480 and scrollX -240, page 2 is translated by -1440 to cover -480 to 0.
			if (scrollPos < 0 && endlessScrolling) {
				leftScreen = childCount - 1;
				rightScreen = 0;
			} else {
				// scrollPos 2.5 with 3 looping pages gives left 2 and right 3 % 3 = 0, and page 0
				// is then drawn translated by 1440 so that it follows page 2.
				leftScreen = Math.min((int) scrollPos, childCount - 1);
				rightScreen = leftScreen + 1;
				if (endlessScrolling) {
					rightScreen = rightScreen % childCount;
					isScrollToRight = true;
				}
			}
			if (isScreenValid(leftScreen)) {
				if (rightScreen == 0 && !isScrollToRight) {
					int offset = childCount * width;
					canvas.translate(-offset, 0);
					drawChild(canvas, getChildAt(leftScreen), drawingTime);
					canvas.translate(offset, 0);
				} else {
					drawChild(canvas, getChildAt(leftScreen), drawingTime);
				}
			}
			// When scrollX sits exactly on a page boundary only that page is drawn.
			if (scrollPos != leftScreen && isScreenValid(rightScreen)) {
				if (endlessScrolling && rightScreen == 0 && isScrollToRight) {
					int offset = childCount * width;
					canvas.translate(offset, 0);
					drawChild(canvas, getChildAt(rightScreen), drawingTime);
					canvas.translate(-offset, 0);
				} else {
					drawChild(canvas, getChildAt(rightScreen), drawingTime);
				}
			}
		}
	}

	private boolean isScreenValid(int screen) {
		return screen >= 0 && screen < getChildCount();
	}

	public void reloadIcons() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final ViewGroup page = (ViewGroup) getChildAt(i);
			final int cellCount = page.getChildCount();
			for (int j = 0; j < cellCount; j++) {
				final View cell = page.getChildAt(j);
				final ItemInfo itemInfo = (ItemInfo) cell.getTag();
				// Only type 0 items are reloaded and cast to ApplicationInfo; other cells keep
				// their icons.
				if (itemInfo != null && itemInfo.itemType == 0) {
					final ApplicationInfo info = (ApplicationInfo) itemInfo;
					info.reloadIcon();
					((IIconTextView) cell).setIconDrawable(info.getIcon());
				}
			}
		}
	}

	public void addItems() {
	}

	/**
	 * Applies the current theme: the background, then the add icon, then every empty cell
	 * repainted with it; filled cells are untouched.
	 */
	public void updateUiWithTheme() {
		setBackgroundDrawable(ThemeResource.getBgDrawable("bg_dockbar"));
		setAddDrawable(ThemeResource.getIcDrawable("dockbar_add"));
		updateAdds();
	}
	
	private void updateAdds() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
        	final ViewGroup viewGroup = (ViewGroup) getChildAt(i);
        	int count2 = viewGroup.getChildCount();
        	for (int j = 0; j < count2; ++j) {
        		final IIconTextView iconTextView = (IIconTextView) viewGroup.getChildAt(j);
        		final Object tag = iconTextView.getTag();
        		if (tag == null) {
        			iconTextView.setIconDrawable(mAddDrawable);
        		}
        	}
        }
	}

	public void setAddDrawable(Drawable drawable) {
		mAddDrawable = drawable;
	}
	
	@Override
	public void getHitRect(Rect outRect) {
		super.getHitRect(outRect);
		// Extends the hit area 50 pixels below the view for callers of getHitRect.
		outRect.bottom += 50;
	}
	
	/**
	 * mInEdit is kept so setItemInDockbar gives newly filled cells the same state. Empty slots,
	 * placeholders and the pinned item in cell 2 of page 0 never get the delete badge. The loop
	 * runs over mNumPage, so the pages must already exist.
	 */
	public void setInEdit(boolean inEdit) {
		mInEdit = inEdit;
		
        final int count1 = mNumPage;
        for (int i = 0; i < count1; i++) {
        	final ViewGroup viewGroup = (ViewGroup) getChildAt(i);
        	final int count2 = viewGroup.getChildCount();
        	for (int j = 0; j < count2; j++) {
        		final IIconTextView view = (IIconTextView) viewGroup.getChildAt(j);
        		final Object tag = view.getTag();
        		if (tag == null 
        				|| (tag instanceof ActionInfo 
        				&& ((ActionInfo) tag).actionId == -1)
        				|| (tag instanceof ActionInfo 
        				&& ((ActionInfo) tag).actionId == 0 
        				&& i == 0 && j == 2)) {
        			continue;
        		}
        		view.setInEdit(inEdit);
        	}
        }
	}

	@Override
	public void onDeleteClick(final View view) {
		final ItemInfo itemInfo = (ItemInfo) view.getTag();
		// Non-empty folders go through confirmation, while other items are deleted at once.
		if (itemInfo instanceof UserFolderInfo) {
			confirmDeleteUserFolder((IIconTextView) view, (UserFolderInfo) itemInfo);
		} else {
			deleteItem((IIconTextView) view, itemInfo);
		}
	}
	
	private void confirmDeleteUserFolder(final IIconTextView view, final UserFolderInfo folderInfo) {
		// An empty folder is deleted without asking; otherwise the dialog runs deleteItem only
		// from the positive button, and the negative button just closes it.
		if (folderInfo.contents.isEmpty()) {
			deleteItem(view, folderInfo);
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mLauncher);
			dialog.setTitle("确认");
			dialog.setMessage("这是个非空的文件夹，确定要删除吗？");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteItem(view, folderInfo);
				}
				
			});
			dialog.setNegativeButton("取消", null);
			dialog.show();
		}
	}
	
	public void deleteItem(int screen, int x) {
		final IIconTextView view = getCellView(screen, x);
		final ItemInfo itemInfo = (ItemInfo) view.getTag();
		// An empty cell has nothing to delete.
		if (itemInfo != null) {
			deleteItem(view, itemInfo);
		}
	}
	
	/**
	 * Resets the cell to an empty slot, then removes the item from the model and the database,
	 * using the folder call for user folders.
	 */
	public void deleteItem(IIconTextView view, ItemInfo itemInfo) {
		view.setTag(null);
		view.setIconDrawable(mAddDrawable);
		view.setInEdit(false);
		view.setOnClickListener(this);
		Launcher.getModel().removeDockbarItem(itemInfo);
		if (itemInfo instanceof UserFolderInfo) {
			LauncherModel.deleteUserFolderFromDatabase(mLauncher, (UserFolderInfo) itemInfo);
		} else {
			LauncherModel.deleteItemFromDatabase(mLauncher, itemInfo);
		}
	}
	
	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}
	
	/**
	 * Invalidates each direct child whose tag is a type 0 or 1 application item with a MAIN intent
	 * and a component in pkgName, so that child redraws.
	 */
	public void updateCounters(String pkgName, int counterValue, int type) {
		int count = getChildCount();
		
		for (int i = 0; i < count; i++) {
			final View view = getChildAt(i);
                		
			final Object tag = view.getTag();
			if (tag instanceof ApplicationInfo) {
				final ApplicationInfo info = (ApplicationInfo) tag;
				final Intent intent = info.intent;
				final ComponentName name = intent.getComponent();
				
				if ((info.itemType == 0
						|| info.itemType == 1)
					&& Intent.ACTION_MAIN.equals(intent.getAction()) && 
					name != null &&
					pkgName.equals(name.getPackageName())) {
					view.invalidate();
				}
			}
		}
	}
	
	public boolean isDefaultScreenShowing() {
		return mCurrentPage == 0;
	}

	public void moveToDefaultScreen() {
		snapToPage(0);
	}
	
	@Override
	public void onClick(View v) {
		mLauncher.showDockbarAddDialog(false);
		mAddIndex = ((ViewGroup) v.getParent()).indexOfChild(v);
	}
	
	/**
	 * position is the chosen row of the add dialog; each handled row builds an item and fills cell
	 * mAddIndex of the current page.
	 */
	public void setItemFromAddDialog(int position) {
		switch (position) {
		case 2:
			UserFolderInfo folderInfo = new UserFolderInfo();
			folderInfo.title = "文件夹";
			addItemInDockbar(folderInfo, mCurrentPage, mAddIndex);
			break;
		case 3:
			ActionInfo actionInfo = new ActionInfo();
			actionInfo.actionId = 0;
			actionInfo.title = "功能表";
			addItemInDockbar(actionInfo, mCurrentPage, mAddIndex);
			break;
		case 4:
			// Preset row: on page 0 the cell mAddIndex gets the fixed item for that cell, and on
			// other pages the cell is only cleared.
			if (mCurrentPage == 0) {
				final ApplicationInfo applicationInfo = new ApplicationInfo();
				mLauncher.getPackageManager();
				switch (mAddIndex) {
				case 0:
					// If parsing fails the stack trace is printed and the item is still added with
					// only the fields set up to that point.
					try {
						Intent intent = Intent.parseUri("#Intent;action=android.intent.action.DIAL;launchFlags=0x10100000;end", 0);
						applicationInfo.intent = intent;
						applicationInfo.isShortcut = true;
						applicationInfo.iconName = "app_dialer";
						applicationInfo.icon = ThemeResource.getIcDrawable("app_dialer");
						applicationInfo.title = "拨号";
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					addItemInDockbar(applicationInfo, mCurrentPage, mAddIndex);
					break;
				case 1:
					try {
						Intent intent = Intent.parseUri("content://com.android.contacts/contacts#Intent;action=android.intent.action.VIEW;launchFlags=0x10100000;end", 0);
						applicationInfo.intent = intent;
						applicationInfo.isShortcut = true;
						applicationInfo.iconName = "app_contacts";
						applicationInfo.icon = ThemeResource.getIcDrawable("app_contacts");
						applicationInfo.title = "联系人";
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					addItemInDockbar(applicationInfo, mCurrentPage, mAddIndex);
					break;
				// Cell 2 gets the action with actionId 0, the item that drag and edit handling
				// treat as pinned.
				case 2:
					actionInfo = new ActionInfo();
					actionInfo.actionId = 0;
					actionInfo.title = "功能表";
					addItemInDockbar(actionInfo, mCurrentPage, mAddIndex);
					break;
				case 3:
					try {
						Intent intent = Intent.parseUri("#Intent;action=android.intent.action.MAIN;type=vnd.android-dir/mms-sms;launchFlags=0x10100000;end", 0);
						applicationInfo.intent = intent;
						applicationInfo.isShortcut = true;
						applicationInfo.iconName = "app_mms";
						applicationInfo.icon = ThemeResource.getIcDrawable("app_mms");
						applicationInfo.title = "信息";
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					addItemInDockbar(applicationInfo, mCurrentPage, mAddIndex);
					break;
				case 4:
					try {
						Intent intent = Intent.parseUri("#Intent;component=com.welnotro.launcher/mivania.baoruan.dh.dhActivity;launchFlags=0x10100000;end", 0);
						applicationInfo.intent = intent;
						applicationInfo.isShortcut = true;
						applicationInfo.iconName = "app_browser";
						applicationInfo.icon = ThemeResource.getIcDrawable("app_browser");
						applicationInfo.title = "3G导航";
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					addItemInDockbar(applicationInfo, mCurrentPage, mAddIndex);
					break;
				default:
					break;
				}
			} else {
				deleteItem(mCurrentPage, mAddIndex);
			}
			break;
		case 5:
			ActionInfo actionInfo2 = new ActionInfo();
			// actionId -1 makes a placeholder: unclickable, without a delete badge, and replaced
			// when something is dropped on it.
			actionInfo2.actionId = -1;
			addItemInDockbar(actionInfo2, mCurrentPage, mAddIndex);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than OK are ignored and the cell stays as it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 6:
				ApplicationInfo applicationInfo = Launcher.infoFromApplicationIntent(mLauncher, data);
				addItemInDockbar(applicationInfo, mCurrentPage, mAddIndex);
				break;
			case 7:
				// A shortcut picker result either shows the action list or starts the chosen
				// shortcut's activity with request code 1, whose result comes back here as case 1.
				processShortcut(data, 6, 1);
				break;
			case 1:
				ApplicationInfo info = Launcher.infoFromShortcutIntent(mLauncher, data);
				addItemInDockbar(info, mCurrentPage, mAddIndex);
				break;
			}
		}
	}
	
    void processShortcut(Intent intent, int requestCodeApplication, int requestCodeShortcut) {
    	String shortcutName = intent.getStringExtra("android.intent.extra.shortcut.NAME");
    	// A shortcut with this fixed name opens the action picker instead of starting the shortcut
    	// activity.
    	if ("秀快捷方式".equals(shortcutName)) {
    		showAddActions();
    		return;
    	}
    	
		mLauncher.startActivityForResult(intent, requestCodeShortcut);
    }
    
    /**
     * Lists the selectable actions and puts the chosen ActionInfo into cell mAddIndex of the
     * current page.
     */
    private void showAddActions() {
    	final ListAdapter adapter = ActionList.get().getSelectActionAdapter();
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext()); 
    	builder.setTitle(R.string.group_action); 
    	builder.setAdapter(adapter, new DialogInterface.OnClickListener() { 
    		
    		@Override 
    		public void onClick(DialogInterface dialogInterface, int which) { 
    			final ActionInfo info = (ActionInfo) adapter.getItem(which);
    			addItemInDockbar(info, mCurrentPage, mAddIndex);
    		} 
    	}); 
    	builder.show();
    }
    
	/**
	 * Stores the flag as given; isLoop also requires more than one page.
	 */
	public void setLoop(boolean loop) {
		mLoop = loop;
	}
}
