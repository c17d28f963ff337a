/*
 * Shows a folder's contents as a popup panel laid over the launcher's drag layer, placed above or
 * below an anchor view with an arrow pointing at it. setAnchorView must run before show(), because
 * it sets mFolderInfo, which show(), onLayout() and the click handlers read. The folder icon must
 * also be set beforehand. onLayout() decides the panel's position and may scroll the AnchorSpace
 * when the panel would run past the window bottom; it records that amount so dismiss() can scroll
 * back. As a drop target the view closes the folder once a drag leaves the panel, and as a drag
 * source it removes an item from the adapter after a successful drop.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.FolderSlidingAdapter;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.SimpleAnimationListener;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;
import com.welnotro.launcher.context.OnResultConfirmListener;
import com.welnotro.launcher.model.FolderInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import java.util.ArrayList;

public class UserFolder extends FrameLayout implements View.OnClickListener, DragSource, DropTarget,
        OnDeleteClickListener, OnResultConfirmListener {

    public static final String TAG = "UserFolder";
    protected View mAnchorView;
    private Rect mContentRect;
    protected FolderSlidingView mDrawer;
    private View mArrowDown;
    private View mArrowUp;
    private TextView mTitleTextView;
    protected IIconTextView mFolderIcon;
    private Rect mHoverRect;
    private int mWindowHeight;
    private int mOffsetY;
    protected UserFolderInfo mFolderInfo;
    private boolean mFirstLayout = true;
    private boolean mDismissing = false;
    protected DragController mDragger;
    protected ItemInfo mDragItem;
    private DragLayer mDragLayer;
    private boolean mOutOfRange = false;
    private int mOut;

    private boolean mShowInUp;
    private AnchorSpace mAnchorSpace;
    private int mLastPaddingTop;
    private int mLastContentHeight;

    public UserFolder(Context context) {
        super(context);
        init();
    }

    public UserFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // This is the vertical overlap between the panel and the anchor: 15 dp in pixels, so 30 px
        // at density 2.
        mOffsetY = (int) (15 * Utilities.getDensity(getContext()));
        mHoverRect = new Rect();
    }

    protected Launcher mLauncher;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(this);

        findViewById(R.id.folder_content).setBackgroundDrawable(ThemeResource
                .getBgDrawable("folder_bg"));

        mDrawer = (FolderSlidingView) findViewById(R.id.folder_drawer);
        mDrawer.setLauncher((Launcher) getContext());
        mDrawer.setDragger(((Launcher) getContext()).getDragLayer());
        mDrawer.setFolder(this);
        mDrawer.setNumRows(2);
        mDrawer.setOnDeleteClickListener(this);

        mArrowDown = findViewById(R.id.folder_arrow_down);
        ((ImageView) mArrowDown).setImageDrawable(ThemeResource.getBgDrawable("folder_arrow_up"));
        mArrowUp = findViewById(R.id.folder_arrow_up);
        ((ImageView) mArrowUp).setImageDrawable(ThemeResource.getBgDrawable("folder_arrow_down"));

        mTitleTextView = (TextView) findViewById(R.id.folder_title);
        mTitleTextView.setOnClickListener(this);
        mTitleTextView.setBackgroundDrawable(ThemeResource.getBgDrawable("folder_edit"));

        findViewById(R.id.folder_close).setOnClickListener(this);
        findViewById(R.id.folder_close).setBackgroundDrawable(
                ThemeResource.getIcDrawable("folder_close_selector"));
        // Window height is captured once at inflate time and is later used to test whether a panel
        // placed below the anchor fits.
        getWindowVisibleDisplayFrame(mHoverRect);
        mWindowHeight = mHoverRect.bottom - mHoverRect.top;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child 0 is the visible panel. This view itself fills the drag layer, as show() adds it
        // with MATCH_PARENT (-1) in both dimensions.
        View content = getChildAt(0);
        int contentHeight = content.getMeasuredHeight();
        // ignore small height changes to avoid repositioning jitter
        if (Math.abs(contentHeight - mLastContentHeight) < 40) {
            // For example, with a last height of 400 and a new height of 420, the old value 400 is
            // kept and the else branch reuses the old top. On the first layout mLastContentHeight
            // is 0, so any height of 40 or more counts as a change.
            contentHeight = mLastContentHeight;
        }

        // reposition relative to the anchor, otherwise just layout at the last position
        if (changed || contentHeight != mLastContentHeight) {
            Rect rect = mHoverRect;
            getWindowVisibleDisplayFrame(rect);
            // The status bar height is taken as the top of the visible frame, clamped at 0, so
            // anchor coordinates can be converted into this view's coordinates.
            int statusBarHeight = Math.max(0, rect.top);

            // dynamic compute layout bottom
            mAnchorView.getGlobalVisibleRect(rect);

            int paddingTop = 0;
            int out = 0;
            final int offsetY = mOffsetY;
            // The space above the anchor, plus the overlap, must hold the whole panel. With an
            // anchor top of 600, a status bar of 50, an offset of 30 and content of 400, 580 ≥
            // 400, so paddingTop becomes 180.
            if (rect.top - statusBarHeight + offsetY >= contentHeight) {
                // drawer above the anchor
                paddingTop = rect.top - statusBarHeight + offsetY - contentHeight;
                showArrow(R.id.folder_arrow_down, rect.centerX());
                mShowInUp = true;
            } else {
                // drawer below the anchor
                out = mWindowHeight - (rect.bottom - offsetY + contentHeight);
                if (out < 0) {
                    out -= 15;
                    mAnchorSpace.animeScroll(0, -out);
                    mOutOfRange = true;
                    mOut = out;
                }
                // Math.min(out, 0) moves the panel up by the same amount the anchor space was
                // scrolled, keeping it attached to the anchor. When the panel fits, out is
                // positive and is ignored.
                paddingTop = rect.bottom - statusBarHeight - offsetY + Math.min(out, 0);
                showArrow(R.id.folder_arrow_up, rect.centerX());
                mShowInUp = false;
            }
            int bottom = paddingTop + contentHeight;
            super.onLayout(changed, l, t, r, b);
            content.layout(0, paddingTop, getMeasuredWidth(), bottom);

            mLastPaddingTop = paddingTop;
            mLastContentHeight = contentHeight;

            // The open animation plays only on the first positioned layout. Its pivot X is the
            // anchor's center as a fraction of this view's width. Its pivot Y is 1 when the panel
            // sits above the anchor, so it grows from its bottom edge, and 0 when it sits below.
            if (mFirstLayout) {
                AnimationSet anim = (AnimationSet) AnimationUtils.loadAnimation(getContext(),
                        R.anim.folder_open);
                // Assumes the first animation in the folder_open set is a ScaleAnimation;
                // otherwise the cast throws.
                ScaleAnimation scaleAnimation = (ScaleAnimation) anim.getAnimations().get(0);
                Utilities.setClassField(scaleAnimation, "mPivotXValue", ((float) mHoverRect
                        .centerX()) / getMeasuredWidth());
                Utilities.setClassField(scaleAnimation, "mPivotYValue", mShowInUp ? 1f : 0f);
                content.startAnimation(anim);
                mFirstLayout = false;
            }
        } else {
            super.onLayout(changed, l, t, r, b);
            content.layout(0, mLastPaddingTop, getMeasuredWidth(), mLastPaddingTop + contentHeight);
        }
    }

    @Override
    public void forceLayout() {
        super.forceLayout();
    }

    public void setFolderIcon(IIconTextView iIconTextView) {
        mFolderIcon = iIconTextView;
    }

    public boolean isShowing() {
        return mFolderInfo != null && mFolderInfo.opened;
    }

    /**
     * Shows the requested arrow and hides the other one, then sets a left margin that centers the
     * arrow on x. For x 300, parent padding 10, grandparent padding 20 and arrow width 40, the
     * margin is 300 - 10 - 20 - 20 = 250. mArrowDown's width and parents are used for both arrows.
     */
    private void showArrow(int whichArrow, int x) {
        View showArrow;
        if (whichArrow == R.id.folder_arrow_up) {
            showArrow = mArrowUp;
        } else {
            showArrow = mArrowDown;
        }
        View view = whichArrow == R.id.folder_arrow_up ? mArrowDown : mArrowUp;

        int arrowSize = mArrowDown.getMeasuredWidth();
        Rect rect = new Rect();
        mArrowDown.getGlobalVisibleRect(rect);
        showArrow.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams param = (MarginLayoutParams) showArrow.getLayoutParams();
        param.leftMargin = x - ((View) mArrowDown.getParent()).getPaddingLeft()
                - ((View) ((View) mArrowDown.getParent()).getParent()).getPaddingLeft()
                - arrowSize / 2;
        view.setVisibility(View.INVISIBLE);
    }

    public void show() {
        // The adapter gets a copy of the contents list together with the original list.
        FolderSlidingAdapter adapter = new FolderSlidingAdapter(getContext(), new ArrayList<>
                (mFolderInfo.contents),
                mFolderInfo.contents, R.layout.item_folder);
        mDrawer.setAdapter(adapter);
        mDragLayer = ((Launcher) getContext()).getDragLayer();
        mDragLayer.addView(this, -1, -1);
        requestFocus();
        mFolderIcon.setIconDrawable(mFolderInfo.getOpenIcon());
        // Setting opened makes isShowing() return true until the close animation ends.
        mFolderInfo.opened = true;
    }

    public void setAnchorView(View anchorView, AnchorSpace anchorSpace) {
        mAnchorView = anchorView;
        mFolderInfo = (UserFolderInfo) mAnchorView.getTag();
        mTitleTextView.setText(mFolderInfo.title);
        mDrawer.setFolderInfo(mFolderInfo);
        mAnchorSpace = anchorSpace;
    }

    public interface AnchorSpace {
        void animeScroll(int deltaX, int deltaY);
    }

    public void dismiss() {
        // mDismissing stops clicks and drag-overs from calling closeFolder again while the close
        // animation runs.
        mDismissing = true;
        //前景
        final View content = getChildAt(0);
        AnimationSet anim = (AnimationSet) AnimationUtils.loadAnimation(getContext(),
                R.anim.folder_close);
        content.startAnimation(anim);
        // Assumes entries 1 and 2 of the folder_close set are a ScaleAnimation and a
        // TranslateAnimation.
        ScaleAnimation scaleAnimation = (ScaleAnimation) anim.getAnimations().get(1);
        TranslateAnimation translateAnimation = (TranslateAnimation) anim.getAnimations().get(2);

        // mOut is negative, so this reverses the scroll done in onLayout. The translate's end Y of
        // -mOut moves the panel down together with the anchor.
        if (mOutOfRange) {
            mAnchorSpace.animeScroll(0, mOut);
            Utilities.setClassField(translateAnimation, "mToYValue", -mOut);
        }

        Utilities.setClassField(scaleAnimation, "mPivotXValue", ((float) mHoverRect.centerX()) /
                getMeasuredWidth());
        Utilities.setClassField(scaleAnimation, "mPivotYValue", mShowInUp ? 1f : 0f);
        anim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden at once but removed from the drag layer only after a 1000 ms
                // delay. Only after the animation ends does the icon switch back to its closed
                // image and opened become false.
                setVisibility(View.GONE);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDragLayer.removeView(UserFolder.this);
                    }
                }, 1000);
                mFolderIcon.setIconDrawable(mFolderInfo.getCloseIcon());
                mFolderInfo.opened = false;
            }
        });
    }

    /**
     * Removes the item from the adapter, refreshes the grid and regenerates the folder icon
     * thumbnail from mFolderInfo.
     */
    public void removeAndUpdateFolderIcon(ItemInfo dragItem) {
        ArrayAdapter<ItemInfo> adapter = mDrawer.getAdapter();
        adapter.remove(dragItem);
        adapter.notifyDataSetChanged();
        updateFolderIcon();
    }

    public void updateFolderIcon() {
        mFolderInfo.updateContentThumbnail();
        mFolderIcon.setIconDrawable(mFolderInfo.getCloseIcon());
    }

    @Override
    public void onClick(View v) {
        // Because this view fills the drag layer, a click on it outside the panel behaves like the
        // close button.
        if (v == this || v.getId() == R.id.folder_close) {
            if (!mDismissing) {
                mLauncher.closeFolder();
            }
        } else if (v.getId() == R.id.folder_title) {
            mLauncher.showRenameDialog(mFolderInfo, this);
        }

    }

    @Override
    public void onDeleteClick(View v) {
    }

    @Override
    public void onDropCompleted(View target, boolean success) {
        // The item is removed only after a successful drop elsewhere; on a failed drop it stays in
        // the folder.
        if (success) {
            removeAndUpdateFolderIcon(mDragItem);
        }
    }

    @Override
    public boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                          Object dragInfo) {
        return false;
    }

    @Override
    public void onDragEnter(DragSource source, DropTarget lastTarget, int x, int y, int xOffset,
                            int yOffset, Object dragInfo) {

    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
                           Object dragInfo) {
        // The panel bounds are cached on the first drag-over and never refreshed afterwards. The
        // top is extended 25 px so a drag just above the panel does not close the folder.
        if (mContentRect == null) {
            mContentRect = new Rect();
            getChildAt(0).getGlobalVisibleRect(mContentRect);
            mContentRect.top -= 25;
        }
        // Subtracting the offsets tests the dragged view's top-left corner rather than the touch
        // point.
        int tx = x - xOffset;
        int ty = y - yOffset;
        if (!mContentRect.contains(tx, ty) && !mDismissing) {
            mLauncher.closeFolder();
        }
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
                           Object dragInfo, DropTarget target) {
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                              Object dragInfo) {
        // Every drop is accepted, but onDrop returns false.
        return true;
    }

    public void openAddWindow() {
    }

    public void setAppsFromAddWindow(ArrayList<ItemInfo> itemInfos) {

    }

    public FolderInfo getInfo() {
        return mFolderInfo;
    }

    @Override
    public void onResultConfirm(ArrayList<ItemInfo> resultList) {
        setAppsFromAddWindow(resultList);
    }

    /**
     * Updates both the icon label and the title text; mFolderInfo.title itself is left unchanged
     * here.
     */
    public void setFolderName(String name) {
        mFolderIcon.setText(name);
        mTitleTextView.setText(name);
    }

    public void setInEdit(boolean inEdit) {
        mDrawer.setInEdit(inEdit);
    }
}
