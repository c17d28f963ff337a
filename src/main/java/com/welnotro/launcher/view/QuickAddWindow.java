/*
 * Shows, during a drag, an overlay of scaled thumbnails of each workspace screen plus a trailing
 * plus entry, and drops the dragged item onto the chosen screen. show() builds one ScreenInfo per
 * workspace child, passes them to ScreenAdapter, inserts the view into the drag layer and caches
 * the workspace, its size and the launcher, so it must run before any drag callback or dismiss().
 * onDragOver pages at the edges, works out lazily whether the hovered screen has room and animates
 * the hovered thumbnail. onDrop maps the drop point from thumbnail to workspace coordinates, saves
 * and places the item, and dismiss() removes the overlay and snaps to that screen.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.SlidingAdapter;
import com.welnotro.launcher.common.widget.SlidingView;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as a DropTarget so the drag layer routes enter, over, exit and drop events here while the
 * overlay is shown.
 */
public class QuickAddWindow extends SlidingView implements
        DropTarget {//下拉起始式窗口动画类
    //定义了滚动区域，拖动位置距离边缘小于该值时会翻页
    private static final int SCROLL_ZONE = 30;

    /**
     * Per-thumbnail state; one instance is shared by the adapter (as the view tag) and the drop
     * logic.
     */
    private class ScreenInfo {
        /**
         * Scaled bitmap of the screen; null for the plus entry, which draws a resource instead.
         */
        Bitmap thumb; //当前子项显示的图片
        //应该表示状态信息 -1:表示满了，0:表示初始，1表示空余
        int hasSlot = 0;
        //(当前项)在子项中的位置
        int position;
    }

    /**
     * Binds each ScreenInfo to an ImageView whose background shows whether the screen is known to
     * be full.
     */
    private class ScreenAdapter extends SlidingAdapter<ScreenInfo> {
        public ScreenAdapter(Context context, List<ScreenInfo> objects) {
            super(context, 0, objects);
        }

        @Override
        public View innerGetView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Inflated with a null parent, so the root view's own layout parameters from the
                // XML are not applied.
                convertView = mInflater.inflate(R.layout.item_quickadd, null);
            }
            // The plus entry is recognised by identity with mForAdd, not by its null thumb.
            ScreenInfo info = getItem(position);
            //检查是否是加号按钮，是就进行特殊处理
            if (info == mForAdd) {
                ((ImageView) convertView)
                        .setImageResource(R.drawable.preview_add);
            } else {
                ((ImageView) convertView).setImageBitmap(info.thumb);
            }
            //检查是否有足够空间放置更多应用
            if (info.hasSlot == -1) {
                //不可添加界面背景
                convertView.setBackgroundResource(R.drawable.preview_bg_disabled);
            } else {
                //可添加界面背景
                convertView.setBackgroundResource(R.drawable.preview_bg);
            }
            // The tag is how onDrop and onDragOver get back from a hit view to its ScreenInfo.
            convertView.setTag(info);
            return convertView;
        }
    }

    /**
     * Field initializers run after the superclass constructor, so getContext() is already set
     * here.
     */
    private LayoutInflater mInflater = LayoutInflater.from(getContext());
    private ScreenAdapter mAdapter;
    private Workspace mWorkspace;
    private Launcher mLauncher;
    //Workspace 宽度
    private  int mWorkspaceWidth;
    //Workspace 高度
    private   int mWorkspaceHeight;
    //存储指向(WorkSpace子项)的类
    private ArrayList<ScreenInfo> mScreenInfos;
    //用以显示加号图片
    private ScreenInfo mForAdd;
    //目标Screen
    private int mTargetScreen = -1;
    //上一次hover控件
    private View mLastHoverView;

    //卷轴宽度

    private int mWidth;

    public QuickAddWindow(Context context) {
        super(context);
        // Only this constructor sets these; views built from XML keep the superclass defaults.
        paginatorSpace = 0;
        setPadding(5, 30, 5, 10);
        // With clipping off, children may draw outside their bounds and the padding, which leaves
        // room for the scaled hover animation.
        setClipChildren(false);
        setClipToPadding(false);
    }

    public QuickAddWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickAddWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for onDragOver, which compares the drag x against this width to decide when to
        // page.
        mWidth = getMeasuredWidth();
    }

    /**
     * Drop flow: the point is made relative to the view and hit-tested; a screen with hasSlot 1 or
     * the plus entry accepts the drop. A screen whose hasSlot is still 0 (never hovered) or -1
     * shows the "full" toast, and a miss shows the "failed" toast; both dismiss at once and return
     * false. On success the real work is posted 1 ms later, and that runnable calls dismiss()
     * itself, so the overlay stays until the item is placed.
     */
    @Override
    public boolean onDrop(DragSource source, int x, int y, int xOffset,
                          int yOffset, Object dragInfo) {

        x -= xOffset;
        y -= yOffset;
        //在该控件内，指定坐标的控件
        final View view = pointToView(x, y);
        if (view != null) {
            final ScreenInfo info = (ScreenInfo) view.getTag();
            //不是满了的话,走这条线
            if (info.hasSlot > 0 || info == mForAdd) {
                // A copy is stored, so the drag source's own ItemInfo is not changed by the cell
                // and screen assignment below.
                final ItemInfo itemInfo = ((ItemInfo) dragInfo).copy();
                // For the plus entry this is N, the index one past the last screen, which becomes
                // the new screen's index once addScreen(screen) has run.
                final int screen = info.position;
                //如果是加号的screen存储信息(就是新页面)
                /**
                 * 添加新Screen(屏幕)
                 */
                if (info == mForAdd) {
                    //添加一个screen
                    mWorkspace.addScreen(screen);
                    //使其重新布局
                    mWorkspace.requestLayout();
                }
                //获取x的移动间距
                final int xdiff = x - mTempRect.left;
                ////获取y的移动间距
                final int ydiff = y - mTempRect.top;
                // Runs after the pending layout from requestLayout(); the hit rect is read again
                // inside so a new screen's layout exists before cells are estimated.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //相对于父容器 计算出当前View的坐标矩形
                        view.getHitRect(mTempRect);
                        //当前点击位置与当前架起的控件的矩形宽度的比例 * :workspace的宽度 得出实际的x坐标
                        int realX = (int) ((float) xdiff / mTempRect.width() * mWorkspaceWidth);
                        //当前点击位置与当前架起的控件的矩形高度的比例 * :workspace的高度 得出实际的y坐标
                        int realY = (int) ((float) ydiff / mTempRect.height() * mWorkspaceHeight);
                        // Example: a drop 40 px into a thumbnail 120 px wide, with a 480 px wide
                        // workspace, gives realX = 40 / 120 × 480 = 160; estimateDropCell turns
                        // that point and the item's span into a free cell on the target screen.
                        int[] targetCell = new int[2];

                        //传递一个数组过去，最后输出x,y到数组中
                        targetCell = mWorkspace.estimateDropCell(realX, realY, itemInfo.spanX, itemInfo.spanY,
                                null, mWorkspace.getScreenLayout(screen), targetCell);

                        //数组第一个值：x坐标
                        itemInfo.cellX = targetCell[0];
                        //数组第二个值：y坐标
                        itemInfo.cellY = targetCell[1];

                        //添加到桌面数据库中去
                        Context context = mLauncher;
                        // The item is saved on the desktop container at the chosen screen and cell
                        // before it is added to the model and the workspace.
                        LauncherModel.addItemToDesktopDatabase(context,
                                itemInfo, LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP, screen, itemInfo.cellX, itemInfo.cellY, false);
                        Launcher.getModel().addDesktopItem(itemInfo);
                        /**
                         * 文件夹处理
                         */
                        if (itemInfo instanceof UserFolderInfo) {
                            // Folder contents are saved under the folder's id as their container,
                            // with screen and both cells -1, because they sit inside the folder,
                            // not on the grid.
                            List<ItemInfo> contents = ((UserFolderInfo) itemInfo).contents;
                            for (ItemInfo item : contents) {
                                Context context2 = mLauncher;
                                LauncherModel.addItemToDesktopDatabase(
                                        context2, item, itemInfo.id,
                                        -1, -1, -1, false);
                            }
                        }
                        mWorkspace.addInScreen( screen, itemInfo);
                        // Setting this before dismiss() makes dismiss snap the workspace to the
                        // screen that received the item.
                        mTargetScreen = screen;
                        dismiss();
                    }
                }, 1);
                // Returning true tells the caller the drop was taken even though placement happens
                // in the posted runnable.
                return true;
            } else {
                Toast.makeText(mLauncher,
                        R.string.t_movefull, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mLauncher,
                    R.string.t_movefailed, Toast.LENGTH_SHORT).show();
        }
        dismiss();
        return false;
    }

    @Override
    public void onDragEnter(DragSource source, DropTarget lastTarget, int x, int y, int xOffset, int yOffset, Object dragInfo) {

        // Closes the overlay when a drag event arrives after the drag layer has stopped dragging.
        if (!mLauncher.getDragLayer().isDraging()) {
            dismiss();
        }
    }


    /**
     * Drag x within 30 px of either edge pages the thumbnail strip; with mWidth 720, x below 30
     * goes one page back and x above 690 one page forward. Otherwise the thumbnail under the point
     * is checked for room and made the hover target.
     */
    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        x -= xOffset;
        y -= yOffset;
        if (x < SCROLL_ZONE) {
            snapToScreen(mCurrentScreen - 1);
        } else if (x > mWidth - SCROLL_ZONE) {
            snapToScreen(mCurrentScreen + 1);
        } else {
            View view = pointToView(x, y);
            if (view != null) {
                ItemInfo item = (ItemInfo) dragInfo;
                ScreenInfo info = (ScreenInfo) view.getTag();
                //这里会重新查看是否满了,最后更改info的属性
                if (info.hasSlot == 0 && info != mForAdd) {
                    //去查看改页是否可以放下更多应用
                    CellLayout.CellInfo cellInfo = mWorkspace.getScreenLayout(info.position).findAllVacantCells(null, null);
                    info.hasSlot = cellInfo.findCellForSpan(new int[2], item.spanX, item.spanY) ? 1 : -1;
                }

                /**
                 *
                 * 添加底图动画开始
                 */
                if (mLastHoverView != view) {
                    // Only a change of hovered thumbnail triggers animations, so staying over one
                    // thumbnail does not restart the zoom.
                    if (mLastHoverView != null) {
                        //去掉动画效果
                        mLastHoverView.startAnimation(createAnimation(false));
                    }

                    // A full screen gets the disabled background and is not kept as the hover
                    // view, so leaving it plays no zoom-out.
                    if (info.hasSlot == -1) {
                        view.setBackgroundResource(R.drawable.preview_bg_disabled);
                        mLastHoverView = null;
                    } else {
                        //(有更多空间可以放更多应用)放Add_Icon的，添加更多动画

                        view.startAnimation(createAnimation(true));
                        mLastHoverView = view;
                    }


                }
            } else {
                // Off every thumbnail: the last hovered one zooms back out and hover is cleared.
                if (mLastHoverView != null) {
                    mLastHoverView.startAnimation(createAnimation(false));
                    mLastHoverView = null;
                }
            }
        }
    }
    /**
     * 创建一个缩放动画
     */
    private Animation createAnimation(boolean in) {
        // true loads the zoom-in animation for a newly hovered thumbnail, false the zoom-out for
        // the one being left.
        return AnimationUtils.loadAnimation(mLauncher, in ? R.anim.zoom_in : R.anim.zoom_out);
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo, DropTarget target) {
        Log.d("cwy", "onDragEnter");
        // Same check as onDragEnter: an exit after dragging has ended closes the overlay.
        if (!mLauncher.getDragLayer().isDraging()) {
            dismiss();
        }
    }

    /**
     * Always accepts, so every drop reaches onDrop, which decides itself whether the screen has
     * room.
     */
    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        //可以接受drop
        return true;
    }

    /**
     * 拖动时显示各屏幕的缩略图窗口。
     *
     * @param launcher
     */
    public void show(Launcher launcher) {
        // Does nothing unless a drag is in progress, since the overlay is only driven by drag
        // events.
        if (!launcher.getDragLayer().isDraging()) {
            return;
        }
        Workspace workspace = launcher.getWorkspace();
        //获取workspace 画面存储数量
        int N = workspace.getChildCount();
        ArrayList<ScreenInfo> screenInfos = new ArrayList<ScreenInfo>(N);
        //获取到每个页面
        for (int i = 0; i < N; i++) {
            CellLayout layout = workspace.getScreenLayout(i);
            ScreenInfo screenInfo = new ScreenInfo();
            screenInfo.position = i;
            //获取布局的缩略图
            //此方法返回一个图形缓存的布局或者视图的缩放。新的位图被创建，因此修改它对原始视图没有影响。
            screenInfo.thumb = Utilities.getScaledViewBitmap(layout, 0.25f);
            // Thumbnails are a quarter of the screen's size, and their order matches screen
            // indices.
            screenInfos.add(screenInfo);
        }

        //在最后添加一个加号按钮
        mForAdd = new ScreenInfo();
        // Placed last, at position N, so dropping on it adds a screen after the existing ones.
        mForAdd.position = N;
        mForAdd.thumb = null; //为了让缩略图是一个加号按钮
        screenInfos.add(mForAdd);
        //宽高比
        setAspectRatio((float) workspace.getWidth() / workspace.getHeight());
        // The aspect ratio passed above is the workspace width over height, so thumbnails keep the
        // screen's proportions.
        ScreenAdapter adapter = new ScreenAdapter(launcher, screenInfos);
        // -1 for width and height is MATCH_PARENT, so the overlay fills the drag layer; the
        // addView index keeps the layer's top two children above it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        //添加到全屏视图
        launcher.getDragLayer().addView(this,
                launcher.getDragLayer().getChildCount() - 2, lp);

        //使滚轴加载数据
        setAdapter(adapter);
        // These fields are set after addView and setAdapter; the drag callbacks and dismiss() read
        // them, so they expect show() to have run to its end.
        mAdapter = adapter;
        mWorkspace = workspace;
        mWorkspaceWidth  = workspace.getWidth();
        mWorkspaceHeight = workspace.getHeight();
        mScreenInfos = screenInfos;
        mLauncher = launcher;

        // Fades the overlay in after it is attached and filled.
        this.startAnimation(AnimationUtils.loadAnimation(launcher, R.anim.previews_fade_in));
    }

    /**
     * 瞄准好Workspace工作区域后，会隐藏掉该下拉页面
     * 定位到需要放置的工作区域
     */
    public void dismiss() {
        /**移除*/
        mLauncher.getDragLayer().removeView(this);
        //显示桌面
        mLauncher.showDesktop();
        //滚动定位
        if (mTargetScreen != -1) {
            // mTargetScreen starts at -1 and is only set by a successful drop, so a cancelled or
            // failed drop does not scroll the workspace.
            mWorkspace.snapToScreen(mTargetScreen);
        }
    }

    /**
     * Returns the index of the first child of the current page whose drawing rect contains the
     * point, or -1; the result lands in the shared mTempRect.
     */
    private int pointToPosition(int x, int y) {
        ViewGroup viewGroup = (ViewGroup) getChildAt(mCurrentScreen);
        int N = viewGroup.getChildCount();
        Rect rect = mTempRect;
        for (int i = 0; i < N; i++) {
            //获取绘制的矩形
            viewGroup.getChildAt(i).getDrawingRect(rect);
            if (rect.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }





}
