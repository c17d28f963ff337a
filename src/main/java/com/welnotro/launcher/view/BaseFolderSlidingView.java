/*
 * Shows adapter items as a horizontally paged grid. Each page is a HolderLayout of up to mNumRows
 * × mNumColumns item views, placed at a multiple of the view width, and snapToScreen plus
 * computeScroll animate the scroll offset to pick the visible page, wrapping at the ends in loop
 * mode. onTouchEvent tells swipes from taps and long presses through mTouchState and posted
 * runnables. A long press starts a drag with this view as both source and target; hovering
 * schedules PreSwapItems, which animates cells and reorders the adapter, and onDrop hands the
 * whole move to onSwapItem. setPreviewPager must precede setAdapter, because page counts are
 * pushed to the pager without a null check.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Scroller;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.FolderSlidingAdapter;
import com.welnotro.launcher.common.SimpleAnimationListener;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;
import com.welnotro.launcher.common.widget.SecondOnItemLongClickListener;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件夹内应用的分页滑动容器，支持拖拽排序
 */
public abstract class BaseFolderSlidingView<A extends ArrayAdapter> extends AdapterView<A> implements
FolderSlidingView<A>, android.widget.AdapterView.OnItemClickListener, android.widget.AdapterView.OnItemLongClickListener, 
DragSource, DropTarget, IDeleteView {

    private static final String       TAG                   = "AllAppsSlidingView";

    private static final int          DEFAULT_SCREEN        = 0;
    /**
     * Serves twice: as the units argument to computeCurrentVelocity, where 1000 yields pixels per
     * second, and as the fling threshold in those units, so a release faster than 1000 px/s turns
     * the page whatever the distance dragged.
     */
    private static final int          SNAP_VELOCITY         = 1000;
    private static final int          SCROLL_LEFT           = 0;
    private static final int          SCROLL_RIGHT          = 1;
    /**
     * Kept at -2 because -1 is a real target in loop mode, where snapToScreen uses -1 and
     * mTotalScreens as phantom pages beyond each end; -2 therefore means no snap in progress.
     */
    private static final int          INVALID_SCREEN        = -2;

    /**
     * snapToScreen sets LAYOUT_SCROLLING when the page changes, and computeScroll sets
     * LAYOUT_NORMAL again once the Scroller finishes; onDragOver ignores hovering while scrolling.
     */
    static final int                  LAYOUT_NORMAL         = 0;
    static final int                  LAYOUT_SCROLLING      = 1;

    /**
     * A touch normally moves REST → DOWN (finger down on an idle view) → TAP (CheckForTap fired) →
     * DONE_WAITING (no long press taken), or to SCROLLING once horizontal travel passes the touch
     * slop; UP and CANCEL return it to REST.
     */
    private static final int          TOUCH_STATE_REST      = 0;
    private static final int          TOUCH_STATE_SCROLLING = 1;
    static final int                  TOUCH_STATE_DOWN      = 3;
    static final int                  TOUCH_STATE_TAP       = 4;
    static final int                  TOUCH_STATE_DONE_WAITING = 5;

    private static final long         ANIMTIME              = 150; // 动画时间

    private static final long         SCROLL_DELAY          = 300; // 触发拖到边缘换页沉降时长
    /**
     * Also the hover delay before a PreSwapItems runs in onDragOver, and the extra time
     * snapToScreen adds when it settles back onto the same page.
     */
    private static final long         TIMESLOP              = 200; // 滑动动画开始容差时长

    private final int                 mDefaultScreen        = DEFAULT_SCREEN;

    private boolean                   mFirstDrag;
    protected DragController          mDragger;
    /**
     * The item being dragged, set in onItemLongClick and cleared in onDrop, which first passes it
     * to onSwapItem through SwapItems.
     */
    protected ItemInfo                mDragInfo;
    private Scroller                  mScroller;
    private VelocityTracker           mVelocityTracker;
    private Paint                     mPaint;

    protected A                       mAdapter;
    /**
     * Target page of the running snap, possibly a phantom -1 or mTotalScreens in loop mode; while
     * it differs from INVALID_SCREEN, myDispatchDraw draws the pages around the scroll offset
     * instead of only the current one.
     */
    private int                       mNextScreen           = INVALID_SCREEN;

    /**
     * Reference point for slop checks and scroll deltas; onTouchEvent updates X only while
     * scrolling, so the slop is measured from the down point, and Y is recorded only in
     * onInterceptTouchEvent.
     */
    private float                     mLastMotionX;
    private float                     mLastMotionY;

    /**
     * Index of the page shown, which is also the child index of its HolderLayout because
     * layoutChildren adds pages in order; snapToScreen keeps it a real page even when the scroll
     * target is a phantom one.
     */
    private int                       mCurrentScreen;
    protected Launcher                mLauncher;
    private int                       mTouchState           = TOUCH_STATE_REST;
    private int                       mTouchSlop;
    private int                       mMaximumVelocity;

    /**
     * Adapter item count as last seen by setAdapter or the observer, plus the count before that;
     * pointToPosition clamps to mItemCount and onDragOver falls back to mItemCount - 1.
     */
    public int                        mItemCount;
    public int                        mOldItemCount;

    private int                       mNumColumns           = 4;
    private int                       mNumRows              = 4;
    /**
     * Items per page, starting at 4 × 4 = 16; setNumColumns and setNumRows recompute it, and
     * indexToView and pointToPosition divide by or multiply with it to map absolute indices to
     * pages.
     */
    private int                       mNumPage              = mNumColumns * mNumRows;

    private boolean                   mAutoSize;
    private int                       mTotalScreens;
    /**
     * Loop preference read in init; isLoop also needs more than one page before wrapping is used.
     */
    private boolean                   mLoop;
    private Rect                      mTempRect;
    int                               mLayoutMode           = LAYOUT_NORMAL;
    /**
     * Set once layoutChildren has built the pages, so later layout passes keep the same views;
     * setAdapter, the grid setters, updateAppList, blockLayouts and the data observer clear it to
     * force a rebuild.
     */
    private boolean                   mBlockLayouts;
    /**
     * True from setAdapter or a data change until the next page rebuild; while it is set, the tap,
     * long-press and click runnables skip their action, so clicks are not delivered against stale
     * positions.
     */
    public boolean                    mDataChanged;
    /**
     * Cell size and per-side spacing in px; the horizontal pitch used by layout, hit-testing and
     * animations is mCellWidth + 2 × mCellHSpacing, and exact measure specs recompute both
     * spacings.
     */
    private int                       mCellWidth;
    private int                       mCellHeight;
    private int                       mCellHSpacing;
    private int                       mCellVSpacing;

    boolean                           mDrawSelectorOnTop    = false;
    /**
     * Highlight drawn with the pressed item; positionSelector replaces it with a fresh glow on
     * each tap, and mSelectorRect gives its bounds in scrolled content coordinates.
     */
    Drawable                          mSelector;
    Rect                              mSelectorRect         = new Rect();
    /**
     * Extra room added around mSelectorRect by positionSelector; nothing in this class changes
     * them from 0.
     */
    int                               mSelectionLeftPadding = 0;
    int                               mSelectionTopPadding  = 0;
    int                               mSelectionRightPadding = 0;
    int                               mSelectionBottomPadding = 0;
    BaseFolderSlidingView.AdapterDataSetObserver mDataSetObserver;
    /**
     * -1 means no selection; arrowScroll treats -1 as slot 0, and setSelection stores whatever it
     * is given.
     */
    private int                       mSelectedPosition     = -1;
    private int                       mCacheColorHint       = 0;
    /**
     * Base snap duration in ms used by snapToScreen.
     */
    private final int                 mScrollingSpeed       = 600;

    public BaseFolderSlidingView(Context context) {
        super(context);
        init();
    }

    public BaseFolderSlidingView(Context context, AttributeSet attrs) {
        // Delegates with the platform's list-view style as the default style, so theme values for
        // that style apply to the attributes read below.
        this(context, attrs, android.R.attr.absListViewStyle);
    }

    public BaseFolderSlidingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index from the AllAppsSlidingView styleable, and the TypedArray
        // is recycled before init runs, since it must not be used after recycling.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AllAppsSlidingView, defStyle, 0);

        Drawable d = a.getDrawable(1);
        // Without a selector attribute mSelector stays null until the first tap builds a glow
        // through positionSelector.
        if (d != null) {
            mSelector = d;
        }

        // Must be read before the cell dimensions because it picks their defaults: 80 × 100 px
        // normally, 0 × 0 when auto-sized.
        mAutoSize = a.getBoolean(4, false);
        mCellWidth = (int) a.getDimension(2,
                mAutoSize ? 0 : 80);
        mCellHeight = (int) a.getDimension(3,
                mAutoSize ? 0 : 100);

        // Spacing defaults to 5 px per side, i.e. 10 px between neighbouring cells; measureWidth
        // and measureHeight overwrite it when the size is exact.
        mCellHSpacing = (int) a.getDimension(5,
                5);
        mCellVSpacing = (int) a.getDimension(6,
                5);

        a.recycle();
        init();
    }

    /**
     * Shared by all constructors: sets up scrolling, focus and drawing flags, the Scroller and
     * paints, the system touch thresholds and the density-scaled sizes.
     */
    private void init() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false); // 如果ViewGroup没有背景，则默认不会调用onDraw函数
        setClipToPadding(false); // 不裁剪掉padding部，用来实现页面两侧padding
        mScroller = new Scroller(getContext());
        mCurrentScreen = mDefaultScreen;

        // Forcing the new Scroller finished makes isFinished true, which snapToScreen and the
        // touch handlers need before they treat the view as idle.
        mScroller.forceFinished(true);
        mPaint = new Paint();
        mPaint.setDither(false);
        final Context context = getContext();
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // System touch slop and fling ceiling, already scaled for the screen; computed velocities
        // are capped at mMaximumVelocity.
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // Wrapping between first and last page is enabled when the drawer-style setting reads 2.
        mLoop = AlmostNexusSettingsHelper.getDrawerStyle(context) == 2;
        mTempRect = new Rect();
        // 预置容差
        float density = Utilities.getDensity(getContext());
        // At density 2 this gives a 4 px page margin and a 30 px edge strip for drag auto-scroll.
        mPageHorizontalMargin = (int) (2 * density);
        SCROLL_ZONE = (int) (15 * density);
        // 选中项的模糊光晕
        mBlurRadius = (int) (6 * Utilities.getDensity(getContext()));
        mBlurPaint = new Paint();
        mBlurPaint.setAntiAlias(true);
        mBlurPaint.setColor(Color.parseColor("#BAAE00"));
        mBlurPaint.setMaskFilter(new BlurMaskFilter(mBlurRadius, BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Runs only for views inflated from XML; the view registers itself as its own item click and
     * long-click listener, which performItemClick and performLongPress then reach, so a view built
     * in code has neither until they are set.
     */
    @Override
    protected void onFinishInflate() {
        // 设置点击跟长按事件
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    @Override
    public void setLauncher(Launcher mLauncher) {
        this.mLauncher = mLauncher;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * While the Scroller runs, each frame moves the scroll offset to its current value and
     * invalidates, which calls this method again; once it stops, a pending snap target is cleared
     * and layout mode returns to normal.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            invalidate();
        } else if (mNextScreen != INVALID_SCREEN) {
            // The page index was already wrapped in snapToScreen; this jump moves the offset from
            // the phantom page to that real page, e.g. with three 720 px pages a snap to page 3
            // ends at 2160 and is reset to 0.
            if (isLoop() && (mNextScreen == -1 || mNextScreen == this.mTotalScreens))
                scrollTo(mPageWidth * mCurrentScreen, 0);
            mNextScreen = INVALID_SCREEN;
            mLayoutMode = LAYOUT_NORMAL;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        // Each page is exactly as wide as the view, so page n starts at n × mPageWidth in scroll
        // coordinates.
        mPageWidth = getMeasuredWidth();
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
            // Splits each column's share of the width evenly on both sides of the cell, with
            // integer division at each step: width 720, margin 4, no padding, 4 columns and 80 px
            // cells give ((712 / 4) − 80) / 2 = 49 px per side.
            mCellHSpacing = ((result - mPageHorizontalMargin * 2 - getPaddingLeft()
                    - getPaddingRight())
                    / mNumColumns - mCellWidth) / 2;
        } else {
            // Measure the views to find their width
            if (mAdapter != null) {
                // Without an exact width the view is sized to its content, with at most
                // mNumColumns columns: 3 items, 80 px cells and 5 px spacing give 3 × 90 = 270 px
                // plus padding. With no adapter the spec size is returned.
                int columns = mAdapter.getCount() >= mNumColumns ? mNumColumns : mAdapter.getCount();
                result = (mCellWidth + mCellHSpacing * 2) * columns + getPaddingLeft()
                        + getPaddingRight();
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;
        if (specMode == MeasureSpec.AT_MOST) {
            // 获取适应内容的行数，最多mNumRows行
            if (mAdapter != null) {
                // Integer arithmetic rounds the row count up: with 4 columns, 6 items give 5 / 4 +
                // 1 = 2 rows, and 0 items give −1 / 4 + 1 = 1 because Java division truncates
                // toward zero; the count is then held between 1 and mNumRows.
                int rows = (mAdapter.getCount() - 1) / mNumColumns + 1;
                int realRows = Math.max(1, Math.min(rows, mNumRows));
                // E.g. 2 rows of 100 px cells with 5 px spacing give 2 × 110 = 220 px plus
                // padding; without an adapter, or with an UNSPECIFIED spec, the spec size is
                // returned unchanged.
                result = realRows * (mCellHeight + mCellVSpacing * 2) + getPaddingTop()
                        + getPaddingBottom();
            }
        } else if (specMode == MeasureSpec.EXACTLY) {
            // 高度固定时按行数均分纵向间距
            mCellVSpacing = ((result - getPaddingTop() - getPaddingBottom()) / mNumRows
                    - mCellHeight) / 2;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Pages are rebuilt only after something cleared mBlockLayouts; every other layout pass
        // keeps the existing pages and only redraws.
        super.onLayout(changed, l, t, r, b);
        if (!mBlockLayouts) {
            layoutChildren();
        }
        invalidate();
    }

    /**
     * Builds all mTotalScreens pages afresh from the adapter, then marks the data as current and
     * blocks further rebuilds until a change clears the flag. Every item view of every page stays
     * alive at once, and obtainView passes no convertView, so none are reused. With mTotalScreens
     * 0 no page is built and the adapter is not read.
     */
    private void layoutChildren() {
        final int childCount = super.getChildCount();
        detachViewsFromParent(0, childCount);
        this.removeAllViewsInLayout();
        int count = mTotalScreens;
        for (int i = 0; i < count; i++)
            makePage(i);
        requestFocus();
        setFocusable(true);
        mDataChanged = false;
        mBlockLayouts = true;
    }

    /**
     * Wrapping needs a second page; with one page, loop mode behaves like bounded mode.
     */
    public boolean isLoop() {
        return mLoop && mTotalScreens > 1;
    }

    /**
     * 
     * @param page 屏幕号，从0到pageCount-1
     */
    public void makePage(int page) {
        // Pages out of range are ignored, so callers may pass neighbours such as -1 or
        // mTotalScreens. A page's items are the absolute positions from page × mNumColumns ×
        // mNumRows onward, e.g. 16 to 31 for page 1 of a 4 × 4 grid.
        if (page >= 0 && page <= mTotalScreens - 1) {
            // The holder is placed one page width per index to the right, so the scroll offset
            // alone decides which page shows.
            int page_width = page * mPageWidth;
            int page_index = mNumColumns * page * mNumRows;
            int x = 0;
            int y = getPaddingTop();
            int bottom = getPaddingBottom();
            int left = getPaddingLeft() + mPageHorizontalMargin;
            int right = getPaddingRight() + mPageHorizontalMargin;
            int measurewidth = mCellWidth;
            int measureheight = mCellHeight;
            x += left;
            // One LayoutParams instance is shared by every item added to this page's holder.
            BaseFolderSlidingView.LayoutParams p = new BaseFolderSlidingView.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            int count = page_index;

            HolderLayout holder = new HolderLayout(getContext());
            for (int i = 0; i < mNumRows; i++) {
                for (int j = 0; j < mNumColumns; j++) {
                    // Cells past the last adapter item stay empty, so a final page may hold fewer
                    // views than slots, and x advances only for placed items.
                    if (count < mAdapter.getCount()) {
                        View child = obtainView(count);
                        child.setLayoutParams(p);
                        child.setSelected(false);
                        child.setPressed(false);
                        // Width is forced to the cell width while height is left free, then the
                        // child is centred in its cell: a 70 px tall child in a 100 px cell gets
                        // top_dy 15.
                        int childHeightSpec = MeasureSpec.makeMeasureSpec(measureheight, MeasureSpec.UNSPECIFIED);
                        int childWidthSpec = MeasureSpec.makeMeasureSpec(measurewidth, MeasureSpec.EXACTLY);
                        child.measure(childWidthSpec, childHeightSpec);
                        int childw = (child.getMeasuredWidth());
                        int childh = child.getMeasuredHeight();

                        int left_dy = (measurewidth - childw) / 2;
                        int top_dy = (measureheight - childh) / 2;

                        // Each column's left edge is x plus one spacing, and x then advances by
                        // the full pitch: with margin 4, 80 px cells and 5 px spacing the columns
                        // start at 9, 99, 189 and 279.
                        int cl = x + mCellHSpacing + left_dy;
                        int ct = y + top_dy;
                        int cr = cl + childw;
                        int cb = ct + childh;

                        child.layout(cl, ct, cr, cb);
                        holder.addViewInLayout(child, holder.getChildCount(), p, true);
                        count++;
                        x += (mCellHSpacing * 2 + measurewidth);
                    }
                }
                // Each row restarts at the left inset and steps down by the cell height.
                x = 0;
                x += left;
                y += measureheight;
            }
            BaseFolderSlidingView.LayoutParams newPage = new BaseFolderSlidingView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            holder.layout(page_width, 0, page_width + mPageWidth, getMeasuredHeight());
            // The page index as tag lets addRemovePages find a holder by page rather than by child
            // index.
            holder.setTag(page);
            // Index -1 appends, so pages built in order end up with child index equal to page
            // index.
            this.addViewInLayout(holder, -1, newPage, true);
        } else
            return; // 页码超出有效范围
    }

    /**
     * Keeps a window around the current page when moving by one: going from page 2 to page 3
     * removes page 1 and builds page 4, going from 3 to 2 removes page 4 and builds page 1. Pages
     * outside 0..mTotalScreens - 1 are neither removed nor built.
     */
    private void addRemovePages(int old_page, int this_page) {
        int remove_page;
        int add_page;
        if (old_page > this_page) {
            add_page = this_page - 1;
            remove_page = old_page + 1;
        } else {
            add_page = this_page + 1;
            remove_page = old_page - 1;
        }

        if (remove_page >= 0 && remove_page < mTotalScreens) {
            HolderLayout remove = null;
            for (int i = 1; i < getChildCount(); i++) {
                if (getChildAt(i).getTag().equals(remove_page)) {
                    remove = (HolderLayout) getChildAt(i);
                    break;
                }
            }
            if (remove != null) {
                for (int i = 0; i < remove.getChildCount(); i++) {
                }
                detachViewFromParent(remove);
                removeDetachedView(remove, false);
            }
        }
        makePage(add_page);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * This method JUST determines whether we want to intercept the motion.
         * If we return true, onTouchEvent will be called and we do the actual
         * scrolling there.
         */

        /*
         * Shortcut the most recurring case: the user is in the dragging state
         * and he is moving his finger. We want to intercept this motion.
         */
        final int action = ev.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;

                // A down while a snap is still animating is taken at once, so onTouchEvent can
                // stop the page where it is; a down on an idle view goes to the children.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_MOVE:
                /*
                 * Check whether the user has moved far enough from his original
                 * down touch.
                 */
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);
                final int touchSlop = mTouchSlop;
                boolean xMoved = xDiff > touchSlop;
                boolean yMoved = yDiff > touchSlop;

                // Only horizontal travel beyond the slop takes the gesture; vertical travel alone
                // leaves it with the children.
                if (xMoved || yMoved) {

                    if (xMoved) {
                        // Scroll if the user moved far enough along the X axis
                        mTouchState = TOUCH_STATE_SCROLLING;
                    }
                }
                Log.d(TAG, "in_move");
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag.
                mTouchState = TOUCH_STATE_REST;
                break;
        }

        /*
         * The only time we want to intercept motion events is if we are in the
         * drag mode.
         */
        return mTouchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // One tracker collects the events of a gesture and is released after an UP that ends a
        // scroll.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // Touching during a snap freezes the page where it is; the state stays as the
                // intercept left it, SCROLLING, so the finger can drag on from there.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                } else {
                    // On an idle view the touch becomes a possible tap: the item under the finger
                    // is remembered and CheckForTap is posted 50 ms before the tap timeout to
                    // start the press highlight and long-press timer.
                    mTouchState = TOUCH_STATE_DOWN;
                    View v = pointToView((int) x, (int) y);

                    if (v != null) {
                        if (mPendingCheckForTap == null) {
                            mPendingCheckForTap = new CheckForTap();
                        }
                        postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout() - 50);
                        // Stored as an absolute adapter position, including the current page's
                        // offset.
                        mCheckTapPosition = getPositionForView(v);
                        mMotionView = v;
                    }
                }

                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A DOWN becomes a scroll once horizontal travel from the down point passes the
                // slop: with a 16 px slop and a down at x 300, moving to 290 does nothing, and
                // moving to 280 scrolls right by 20 px.
                if (mTouchState == TOUCH_STATE_SCROLLING || mTouchState == TOUCH_STATE_DOWN) {
                    // Scroll to follow the motion event
                    int deltaX = (int) (mLastMotionX - x);

                    if (mTouchState == TOUCH_STATE_SCROLLING || Math.abs(deltaX) > mTouchSlop) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                        mLastMotionX = x;
                        scrollBy(deltaX, 0);
                    }
                } else if (mTouchState == TOUCH_STATE_TAP) {
                    int deltaX = (int) (mLastMotionX - x);
                    int deltaY = (int) (mLastMotionY - y);
                    int distance = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                    startScrollIfNeed(distance);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity in pixels per second; positive X means the finger moved right,
                    // which shows the previous page. E.g. 1500 goes back a page, −1500 forward,
                    // and 400 falls to snapToDestination.
                    velocityTracker.computeCurrentVelocity(SNAP_VELOCITY, mMaximumVelocity);

                    int velocityX = (int) velocityTracker.getXVelocity();

                    if (velocityX > SNAP_VELOCITY) {
                        snapToScreen(mCurrentScreen - 1);
                    } else if (velocityX < -SNAP_VELOCITY) {
                        snapToScreen(mCurrentScreen + 1);
                    } else {
                        snapToDestination();
                    }
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                } else {
                    // Not a scroll: the click counts only if the item pressed at the down is still
                    // under the finger at release.
                    final int motionPosition = mCheckTapPosition;
                    final View child = getViewAtPosition(motionPosition);

                    if (child != null && child.equals(pointToView((int) x, (int) y))) {
                        if (mPerformClick == null) {
                            mPerformClick = new PerformClick();
                        }
                        final PerformClick performClick = mPerformClick;
                        performClick.mChild = child;
                        performClick.mClickMotionPosition = motionPosition;
                        // Recording the attach count lets PerformClick skip the click if the view
                        // was detached or the window lost focus in between.
                        performClick.rememberWindowAttachCount();
                        if (mTouchState == TOUCH_STATE_DOWN || mTouchState == TOUCH_STATE_TAP) {
                            final Handler handler = getHandler();
                            if (handler != null) {
                                // Still DOWN means CheckForTap has not fired yet; TAP means
                                // CheckForLongPress may be pending. Whichever applies is removed
                                // so it cannot fire after release.
                                handler.removeCallbacks(mTouchState == TOUCH_STATE_DOWN ? mPendingCheckForTap
                                        : mPendingCheckForLongPress);
                            }
                            mLayoutMode = LAYOUT_NORMAL;
                            mTouchState = TOUCH_STATE_TAP;
                            if (!mDataChanged) {
                                if (mSelector != null) {
                                    Drawable d = mSelector.getCurrent();
                                    if (d != null && d instanceof TransitionDrawable) {
                                        ((TransitionDrawable) d).resetTransition();
                                    }
                                }
                                // Shows the pressed state for the platform's pressed-state
                                // duration, then clears it and posts the click unless the data
                                // changed meanwhile.
                                postDelayed(new Runnable() {
                                    public void run() {

                                        child.setPressed(false);
                                        if (!mDataChanged) {
                                            post(performClick);
                                        }
                                        mTouchState = TOUCH_STATE_REST;
                                    }
                                }, ViewConfiguration.getPressedStateDuration());
                            }
                            // 点击状态由延迟任务复位
                            break;
                        }
                    } else {
                        // Released away from the pressed item: every item on the page is unpressed
                        // and slot 0 becomes the selection.
                        resurrectSelection();
                    }
                }
                // Every UP path except the deferred click ends here: idle state, no pending tap
                // position, and a redraw that drops the highlight.
                mTouchState = TOUCH_STATE_REST;
                mCheckTapPosition = -1;
                invalidate();

                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
        }

        // Every event is consumed, so once a gesture reaches this method no parent handles it.
        return true;
    }

    private BaseFolderSlidingView.CheckForLongPress mPendingCheckForLongPress;
    private Runnable                           mPendingCheckForTap;
    private BaseFolderSlidingView.PerformClick mPerformClick;
    private View                               mMotionView;
    private int                                mCheckTapPosition;

    /**
     * Turns a pressed touch into a scroll once travel exceeds the slop, clearing the press on this
     * view and the item and dropping any pending long press. Asking ancestors not to intercept
     * keeps the rest of the gesture here. Returns whether it switched.
     */
    private boolean startScrollIfNeed(int delta) {
        if (delta > mTouchSlop) {
            setPressed(false);
            if (mMotionView != null) {
                mMotionView.setPressed(false);
                mMotionView = null;
            }
            if (mPendingCheckForLongPress != null) {
                removeCallbacks(mPendingCheckForLongPress);
                mPendingCheckForLongPress = null;
            }
            mTouchState = TOUCH_STATE_SCROLLING;
            requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    /**
     * Moves the selection one step in the current page's grid, treating mSelectedPosition as a
     * slot on that page: with 4 columns slot 5 is row 1, column 1, and FOCUS_UP makes it slot 1.
     * At the left or right edge it snaps to the neighbouring page and clears the selection; up and
     * down stop at the page's top and bottom rows.
     */
    boolean arrowScroll(int direction) {
        int selectedPosition = mSelectedPosition == -1 ? 0 : mSelectedPosition;

        int numColumns = mNumColumns;
        int numRows = mNumRows;

        boolean moved = false;
        HolderLayout h = (HolderLayout) getChildAt(mCurrentScreen);
        int colPos = selectedPosition % numColumns;
        int lastColPos = mNumColumns;
        int rowPos = selectedPosition / numColumns;
        int lastRowPos = mNumRows;

        switch (direction) {
            case View.FOCUS_LEFT:
                if (colPos > 0) {
                    colPos--;
                    moved = true;
                } else if (mCurrentScreen > 0) {
                    setSelection(-1);
                    snapToScreen(mCurrentScreen - 1);
                    invalidate();
                    return true;
                }
                break;
            case View.FOCUS_RIGHT:
                if (colPos < numColumns - 1 && colPos < lastColPos) {
                    colPos++;
                    moved = true;
                } else if (mCurrentScreen < mTotalScreens - 1) {
                    setSelection(-1);
                    snapToScreen(mCurrentScreen + 1);
                    invalidate();
                    return true;
                }
                break;
            case View.FOCUS_UP:
                if (rowPos > 0) {
                    rowPos--;
                    moved = true;
                }
                break;
            case View.FOCUS_DOWN:
                if (rowPos < numRows - 1 && rowPos < lastRowPos) {
                    rowPos++;
                    moved = true;
                }
                break;
        }

        if (moved) {
            int pos = rowPos * numColumns + colPos;
            if (pos < h.getChildCount()) {
                // The sound follows the direction, and the selection only moves onto a slot that
                // holds an item.
                playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
                setSelection(Math.max(0, pos));
                invalidate();
            }
        }
        return moved;
    }

    /**
     * Clears the pressed state on every item of the current page and selects slot 0; returns false
     * when there are no pages or the current page is empty.
     */
    boolean resurrectSelection() {
        if (getChildCount() > 0) {
            HolderLayout h = (HolderLayout) getChildAt(mCurrentScreen);
            if (h == null && !(h instanceof HolderLayout)) return true;
            final int childCount = h.getChildCount();
            if (childCount <= 0) return false;
            for (int i = 0; i < childCount; i++)
                h.getChildAt(i).setPressed(false);
            setSelection(0);
            return true;
        }
        return false;
    }

    /**
     * Converts an absolute adapter position to a slot on the current page by subtracting the
     * page's first position, e.g. 37 on page 2 of a 4 × 4 grid becomes slot 5. Positions on other
     * pages give a slot outside the holder, for which ViewGroup.getChildAt returns null.
     */
    public View getViewAtPosition(int position) {
        int selectionScreen = mCurrentScreen;
        if (mCurrentScreen > 0) {
            int offset = mCurrentScreen;
            position -= (mNumColumns * mNumRows * offset);
        }
        ViewGroup h = (ViewGroup) getChildAt(selectionScreen);
        if (h != null && h instanceof HolderLayout) {
            return h.getChildAt(position);
        }
        return null;
    }

    /**
     * Inverse of getViewAtPosition: the view's index in the current page's holder plus the page's
     * first position, or -1 if the view is not on the current page.
     */
    @Override
    public int getPositionForView(View view) {
        View listItem = view;
        int position = 0;
        int selectionScreen = mCurrentScreen;
        if (mCurrentScreen > 0) {
            int offset = mCurrentScreen;
            position += (mNumColumns * mNumRows * offset);
        }
        ViewGroup h = (ViewGroup) getChildAt(selectionScreen);
        for (int index = 0; index < h.getChildCount(); ++index)
            if (h.getChildAt(index).equals(listItem))
                return position + index;
        return -1;

    }

    /**
     * Hit-tests the current page's visible items. Item rectangles are in the holder's coordinates
     * and x, y are relative to this view; the two agree when a page is fully scrolled into place.
     * Returns null with no pages or in the gaps between cells.
     */
    public View pointToView(int x, int y) {
        if (getChildCount() > 0) {
            Rect frame = new Rect();
            int selectionScreen = mCurrentScreen;
            ViewGroup h = (ViewGroup) getChildAt(selectionScreen);
            if (h != null)
                for (int i = 0; i < h.getChildCount(); i++) {
                    View child = h.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE) {
                        child.getHitRect(frame);
                        if (frame.contains(x, y))
                            return child;
                    }
                }
        }
        return null;
    }

    /**
     * Finds a cell by dividing by the cell size alone, without spacing or margin, then confirms it
     * with a hit test on the view found.
     */
    public View pointToView2(int x, int y) {
        int col = x / mCellWidth;
        int row = y / mCellHeight;
        int index = mCurrentScreen * mNumPage + mNumColumns * row + col;
        View view = indexToView(index);
        if (view != null) {
            view.getHitRect(mTempRect);
            if (mTempRect.contains(x, y)) return view;
        }
        return null;
    }

    /**
     * Like pointToView, but returns the absolute position including the page offset, or -1.
     */
    public int pointToPosition_old(int x, int y) {
        int childCount = getChildCount();
        if (childCount > 0) {
            Rect frame = new Rect();
            int realScreen;
            realScreen = mCurrentScreen;
            ViewGroup h = (ViewGroup) getChildAt(realScreen);
            final int holderChildCount = h.getChildCount();

            if (h != null)
                for (int i = 0; i < holderChildCount; i++) {
                    View child = h.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE) {
                        child.getHitRect(frame);
                        if (frame.contains(x, y)) return realScreen * mNumPage + i;
                    }
                }
        }
        return -1;
    }

    public int pointToPosition(int x, int y) {
        // This maps a point to a grid cell by division alone, without hit-testing. With margin 3,
        // 80 by 100 cells and 5 px horizontal spacing, x 170 gives 167 / 90 = 1 and y 250 gives 2.
        // On page 1 of a 4 by 4 grid that is 16 + 8 + 1 = 25. Columns and rows are capped at the
        // last one.
        x = Math.min(mNumColumns - 1, (x - mPageHorizontalMargin) / (mCellWidth + mCellHSpacing * 2));
        y = Math.min(mNumRows - 1, y / mCellHeight);
        int index = mCurrentScreen * mNumPage + mNumColumns * y + x;
        // The result is held to 0..mItemCount, so a point beyond the last item yields mItemCount,
        // one past the end, which indexToView cannot resolve; onDragOver then falls back to the
        // last item.
        index = Math.min(mItemCount, Math.max(0, index));
        return index;
    }

    /**
     * 根据滑动距离设定目标屏幕
     */
    private void snapToDestination() {
        // Rounds the scroll offset to the nearest page: with 720 px pages an offset of 400 gives
        // (400 + 360) / 720 = 1. In loop mode a negative offset rounds the other way because Java
        // division truncates toward zero: −400 gives −760 / 720 = −1, the phantom page before page
        // 0, while −100 gives 0.
        final int screenWidth = mPageWidth;
        int whichScreen;
        if (isLoop() && getScrollX() < 0) {
            whichScreen = (getScrollX() - screenWidth / 2) / screenWidth;
        } else {
            whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
        }
        snapToScreen(whichScreen);
    }

    /**
     * 
     * @param whichScreen
     */
    @Override
    public void snapToScreen(int whichScreen) {
        // Ignored while a previous snap is still animating. The target is clamped to
        // 0..mTotalScreens - 1, or to −1..mTotalScreens in loop mode, and mCurrentScreen is set at
        // once, wrapped to the real page at the other end, while the Scroller heads for the
        // phantom position. E.g. with three pages in loop mode, a snap from page 2 to 3 makes
        // mCurrentScreen 0 and scrolls to 3 × width.
        if (mScroller.isFinished()) {
            boolean loop = isLoop();
            int screen_count;
            if (loop) {
                screen_count = Math.max(-1, Math.min(whichScreen, mTotalScreens));
            } else {
                screen_count = Math.max(0, Math.min(whichScreen, mTotalScreens - 1));
            }

            boolean changingScreens = screen_count != mCurrentScreen;
            mNextScreen = screen_count;
            int screenDelta = Math.abs(screen_count - mCurrentScreen);

            if (loop) {
                if (screen_count == -1) {
                    mCurrentScreen = mTotalScreens - 1;
                } else if (screen_count == mTotalScreens) {
                    mCurrentScreen = 0;
                } else {
                    mCurrentScreen = screen_count;
                }
            } else {
                mCurrentScreen = screen_count;
            }
            // The preview pager learns the new page before the animation starts, so it must
            // already be set.
            mPager.setCurrentItem(mCurrentScreen);

            if (changingScreens) {
                mLayoutMode = LAYOUT_SCROLLING;
            }
            // 缓慢滑动过渡
            int scrollingDuration = mScrollingSpeed;
            // Settling on the same page takes 600 + 200 = 800 ms and changing pages 601 ms,
            // whatever the distance.
            final int duration = 0 == screenDelta ? scrollingDuration + (int) TIMESLOP : scrollingDuration + 1;
            // 目标滑动位置
            int newX = screen_count * mPageWidth;
            // The distance runs from the current offset, so a half-dragged page finishes from
            // where the finger left it.
            int delta = newX - getScrollX();

            mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
            invalidate();

        }

    }

    @Override
    public A getAdapter() {
        return mAdapter;
    }

    /**
     * 适配器设置 一旦设置，默认开启数据变更监听
     */
    @Override
    public void setAdapter(A mAdapter) {
        // Moves the data-set observer from the old adapter to the new one, recounts items and
        // pages, pushes the page count to the preview pager, and clears mBlockLayouts so the next
        // layout rebuilds every page; mDataChanged stays true until that rebuild, holding back
        // clicks.
        if (this.mAdapter != null) {
            this.mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        this.mAdapter = mAdapter;
        if (this.mAdapter != null) {
            mOldItemCount = mItemCount;
            mItemCount = this.mAdapter.getCount();
            mTotalScreens = getPageCount();
            mPager.setTotalItems(mTotalScreens);
            mDataChanged = true;
            mDataSetObserver = new BaseFolderSlidingView.AdapterDataSetObserver();
            this.mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mBlockLayouts = false;
        requestLayout();
    }

    /**
     * Reads mSelectedPosition as a slot in the current page's holder; null when the adapter is
     * empty or nothing is selected.
     */
    @Override
    public View getSelectedView() {
        ViewGroup h = (ViewGroup) getChildAt(mCurrentScreen);
        if (mItemCount > 0 && mSelectedPosition >= 0) return h.getChildAt(mSelectedPosition);
        else
            return null;
    }

    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
        invalidate();
    }

    /**
     * Asks the adapter for a new view every time, with no convertView, and tags it with its
     * absolute position and item id under the R.id keys. The plain tag is left to the adapter;
     * setInEdit and the drag code read it as the item's ItemInfo.
     */
    protected View obtainView(int position) {
        // 拿到需要添加的view
        View child = mAdapter.getView(position, null, this);
        child.setTag(R.id.TAG_POSITION, position);
        child.setTag(R.id.TAG_ID, mAdapter.getItemId(position));
        return child;
    }

    /**
     * Ceiling division of the item count by page size: on a 4 × 4 grid 17 items give 1 + 1 = 2
     * pages, 16 give 1 and 0 give 0. Needs a non-null adapter.
     */
    public int getPageCount() {
        int page = mAdapter.getCount() / (mNumColumns * mNumRows);
        if (mAdapter.getCount() % (mNumColumns * mNumRows) > 0) page++;
        return page;
    }

    /**
     * The cache color hint doubles as the solid colour the platform uses when drawing fading
     * edges.
     */
    @Override
    public int getSolidColor() {
        return mCacheColorHint;
    }

    public void setCacheColorHint(int color) {
        mCacheColorHint = color;
    }

    public int getCacheColorHint() {
        return mCacheColorHint;
    }

    private void RecycleOuterViews(int page) {
        int removeBegin = mNumColumns * page * mNumRows;
        int removeEnd = removeBegin + mNumColumns * mNumRows - 1;
        int childCount = getChildCount();
        int recycledViewCount = 0;
        for (int i = childCount - 1; i >= 0; i--) {
            if (i < removeBegin || i > removeEnd) {
                View v = getChildAt(i);
                detachViewFromParent(v);
                recycledViewCount++;
            }
        }

        mLayoutMode = LAYOUT_NORMAL;
    }

    public void setRecyclerListener(RecyclerListener listener) {
    }

    /**
     * Scrap-heap bookkeeping for item views: mActiveViews holds views by position offset from
     * mFirstActivePosition, and one scrap list per view type holds views set aside for reuse.
     * setViewTypeCount must run first, because it creates the scrap lists.
     */
    class RecycleBin {
        private RecyclerListener mRecyclerListener;

        private int              mFirstActivePosition;

        private View[]           mActiveViews       = new View[0];
        private ArrayList<View>[] mScrapViews;
        private int              mViewTypeCount;

        private ArrayList<View>  mCurrentScrap;

        public void setViewTypeCount(int viewTypeCount) {
            if (viewTypeCount < 1) {
                throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
            }
            // noinspection unchecked
            ArrayList<View>[] scrapViews = new ArrayList[viewTypeCount];
            for (int i = 0; i < viewTypeCount; i++) {
                scrapViews[i] = new ArrayList<View>();
            }
            mViewTypeCount = viewTypeCount;
            mCurrentScrap = scrapViews[0];
            mScrapViews = scrapViews;
        }

        /**
         * Negative view types stay out of the scrap lists; fillActiveViews skips −2 and
         * scrapActiveViews skips −1.
         */
        public boolean shouldRecycleViewType(int viewType) {
            return viewType >= 0;
        }

        /**
         * Clears the scrap heap.
         */
        void clear() {
            // Scrap views are removed from the end of each list, so every remove takes the last
            // element and the index never runs past the shrinking list.
            if (mViewTypeCount == 1) {
                final ArrayList<View> scrap = mCurrentScrap;
                final int scrapCount = scrap.size();
                for (int i = 0; i < scrapCount; i++) {
                    removeDetachedView(scrap.remove(scrapCount - 1 - i), false);
                }
            } else {
                final int typeCount = mViewTypeCount;
                for (int i = 0; i < typeCount; i++) {
                    final ArrayList<View> scrap = mScrapViews[i];
                    final int scrapCount = scrap.size();
                    for (int j = 0; j < scrapCount; j++) {
                        removeDetachedView(scrap.remove(scrapCount - 1 - j), false);
                    }
                }
            }
        }

        /**
         * Fill ActiveViews with all of the children of this view.
         * 
         * @param childCount The minimum number of views mActiveViews must hold
         * @param firstActivePosition The position of the first view that will be stored in
         * mActiveViews
         */
        void fillActiveViews(int childCount, int firstActivePosition) {
            if (mActiveViews.length < childCount) {
                mActiveViews = new View[childCount];
            }
            mFirstActivePosition = firstActivePosition;

            final View[] activeViews = mActiveViews;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                BaseFolderSlidingView.LayoutParams lp = (BaseFolderSlidingView.LayoutParams) child.getLayoutParams();
                // Don't put header or footer views into the Recycler.
                if (lp != null && lp.viewType != -2) {
                    activeViews[i] = child;
                }
            }
            for (int i = 0; i < activeViews.length; i++) {

            }
        }

        /**
         * Get the view corresponding to the specified position. The view will be removed from mActiveViews if it is
         * found.
         * 
         * @param position The position to look up in mActiveViews
         * @return The view if it is found, null otherwise
         */
        View getActiveView(int position) {
            // An active view can be taken only once; its slot is nulled, so a second lookup of the
            // same position returns null.
            int index = position - mFirstActivePosition;
            final View[] activeViews = mActiveViews;
            if (index >= 0 && index < activeViews.length) {
                final View match = activeViews[index];
                activeViews[index] = null;
                return match;
            }
            return null;
        }

        /**
         * @return A view from the ScrapViews collection. These are unordered.
         */
        View getScrapView(int position) {
            // With one view type the shared list is used; otherwise the list is chosen by the
            // adapter's view type for the position, and a type outside the lists yields null.
            View result = null;
            if (mViewTypeCount == 1) {
                final ArrayList<View> scrapViews = mCurrentScrap;
                int size = scrapViews.size();
                if (size > 0) {
                    result = scrapViews.remove(size - 1);
                }
            } else {
                int whichScrap = mAdapter.getItemViewType(position);
                if (whichScrap >= 0 && whichScrap < mScrapViews.length) {
                    final ArrayList<View> scrapViews = mScrapViews[whichScrap];
                    int size = scrapViews.size();
                    if (size > 0) {
                        result = scrapViews.remove(size - 1);
                    }
                }
            }
            return result;
        }

        /**
         * Put a view into the ScapViews list. These views are unordered.
         * 
         * @param scrap The view to add
         */
        void addScrapView(View scrap) {
            BaseFolderSlidingView.LayoutParams lp = (BaseFolderSlidingView.LayoutParams) scrap.getLayoutParams();
            if (lp == null) {
                // Can't recycle, but we don't know anything about the
                // view. Ignore it completely.
                return;
            }

            final int viewType = lp.viewType;
            if (!shouldRecycleViewType(viewType)) {
                // Can't recycle this view type.
                return;
            }

            // With several view types the type indexes mScrapViews directly, so it must be below
            // the count given to setViewTypeCount.
            if (mViewTypeCount == 1) {
                mCurrentScrap.add(scrap);
            } else {
                mScrapViews[viewType].add(scrap);
            }

            if (mRecyclerListener != null) {
                mRecyclerListener.onMovedToScrapHeap(scrap);
            }
        }

        /**
         * Move all views remaining in mActiveViews to mScrapViews.
         */
        void scrapActiveViews() {
            final View[] activeViews = mActiveViews;
            final boolean hasListener = mRecyclerListener != null;
            final boolean multipleScraps = mViewTypeCount > 1;

            ArrayList<View> scrapViews = mCurrentScrap;
            final int count = activeViews.length;
            for (int i = 0; i < count; ++i) {
                final View victim = activeViews[i];
                if (victim != null) {
                    int whichScrap = ((BaseFolderSlidingView.LayoutParams) victim.getLayoutParams()).viewType;

                    // The slot is cleared before the type test, so ignored views leave the active
                    // array as well.
                    activeViews[i] = null;

                    if (whichScrap == -1) {
                        // Do not move views that should be ignored
                        continue;
                    }

                    // With several types each view goes to the list for its own type; with one
                    // type everything goes to mCurrentScrap.
                    if (multipleScraps) {
                        scrapViews = mScrapViews[whichScrap];
                    }
                    scrapViews.add(victim);

                    if (hasListener) {
                        mRecyclerListener.onMovedToScrapHeap(victim);
                    }
                }
            }

            // Afterwards each scrap list is trimmed to the active array's length.
            pruneScrapViews();
        }

        /**
         * Makes sure that the size of mScrapViews does not exceed the size of mActiveViews.
         */
        private void pruneScrapViews() {
            final int maxViews = mActiveViews.length;
            final int viewTypeCount = mViewTypeCount;
            final ArrayList<View>[] scrapViews = mScrapViews;
            for (int i = 0; i < viewTypeCount; ++i) {
                final ArrayList<View> scrapPile = scrapViews[i];
                int size = scrapPile.size();
                // Surplus views are removed from the end: 10 scrap views with 6 active slots give
                // 4 extras, removing indices 9, 8, 7 and 6.
                final int extras = size - maxViews;
                size--;
                for (int j = 0; j < extras; j++) {
                    removeDetachedView(scrapPile.remove(size--), false);
                }
            }
        }

        /**
         * Puts all views in the scrap heap into the supplied list.
         */
        void reclaimScrapViews(List<View> views) {
            if (mViewTypeCount == 1) {
                views.addAll(mCurrentScrap);
            } else {
                final int viewTypeCount = mViewTypeCount;
                final ArrayList<View>[] scrapViews = mScrapViews;
                for (int i = 0; i < viewTypeCount; ++i) {
                    final ArrayList<View> scrapPile = scrapViews[i];
                    views.addAll(scrapPile);
                }
            }
        }
    }

    /**
     * Callback for views entering the scrap heap; RecycleBin calls it from addScrapView and
     * scrapActiveViews when one is set.
     */
    public interface RecyclerListener {
        void onMovedToScrapHeap(View view);
    }

    /**
     * Base for delayed touch actions: rememberWindowAttachCount records the view's attach count
     * when the action is scheduled, and sameWindow is true only if the window still has focus and
     * the view has not been detached and attached again since.
     */
    private class WindowRunnnable {
        private int mOriginalAttachCount;

        public void rememberWindowAttachCount() {
            mOriginalAttachCount = getWindowAttachCount();
        }

        public boolean sameWindow() {
            return hasWindowFocus() && getWindowAttachCount() == mOriginalAttachCount;
        }
    }

    /**
     * Posted click for the item at mClickMotionPosition; it does nothing when data changed, the
     * position is invalid or out of range, or the window check fails. performItemClick reaches
     * onItemClick through the listener set in onFinishInflate, and the selection is cleared
     * afterwards.
     */
    private class PerformClick extends BaseFolderSlidingView.WindowRunnnable implements Runnable {

        int  mClickMotionPosition;

        View mChild;

        public void run() {
            if (mDataChanged) return;

            final A adapter = mAdapter;
            final int motionPosition = mClickMotionPosition;
            if (adapter != null && motionPosition != INVALID_POSITION
                    && motionPosition < adapter.getCount() && sameWindow()) {
                performItemClick(mChild, motionPosition, adapter.getItemId(motionPosition));
                setSelection(INVALID_POSITION);
            }
        }
    }

    /**
     * Margin layout params carrying the view type RecycleBin sorts by; the constructors without a
     * type leave viewType at 0.
     */
    public class LayoutParams extends ViewGroup.MarginLayoutParams {

        int viewType;

        boolean recycledHeaderFooter;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(int w, int h, int viewType) {
            super(w, h);
            this.viewType = viewType;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Wraps any foreign params, since checkLayoutParams accepts only this class.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new BaseFolderSlidingView.LayoutParams(p);
    }

    @Override
    public BaseFolderSlidingView.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new BaseFolderSlidingView.LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof BaseFolderSlidingView.LayoutParams;
    }

    /**
     * The Add entry opens the folder's add window in any mode; other items go to the launcher's
     * click handling only outside edit mode, so a tap in edit mode does nothing to them. Needs
     * setFolder and setLauncher first.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ItemInfo info = (ItemInfo) getItemAtPosition(position);
        if (info instanceof FolderSlidingAdapter.AddApp) {
            mFolder.openAddWindow();
        } else if (!mInEdit) {
            mLauncher.onClick(v);
        }
    }

    /**
     * Turns a long press into a drag of that item. A locked edit state shows a notification and
     * consumes the press, outside touch mode the press is declined, and the Add entry is consumed
     * without a drag.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        if (mLauncher.isEditLocked()) {
            Utilities.showNotification(mLauncher, "屏幕已锁定");
            return true;
        }
        if (!v.isInTouchMode()) {
            return false;
        }
        ItemInfo info = (ItemInfo) parent.getItemAtPosition(position);
        if (info instanceof FolderSlidingAdapter.AddApp) {
            return true;
        }

        // The drag starts with this view as its source; both the original and the current index of
        // the dragged item become the pressed position, and no sort is locked.
        mDragger.startDrag(v, this, info, 0);
        mStartIndex = position;
        mLastSrcIndex = position;
        // −2 matches neither half getAlignAtView returns (−1 or 1), and −1 matches no cell, so the
        // first hover over any cell schedules a sort.
        mLastHoverAlign = -2;
        mLastHoverIndex = -1;
        mSortLocked = false;
        // A second listener, if set, hears about the same long press after the drag has begun.
        if (mSecondOnItemLongClickListener != null)
            mSecondOnItemLongClickListener.onItemLongClick(parent, v, position, id);
        // The long press enters edit mode; a drag begun outside it is remembered so that onDrop
        // can leave edit mode once the item has moved.
        if (!mInEdit) mFirstDrag = true;
        mLauncher.setInEdit(true);
        // The Add entry is hidden for the length of the drag; onDrop shows it again.
        if (mAdapter instanceof FolderSlidingAdapter) ((FolderSlidingAdapter) mAdapter).hideAdd();
        mDragInfo = info;
        return true;
    }

    @Override
    public void setDragger(DragController mDragger) {
        this.mDragger = mDragger;
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    /**
     * Inset in px on both sides of each page; used by layout, measureWidth, pointToPosition and
     * the page-wrap distances in PreSwapItems.
     */
    private int mPageHorizontalMargin;

    /**
     * A new margin rebuilds the grid from page 0: scroll reset, page count recomputed and pushed
     * to the pager, and the rebuild block lifted. Without an adapter only the value changes.
     */
    public void setPageHorizontalMargin(int margin) {
        if (margin != mPageHorizontalMargin) {
            mPageHorizontalMargin = margin;
            if (mAdapter != null) {
                scrollTo(0, 0);
                mTotalScreens = getPageCount();
                mCurrentScreen = 0;
                mPager.setTotalItems(mTotalScreens);
                mPager.setCurrentItem(0);
                mBlockLayouts = false;
                mLayoutMode = LAYOUT_NORMAL;
                requestLayout();
            }
        }
    }

    /**
     * Same reset as setPageHorizontalMargin; mNumPage is updated first because indexToView and
     * pointToPosition depend on it.
     */
    public void setNumColumns(int numColumns) {
        if (mNumColumns != numColumns) {
            mNumColumns = numColumns;
            mNumPage = mNumRows * mNumColumns;
            if (mAdapter != null) {
                scrollTo(0, 0);
                mTotalScreens = getPageCount();
                mCurrentScreen = 0;
                mPager.setTotalItems(mTotalScreens);
                mPager.setCurrentItem(0);
                mBlockLayouts = false;
                mLayoutMode = LAYOUT_NORMAL;
                requestLayout();
            }
        }
    }

    public int getNumRows() {
        return mNumRows;
    }

    /**
     * Mirror of setNumColumns for rows.
     */
    @Override
    public void setNumRows(int numRows) {
        if (mNumRows != numRows) {
            mNumRows = numRows;
            mNumPage = mNumRows * mNumColumns;
            if (mAdapter != null) {
                scrollTo(0, 0);
                mTotalScreens = getPageCount();
                mCurrentScreen = 0;
                mPager.setTotalItems(mTotalScreens);
                mPager.setCurrentItem(0);
                mBlockLayouts = false;
                mLayoutMode = LAYOUT_NORMAL;
                requestLayout();
            }
        }
    }

    /**
     * notifyDataSetChanged reaches the observer's onChanged before it returns, which recounts and
     * requests layout; this method then also moves to page 0 whichever page was shown.
     */
    public void updateAppList() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
            scrollTo(0, 0);
            mTotalScreens = getPageCount();
            mCurrentScreen = 0;
            mPager.setTotalItems(mTotalScreens);
            mPager.setCurrentItem(0);
            mBlockLayouts = false;
            mLayoutMode = LAYOUT_NORMAL;
            requestLayout();
        }
    }

    /**
     * Clears mBlockLayouts, so the next onLayout rebuilds the pages.
     */
    public void blockLayouts() {
        mBlockLayouts = false;

    }

    public void setTextFilterEnabled(boolean b) {
    }

    public void clearTextFilter() {
    }

    private BaseFolderSlidingView.CheckForKeyLongPress mPendingCheckForKeyLongPress;

    protected UserFolder                               mFolder;

    protected UserFolderInfo                           mFolderInfo;

    private int                                        mPageWidth;

    /**
     * Width in px of the strips along the left and right edges where a hovering drag triggers page
     * auto-scroll; 15 dp, set in init.
     */
    private int                                        SCROLL_ZONE;

    /**
     * Posted by keyPressed for the long-press timeout; it returns without acting once the view is
     * no longer pressed or no tap position is recorded, and hands the long press to
     * performLongPress only within the same window while data is unchanged.
     */
    private class CheckForKeyLongPress extends BaseFolderSlidingView.WindowRunnnable implements Runnable {

        public void run() {
            if (!isPressed() || mCheckTapPosition < 0) return;

            int index = mCheckTapPosition;
            View v = getChildAt(index);

            if (!mDataChanged) {
                boolean handled = false;
                if (sameWindow())
                    handled = performLongPress(v, mCheckTapPosition, mCheckTapPosition);

                if (handled) {
                    v.setPressed(false);
                }
            } else {
                v.setPressed(false);
                if (v != null) v.setPressed(false);
            }
        }
    }

    /**
     * Builds the glow for a pressed item: the view's alpha channel is extracted through
     * mBlurPaint, whose blur filter softens the outline, and drawn in that paint's colour into a
     * bitmap larger by mBlurRadius on every side. The glow sits in a StateListDrawable with only a
     * pressed state, so it shows only while this view is pressed.
     */
    private Drawable createBlurBack(View v) {
        Bitmap bitmap = Utilities.getViewFullBitmap(v);
        // mask image
        Bitmap image = Bitmap.createBitmap(bitmap.getWidth() + mBlurRadius * 2,
                bitmap.getHeight() + mBlurRadius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(
                bitmap.extractAlpha(mBlurPaint, new int[] {
                        -mBlurRadius, -mBlurRadius
                }), 0, 0, mBlurPaint);
        Drawable blurBack = new BitmapDrawable(image);
        StateListDrawable back = new StateListDrawable();
        back.addState(new int[] {
            android.R.attr.state_pressed
        }, blurBack);
        return back;
    }

    /**
     * Rebuilds the glow for the given item and sets the selector bounds to the item's rectangle
     * grown by mBlurRadius, matching the bitmap padding; refreshDrawableState then applies the
     * pressed state to the new drawable.
     */
    void positionSelector(View sel) {
        setSelector(createBlurBack(sel));
        final Rect selectorRect = mSelectorRect;
        selectorRect.set(sel.getLeft() - mBlurRadius, sel.getTop() - mBlurRadius, sel.getRight() + mBlurRadius,
                sel.getBottom() + mBlurRadius);
        positionSelector(selectorRect.left, selectorRect.top, selectorRect.right, selectorRect.bottom);
        refreshDrawableState();
    }

    /**
     * Runs one long-press timeout after the press highlight appears. A handled long press,
     * normally the drag started by onItemLongClick, returns the touch to REST and unpresses the
     * item; otherwise the touch waits in DONE_WAITING for release. Changed data or a changed
     * window blocks the long press.
     */
    private class CheckForLongPress extends BaseFolderSlidingView.WindowRunnnable implements Runnable {

        public void run() {
            final int motionPosition = mCheckTapPosition;
            final View child = getViewAtPosition(motionPosition);

            if (child != null && mAdapter != null) {
                final int longPressPosition = motionPosition;
                final long longPressId = mAdapter.getItemId(motionPosition);

                boolean handled = false;
                if (sameWindow() && !mDataChanged)
                    handled = performLongPress(child, longPressPosition, longPressId);
                if (handled) {
                    mTouchState = TOUCH_STATE_REST;
                    child.setPressed(false);
                } else {
                    mTouchState = TOUCH_STATE_DONE_WAITING;
                }
            }
        }
    }

    /**
     * Fires shortly before the tap timeout and acts only if the touch is still DOWN, neither
     * scrolled nor released. It presses the item and this view, selects the absolute position,
     * places the glow, runs any TransitionDrawable over the long-press timeout, and schedules
     * CheckForLongPress when the view is long-clickable.
     */
    final class CheckForTap implements Runnable {
        @Override
        public void run() {
            if (BaseFolderSlidingView.this.mTouchState == TOUCH_STATE_DOWN) {
                BaseFolderSlidingView.this.mTouchState = TOUCH_STATE_TAP;
                final View child = getViewAtPosition(mCheckTapPosition);
                // Items containing focusable views get no highlight or long-press timer from here,
                // and the touch stays in TAP.
                if (child != null && !child.hasFocusable()) {
                    mLayoutMode = LAYOUT_NORMAL;
                    if (!BaseFolderSlidingView.this.mDataChanged) {
                        child.setPressed(true);

                        BaseFolderSlidingView.this.setPressed(true);

                        setSelection(mCheckTapPosition);

                        BaseFolderSlidingView.this.positionSelector(child);

                        final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
                        final boolean longClickable = isLongClickable();

                        if (mSelector != null) {
                            Drawable d = mSelector.getCurrent();
                            if (d != null && d instanceof TransitionDrawable) {
                                if (longClickable) {
                                    ((TransitionDrawable) d).startTransition(longPressTimeout);
                                } else {
                                    ((TransitionDrawable) d).resetTransition();
                                }
                            }
                        }

                        // The long-press runnable records the window attach count so it can tell
                        // whether the view was detached before it fires.
                        if (longClickable) {
                            if (mPendingCheckForLongPress == null) {
                                mPendingCheckForLongPress = new CheckForLongPress();
                            }
                            mPendingCheckForLongPress.rememberWindowAttachCount();
                            postDelayed(mPendingCheckForLongPress, longPressTimeout);
                        } else {
                            BaseFolderSlidingView.this.mTouchState = TOUCH_STATE_DONE_WAITING;
                        }
                    } else {
                        BaseFolderSlidingView.this.mTouchState = TOUCH_STATE_DONE_WAITING;
                    }
                }
            }
        }
    }

    /**
     * In touch mode the selector is drawn only in these two states, i.e. while a press is shown.
     */
    boolean touchModeDrawsInPressedState() {
        switch (mTouchState) {
            case TOUCH_STATE_TAP:
            case TOUCH_STATE_DONE_WAITING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Key-driven press: once a selector rectangle is placed and this view is focused or showing a
     * press, it presses the selected item and this view, runs any selector transition, and
     * schedules CheckForKeyLongPress unless data changed. An item with focusable content is left
     * alone.
     */
    void keyPressed() {

        Drawable selector = mSelector;
        Rect selectorRect = mSelectorRect;
        if (selector != null && (isFocused() || touchModeDrawsInPressedState()) && selectorRect != null
                && !selectorRect.isEmpty()) {
            final View child = getViewAtPosition(mSelectedPosition);

            if (child != null) {
                if (child.hasFocusable()) return;
                child.setPressed(true);
            }
            setPressed(true);

            boolean longClickable = isLongClickable();
            Drawable d = selector.getCurrent();
            if (d != null && d instanceof TransitionDrawable) {
                if (longClickable) {
                    ((TransitionDrawable) d).startTransition(ViewConfiguration.getLongPressTimeout());
                } else {
                    ((TransitionDrawable) d).resetTransition();
                }
            }

            if (longClickable && !mDataChanged) {
                if (mPendingCheckForKeyLongPress == null) {
                    mPendingCheckForKeyLongPress = new BaseFolderSlidingView.CheckForKeyLongPress();
                }
                mPendingCheckForKeyLongPress.rememberWindowAttachCount();
                postDelayed(mPendingCheckForKeyLongPress, ViewConfiguration.getLongPressTimeout());
            }
        }
    }

    /**
     * Routes the long press through the registered item long-click listener, normally this view's
     * onItemLongClick, and plays haptic feedback only when the listener handles it.
     */
    private boolean performLongPress(final View child, final int longPressPosition, final long longPressId) {
        boolean handled = false;
        if (getOnItemLongClickListener() != null) {
            handled = getOnItemLongClickListener().onItemLongClick(this, child, longPressPosition, longPressId);
        }
        if (handled) {
            performHapticFeedback(0);
        }
        return handled;
    }

    /**
     * mDrawSelectorOnTop is false here, so the glow is drawn first and the items paint over it.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        boolean drawSelectorOnTop = mDrawSelectorOnTop;
        if (!drawSelectorOnTop) {
            drawSelector(canvas);
        }
        myDispatchDraw(canvas);
        if (drawSelectorOnTop) {
            drawSelector(canvas);
        }
    }

    /**
     * Draws at most two pages: the current one when idle, or the two pages on either side of the
     * scroll offset while a finger scroll or snap is in progress, with the ends joined in loop
     * mode.
     */
    protected void myDispatchDraw(Canvas canvas) {

        boolean drawStatic = false;
        // Idle means no finger scroll and no pending snap target, so only the current page can be
        // visible.
        if (mTouchState != TOUCH_STATE_SCROLLING && mNextScreen == INVALID_SCREEN) {
            drawStatic = true;
        }

        final int childCount = getChildCount();

        if (childCount != 0) {
            if (!drawStatic) {
                final long drawingTime = getDrawingTime();
                final int width = getWidth();
                final float scroll = (float) getScrollX() / width;

                boolean endlessScrolling = isLoop() && mTotalScreens > 1;

                int leftScreen;
                int rightScreen;

                boolean isScrollToRight = false;

                // Left of page 0 in loop mode, the last page is drawn shifted one full strip of
                // pages to the left: with three 720 px pages at scroll −200 the last page,
                // normally at 1440, is drawn at 1440 − 2160 = −720, beside page 0.
                if (scroll < 0 && endlessScrolling) {
                    leftScreen = childCount - 1;
                    rightScreen = 0;
                } else {
                    // Otherwise the pages on both sides of the offset are drawn; past the last
                    // page in loop mode the right neighbour wraps to 0 and is shifted right by the
                    // strip width, so at scroll 1600 page 0 appears at 2160.
                    leftScreen = Math.min((int) scroll, childCount - 1);
                    rightScreen = leftScreen + 1;
                    if (endlessScrolling) {
                        rightScreen %= childCount;
                        isScrollToRight = true;
                    }

                }

                if (isScreenValid(leftScreen)) {
                    if (rightScreen == 0 && !isScrollToRight) {
                        canvas.translate(-childCount * width, 0);
                        drawChild(canvas, getChildAt(leftScreen), drawingTime);
                        canvas.translate(childCount * width, 0);
                    } else {
                        drawChild(canvas, getChildAt(leftScreen), drawingTime);
                    }
                }

                // When the offset sits exactly on a page boundary only that page is drawn.
                if (scroll != leftScreen && isScreenValid(rightScreen)) {
                    if (endlessScrolling && rightScreen == 0 && isScrollToRight) {
                        canvas.translate(childCount * width, 0);
                        drawChild(canvas, getChildAt(rightScreen), drawingTime);
                        canvas.translate(-childCount * width, 0);
                    } else {
                        drawChild(canvas, getChildAt(rightScreen), drawingTime);
                    }
                }
            } else {
                // Fast path for the static case
                drawChild(canvas, getChildAt(mCurrentScreen), getDrawingTime());
            }
        }

    }

    private boolean isScreenValid(int screen) {
        return screen >= 0 && screen < getChildCount();
    }

    private int mBlurRadius;

    private Paint                mBlurPaint;

    /**
     * Del mode or edit mode
     */
    protected boolean            mInEdit;

    /**
     * Current adapter index of the dragged item; each sort moves it to the sort's target, and
     * onDragOver ignores hovering over it.
     */
    private int                  mLastSrcIndex;

    /**
     * 拖拽悬停后执行的排序动画及数据调整
     */
    private class PreSwapItems extends SortRunnable {

        int     srcIndex;
        int     hoverIndex;
        boolean left;
        boolean stop;
        boolean started;
        int     targetIndex;

        public void run() {
            // A sort cancelled before it ran does nothing; started tells onDrop and onDragExit
            // whether it has begun reordering.
            if (stop) {
                return;
            }
            // The lock stops onDragOver from scheduling further sorts until the animation ends.
            mSortLocked = true;
            started = true;
            // The item lands before or after the hovered cell by which half was hovered, allowing
            // for the gap its own removal leaves: from 2 over cell 5 the left half gives 4 and the
            // right half 5; from 7 over cell 3 the left half gives 3 and the right half 4.
            int targetIndex = hoverIndex + (srcIndex < hoverIndex ? (left ? -1 : 0) : (left ? 0 : 1));
            int srcIndex = this.srcIndex;
            this.targetIndex = targetIndex;

            // Animations
            int rows = mNumRows;
            int cols = mNumColumns;
            A adapter = mAdapter;
            TranslateAnimation TAN1 = null;
            TranslateAnimation TAN2 = null;
            TranslateAnimation TAN3 = null;
            TranslateAnimation TAN4 = null;
            // The listener goes on one animation only, so the adapter refresh and unlock run once;
            // every animation uses ANIMTIME and they start together.
            Animation.AnimationListener listener = new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    adapter.notifyDataSetChanged();
                    mSortLocked = false;
                }
            };
            // Cell pitches: a column is the cell width plus two horizontal spacings, a row the
            // cell height plus two vertical spacings.
            int cellHDistance = mCellWidth + mCellHSpacing * 2;
            int cellVDistance = mCellHeight + mCellVSpacing * 2;
            // Moving the item back shifts every item from the target up to just before the source
            // one cell forward; moving it forward shifts every item after the source up to the
            // target one cell back.
            if (srcIndex > targetIndex) {
                for (int i = targetIndex; i < srcIndex; i++) {
                    int col = i % cols;
                    if (col == cols - 1) {
                        // A last-column item whose row i / cols equals rows − 1 jumps to the next
                        // page's first cell: right by 2 × margin plus one pitch, which is that
                        // distance when the page width is 2 × margin plus cols pitches, and up by
                        // rows − 1 rows.
                        if (i / cols == rows - 1) {
                            if (null == TAN3) {
                                TAN3 = new TranslateAnimation(
                                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                                        mPageHorizontalMargin * 2 + cellHDistance,
                                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                                        (1 - rows) * cellVDistance);
                                // Fill-after holds each view at its shifted place until
                                // notifyDataSetChanged leads to a rebuild in the new order.
                                TAN3.setFillAfter(true);
                                TAN3.setDuration(ANIMTIME);
                            }
                            indexToView(i).startAnimation(TAN3);
                        } else {
                            // Any other last-column item wraps to the first column of the next
                            // row.
                            if (null == TAN2) {
                                TAN2 = new TranslateAnimation(
                                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (1 - cols)
                                                * cellHDistance, Animation.ABSOLUTE, 0,
                                        Animation.ABSOLUTE, cellVDistance);
                                TAN2.setFillAfter(true);
                                TAN2.setDuration(ANIMTIME);
                            }
                            indexToView(i).startAnimation(TAN2);
                        }
                    } else {
                        // Items not in the last column move one pitch to the right.
                        if (null == TAN1) {
                            TAN1 = new TranslateAnimation(
                                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, cellHDistance,
                                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                            TAN1.setFillAfter(true);
                            TAN1.setDuration(ANIMTIME);
                        }
                        indexToView(i).startAnimation(TAN1);
                    }
                }
            } else if (srcIndex < targetIndex) {
                for (int i = targetIndex; i > srcIndex; i--) {
                    // Going back, first-column items of row 0 jump to the previous page's last
                    // cell, other first-column items to the end of the row above, and the rest
                    // move one pitch to the left.
                    if (i % cols == 0) {
                        if (i / cols == 0) {
                            if (null == TAN4) {
                                TAN4 = new TranslateAnimation(
                                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                                        -(mPageHorizontalMargin * 2 + cellHDistance), Animation.ABSOLUTE,
                                        0, Animation.ABSOLUTE, (rows - 1) * cellVDistance);
                                TAN4.setFillAfter(true);
                                TAN4.setDuration(ANIMTIME);
                            }
                            indexToView(i).startAnimation(TAN4);
                        } else {
                            if (null == TAN2) {
                                TAN2 = new TranslateAnimation(
                                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (cols - 1)
                                                * cellHDistance, Animation.ABSOLUTE, 0,
                                        Animation.ABSOLUTE, -cellVDistance);
                                TAN2.setFillAfter(true);
                                TAN2.setDuration(ANIMTIME);
                            }
                            indexToView(i).startAnimation(TAN2);
                        }
                    } else {
                        if (null == TAN1) {
                            TAN1 = new TranslateAnimation(
                                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -cellHDistance,
                                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                            TAN1.setFillAfter(true);
                            TAN1.setDuration(ANIMTIME);
                        }
                        indexToView(i).startAnimation(TAN1);
                    }
                }
            }

            if (TAN1 != null) {
                TAN1.setAnimationListener(listener);
            } else if (TAN2 != null) {
                TAN2.setAnimationListener(listener);
            } else if (TAN3 != null) {
                TAN3.setAnimationListener(listener);
            } else if (TAN4 != null) {
                TAN4.setAnimationListener(listener);
            }

            if (TAN1 != null) {
                TAN1.start();
            }
            if (TAN2 != null) {
                TAN2.start();
            }
            if (TAN3 != null) {
                TAN3.start();
            }
            if (TAN4 != null) {
                TAN4.start();
            }
            // The adapter is reordered at once, before the animation ends, and the dragged item's
            // current index follows it; with nothing to move the lock is released straight away.
            if (srcIndex != targetIndex) {
                mLastSrcIndex = targetIndex;
                changeItemIndex(srcIndex, targetIndex);
            } else {
                mSortLocked = false;
            }
        }

        @Override
        public boolean started() {
            return started;
        }

        @Override
        public void cancel() {
            stop = true;
        }

    }

    /**
     * Most recently scheduled sort, pending or started; onDragOver replaces it, and onDragExit and
     * onDrop settle it.
     */
    private SortRunnable         mLastSortRunnable;
    /**
     * Cell index and half (−1 left, 1 right) of the last scheduled sort, so a drag staying in the
     * same half of the same cell does not reschedule.
     */
    private int                  mLastHoverIndex;
    private int                  mLastHoverAlign;
    private SecondOnItemLongClickListener mSecondOnItemLongClickListener;
    protected OnDeleteClickListener mDeleteClickListener;

    /**
     * Sort step that can be cancelled before it runs; started reports whether run has begun.
     */
    private abstract class SortRunnable implements Runnable {

        public abstract boolean started();

        public void cancel() {
        }
    }

    /**
     * Carries the whole move of a drag, from the index at drag start to the last sort target, to
     * onSwapItem; onDrop posts it, so it runs from the message queue after onDrop returns.
     */
    private class SwapItems implements Runnable {
        ItemInfo itemInfo;
        int      startIndex;
        int      targetIndex;

        @Override
        public void run() {
            onSwapItem(itemInfo, startIndex, targetIndex);
        }
    }

    /**
     * Cancel a pending sort upon exit.
     */
    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo, DropTarget dropTarget) {
        // Clearing the flag also ends auto-scroll, because ScrollRunnable stops re-posting itself
        // at its next run.
        mPageScrolling = false;
        if (mLastSortRunnable != null && !mLastSortRunnable.started()) {
            mLastSortRunnable.cancel();
            removeCallbacks(mLastSortRunnable);
            mLastSortRunnable = null;
            mLastHoverIndex = -1; // coming back to the same spot schedules it again
        }
    }

    /**
     * Called when drag view is dropped over DropTarget.
     */
    @Override
    public boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // A started sort has already reordered the adapter, so the net move from mStartIndex to
        // its target is handed to onSwapItem; a sort still pending is cancelled instead.
        if (mLastSortRunnable != null) {
            if (mLastSortRunnable.started()) {
                PreSwapItems ps = (PreSwapItems) mLastSortRunnable;
                SwapItems swp = new SwapItems();
                swp.itemInfo = mDragInfo;
                swp.startIndex = mStartIndex;
                swp.targetIndex = ps.targetIndex;

                post(swp);

                // A drag that began outside edit mode leaves edit mode again if the item actually
                // moved.
                if (mFirstDrag) {
                    if (swp.startIndex != swp.targetIndex) {
                        mLauncher.exitEditModeIfNeed();
                    }
                    mFirstDrag = false;
                }
            } else {
                mLastSortRunnable.cancel();
                removeCallbacks(mLastSortRunnable);
                mFirstDrag = false;
            }
            mLastSortRunnable = null;
        } else {
            mFirstDrag = false;
        }
        // In every case auto-scroll stops, the drag item is forgotten and the Add entry returns;
        // the drop is always accepted.
        mPageScrolling = false;
        mDragInfo = null;
        if (mAdapter instanceof FolderSlidingAdapter) ((FolderSlidingAdapter) mAdapter).showAdd();
        return true;
    }

    /**
     * Adapter index of the dragged item when the drag began; the net move reported from onDrop
     * starts here.
     */
    private int                  mStartIndex;
    private ScrollRunnable       mScrollRunnable;
    /**
     * True from a sort's start until its animation ends; hovering is ignored meanwhile.
     */
    private boolean              mSortLocked;
    /**
     * True while a ScrollRunnable is scheduled for an edge strip; keeps it from being posted
     * twice.
     */
    private boolean              mPageScrolling;

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
        // Hovering is ignored while a page snap or a sort animation runs.
        if (mLayoutMode != LAYOUT_SCROLLING && !mSortLocked) {
            ItemInfo info = (ItemInfo) dragInfo;

            // All tests below use the point after subtracting the offsets supplied by the drag
            // controller.
            x = x - xOffset;
            y = y - yOffset;

            // Entering an edge strip schedules auto-scroll once, after SCROLL_DELAY; returning to
            // the middle cancels it.
            if (x < SCROLL_ZONE) {
                // scroll left
                if (!mPageScrolling) {
                    if (mScrollRunnable == null) {
                        mScrollRunnable = new ScrollRunnable();
                    }
                    mScrollRunnable.setDirection(SCROLL_LEFT);
                    postDelayed(mScrollRunnable, SCROLL_DELAY);
                    mPageScrolling = true;
                }
            } else if (getWidth() - x < SCROLL_ZONE) {
                // scroll right
                if (!mPageScrolling) {
                    if (mScrollRunnable == null) {
                        mScrollRunnable = new ScrollRunnable();
                    }
                    mScrollRunnable.setDirection(SCROLL_RIGHT);
                    postDelayed(mScrollRunnable, SCROLL_DELAY);
                    mPageScrolling = true;
                }
            } else if (!mSortLocked) {
                if (mPageScrolling) {
                    removeCallbacks(mScrollRunnable);
                    mPageScrolling = false;
                }
                // pointToPosition may return mItemCount, beyond the last view, and then the last
                // item becomes the anchor.
                int lastIndex = mLastHoverIndex;
                int lastAlign = mLastHoverAlign;
                int hoverIndex = pointToPosition(x, y);
                View anchor = indexToView(hoverIndex);
                if (anchor == null) {
                    hoverIndex = mItemCount - 1;
                    anchor = indexToView(hoverIndex);
                }
                // Hovering over the dragged item's own current cell changes nothing.
                if (hoverIndex == mLastSrcIndex) {
                    return;
                }
                int hoverAlign = getAlignAtView(anchor, x, y);
                // Moving within the same half of the same cell keeps the pending sort rather than
                // restarting its delay.
                if (hoverIndex == lastIndex && hoverAlign == lastAlign) {
                    return;
                }
                // Only one sort may be pending; a newer hover replaces the old one.
                if (mLastSortRunnable != null) {
                    mLastSortRunnable.cancel();
                    removeCallbacks(mLastSortRunnable);
                    mLastSortRunnable = null;
                }
                PreSwapItems ps = new PreSwapItems();
                ps.hoverIndex = hoverIndex;
                ps.left = hoverAlign == -1;
                ps.srcIndex = mLastSrcIndex;
                // Because of the delay, a cell passed over quickly never triggers a reorder.
                postDelayed(ps, TIMESLOP);
                mLastSortRunnable = ps;
                mLastHoverIndex = hoverIndex;
                mLastHoverAlign = hoverAlign;
            }
        }
    }

    private Rect        mHoverRect = new Rect();

    /**
     * Compares against the anchor's horizontal centre: with a hit rectangle from 90 to 170 (centre
     * 130), x 131 gives 1 and x 130 gives −1.
     */
    private int getAlignAtView(View anchor, int x, int y) {
        Rect rect = mHoverRect;
        anchor.getHitRect(rect);
        int cx = rect.centerX();
        return x > cx ? 1 : -1;
    }

    /**
     * Auto-scroll for a drag held at an edge: each run tries one page in its direction and
     * re-posts itself every 3 × 300 = 900 ms while mPageScrolling stays true.
     */
    private class ScrollRunnable implements Runnable {

        int direction;

        public void setDirection(int direction) {
            this.direction = direction;
        }

        public void run() {
            if (mPageScrolling) {
                switch (direction) {
                    case SCROLL_LEFT:
                        scrollLeft();
                        break;
                    case SCROLL_RIGHT:
                        scrollRight();
                        break;
                    default:
                        break;
                }
                postDelayed(this, 3 * SCROLL_DELAY);
            }
        }
    }

    /**
     * Sets the {@link SecondOnItemLongClickListener} that will be invoked on
     * long clicks on this view's children.
     * 
     * @param secondOnItemLongClickListener The callback to be invoked.
     */
    public void setSecondOnItemLongClickListener(SecondOnItemLongClickListener secondOnItemLongClickListener) {
        mSecondOnItemLongClickListener = secondOnItemLongClickListener;
    }

    /**
     * Switches delete mode on every item of every page except the Add entry; each item view must
     * implement IDeleteView and carry its ItemInfo as plain tag.
     */
    @Override
    public void setInEdit(boolean remove) {
        final int n = getChildCount();
        for (int i = 0; i < n; i++) {
            ViewGroup v = (ViewGroup) getChildAt(i);
            final int n2 = v.getChildCount();
            for (int j = 0; j < n2; j++) {
                View v2 = v.getChildAt(j);
                ItemInfo info = (ItemInfo) v2.getTag();
                if (!(info instanceof FolderSlidingAdapter.AddApp)) ((IDeleteView) v2).setInEdit(remove);
            }
        }
        mInEdit = remove;
    }

    @Override
    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mDeleteClickListener = listener;
    }

    @Override
    public void setDeleteDrawable(Drawable mDeleteDrawable) {
    }

    @Override
    public boolean isInEdit() {
        return false;
    }

    /**
     * Page indicator; setAdapter, the grid setters, the observer and snapToScreen call it without
     * a null check, so it must be set first.
     */
    private PreviewPager mPager;

    /**
     * Keeps counts and pages in line with the adapter. onChanged recounts, returns to page 0 if
     * the current page no longer exists, and forces a rebuild; onInvalidated saves instance state
     * when ids are stable, zeroes the count and clears the selection without requesting a layout.
     */
    class AdapterDataSetObserver extends DataSetObserver {

        private Parcelable mInstanceState = null;

        @Override
        public void onChanged() {
            mDataChanged = true;
            mOldItemCount = mItemCount;
            mItemCount = getAdapter().getCount();
            mTotalScreens = getPageCount();
            mPager.setTotalItems(mTotalScreens);
            // E.g. 17 items on a 4 × 4 grid while viewing page 1: removing one leaves a single
            // page, so the view returns to page 0.
            if (mTotalScreens - 1 < mCurrentScreen) {
                scrollTo(0, 0);
                mCurrentScreen = 0;
                mPager.setCurrentItem(0);
                mBlockLayouts = false;
                mLayoutMode = LAYOUT_NORMAL;
            }
            // State saved by onInvalidated is restored only when the adapter has stable ids and
            // items come back after the count had dropped to 0.
            if (getAdapter().hasStableIds() && mInstanceState != null && mOldItemCount == 0
                    && mItemCount > 0) {
                BaseFolderSlidingView.this.onRestoreInstanceState(mInstanceState);
                mInstanceState = null;
            }
            mBlockLayouts = false;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            if (getAdapter().hasStableIds()) {
                // Remember the current state for the case where our hosting
                // activity is being
                // stopped and later restarted
                mInstanceState = onSaveInstanceState();
            }
            mOldItemCount = mItemCount;
            mItemCount = 0;
            mSelectedPosition = -1;

        }

        public void clearSavedState() {
            mInstanceState = null;
        }
    }

    @Override
    public void setPreviewPager(PreviewPager pager) {
        mPager = pager;
    }

    public PreviewPager getPreviewPager() {
        return mPager;
    }

    @Override
    public void setFolder(UserFolder folder) {
        mFolder = folder;
    }

    @Override
    public void setFolderInfo(UserFolderInfo folderInfo) {
        mFolderInfo = folderInfo;
    }

    /**
     * In loop mode the ends wrap; with mLoop set but only one page, snapToScreen's bounded clamp
     * keeps page 0.
     */
    public void scrollLeft() {
        if (mCurrentScreen > 0 || mLoop) {
            snapToScreen(mCurrentScreen - 1);
        }
    }

    public void scrollRight() {
        if (mCurrentScreen < mTotalScreens - 1 || mLoop) {
            snapToScreen(mCurrentScreen + 1);
        }
    }

    /**
     * Swaps the selector drawable: the old one stops invalidating this view, and the new one gets
     * this view as callback and the current drawable state so its pressed glow can show at once.
     * sel must be non-null.
     */
    public void setSelector(Drawable sel) {
        if (mSelector != null) {
            mSelector.setCallback(null);
            unscheduleDrawable(mSelector);
        }
        mSelector = sel;
        Rect padding = new Rect();
        sel.getPadding(padding);
        sel.setCallback(this);
        sel.setState(getDrawableState());
    }

    /**
     * Item rectangles are relative to their page; adding the scroll offset places the selector
     * over the page in view, in this view's content coordinates.
     */
    private void positionSelector(int l, int t, int r, int b) {
        mSelectorRect.set(l - mSelectionLeftPadding + getScrollX(), t - mSelectionTopPadding
                + getScrollY(), r + mSelectionRightPadding + getScrollX(), b
                + mSelectionBottomPadding + getScrollY());
    }

    /**
     * Drawn only while a highlight should show and after positionSelector has given it a non-empty
     * rectangle.
     */
    private void drawSelector(Canvas canvas) {
        if (shouldShowSelector() && mSelectorRect != null && !mSelectorRect.isEmpty()) {
            final Drawable selector = mSelector;
            selector.setBounds(mSelectorRect);
            selector.setState(getDrawableState());
            selector.draw(canvas);
        }
    }

    /**
     * Shown for keyboard focus outside touch mode, or during a touch press.
     */
    boolean shouldShowSelector() {
        return (hasFocus() && !isInTouchMode()) || touchModeDrawsInPressedState();
    }

    /**
     * Forwarding this view's state is what makes the pressed-only glow from createBlurBack appear
     * and disappear.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mSelector != null) {
            mSelector.setState(getDrawableState());
        }
    }

    /**
     * Every drop is accepted, whatever the source or position.
     */
    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
        return true;
    }

    /**
     * Maps an absolute index to page and slot: with 16 per page, index 21 is slot 5 of page 1. A
     * missing page or any other failure gives null, and ViewGroup.getChildAt gives null for a slot
     * outside the holder.
     */
    private View indexToView(int index) {
        int screen = index / mNumPage;
        index = index % mNumPage;
        View v = null;
        try {
            v = ((ViewGroup) getChildAt(screen)).getChildAt(index);
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Implementation of the method from DropTarget.
     */
    @Override
    public void onDragEnter(DragSource source, DropTarget lastTarget, int x, int y, int xOffset,
            int yOffset, Object dragInfo) {
    }

    /**
     * Inserts an item dragged in from another source at the hovered position: items from there up
     * to, but not including, the clamp index shift one cell forward, then the item goes into the
     * adapter, its drawer position is written through LauncherModel and the drag view is
     * re-pointed to its new view. On page 0 with 10 items and hover 3, the clamp is min(16, 9) = 9
     * and items 3 to 8 shift.
     */
    public void onDragEnter_old(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
        x = x - xOffset;
        y = y - yOffset;
        // A drag that began in this view is left to onDragOver.
        if (source == this) {
            return;
        }
        final ItemInfo itemInfo = (ItemInfo) dragInfo;
        final int hoverIndex = pointToPosition(x, y);

        final int endIndex = Math.min(((mCurrentScreen + 1) * mNumPage), mItemCount - 1);
        int cols = mNumColumns;
        TranslateAnimation TAN1 = null;
        TranslateAnimation TAN2 = null;
        int cellHDistance = mCellWidth + mCellHSpacing * 2;
        int cellVDistance = mCellHeight + mCellVSpacing * 2;
        for (int i = hoverIndex; i < endIndex; i++) {
            int col = i % cols;
            View v = indexToView(i);

            if (col == cols - 1) {
                if (null == TAN2) {
                    TAN2 = new TranslateAnimation(
                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (1 - cols) * cellHDistance,
                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, cellVDistance);
                    TAN2.setDuration(ANIMTIME);
                    TAN2.setFillAfter(true);
                }
                v.startAnimation(TAN2);

            } else {
                if (null == TAN1) {
                    TAN1 = new TranslateAnimation(
                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, cellHDistance,
                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                    TAN1.setDuration(ANIMTIME);
                    TAN1.setFillAfter(true);
                }
                v.startAnimation(TAN1);
            }

        }

        // 添加监听获取动画结束时机
        Animation.AnimationListener listener = new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画结束实际操作
                mAdapter.insert(itemInfo, hoverIndex);
                mAdapter.notifyDataSetChanged();
                // 同步数据库中的位置
                LauncherModel.moveItemInDrawerDatabase(mLauncher, itemInfo, LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER, hoverIndex);

                // Posted 1 ms later, after the data change; the new view is found on the current
                // page by its plain tag equal to the ItemInfo.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View v = getChildAt(mCurrentScreen).findViewWithTag(itemInfo);
                        mDragger.setDragView(v);
                    }
                }, 1);

            }
        };
        if (TAN1 != null) {
            TAN1.setAnimationListener(listener);
        } else if (TAN2 != null) {
            TAN2.setAnimationListener(listener);
        }
        if (TAN1 != null) {
            TAN1.start();
        }
        if (TAN2 != null) {
            TAN2.start();
        }
        // Dropping past the last item moves nothing, so the item is added at once.
        if (TAN1 == null && TAN2 == null) {
            listener.onAnimationEnd(null);
        }

        mStartIndex = hoverIndex; // 拖拽打开 更新位点缓存
        mLastSrcIndex = hoverIndex;
        return;
    }

    /**
     * Called through SwapItems after a drop that followed a started sort, with the dragged item,
     * its index when the drag began and its final index; the adapter was already reordered through
     * changeItemIndex during the hover.
     */
    protected abstract void onSwapItem(ItemInfo info, int startIndex, int targetIndex);

    /**
     * Moves an adapter item during a sort; the drawer's adapter is not a FolderSlidingAdapter.
     */
    protected void changeItemIndex(int from, int to) {
        ((FolderSlidingAdapter) mAdapter).changeItemIndex(from, to);
    }
}
