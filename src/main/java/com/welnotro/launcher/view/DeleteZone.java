/*
 * Shows a drop target during drags that deletes or uninstalls whatever item is dropped on it. A
 * drag start calls show(), which slides the zone in, registers its on-screen rectangle with the
 * drag layer and switches the launcher to full screen if it was not already. Drag enter and exit
 * toggle the background transition. onDrop removes the item from the model and database by its
 * type. A drag end calls dismiss(), whose out animation restores the screen mode when it finishes.
 * setLauncher, setDragController and a TransitionDrawable background must all be in place before
 * the first drag.
 */
package com.welnotro.launcher.view;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.SimpleAnimationListener;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.LauncherAppWidgetHost;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.BrWidget;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.model.UserFolderInfo;

public class DeleteZone extends TextView implements DropTarget,
        DragController.DragListener {
    private static final String LOG_TAG = "DeleteZone";

    private static final int TRANSITION_DURATION = 250;
    private static final int ANIMATION_DURATION = 200;

    private static final int ORIENTATION_HORIZONTAL = 0x1;

    private final int[] mLocation = new int[2];
    private final RectF mRegion = new RectF();

    private TransitionDrawable mTransition;

    private DragLayer mDragLayer;
    private Launcher mLauncher;

    private AnimationSet mInAnimation;
    private AnimationSet mOutAnimation;

    private boolean mTrashMode;

    private int mOrientation;

    private boolean mFullScreen;
    private int mWorkspacePaddingTop;

    public DeleteZone(Context context) {
        super(context);
    }

    public DeleteZone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DeleteZone, defStyle, 0);
        // The direction attribute defaults to ORIENTATION_HORIZONTAL; any other value makes the in
        // and out animations slide along X instead of Y.
        mOrientation = a.getInt(R.styleable.DeleteZone_direction,
                ORIENTATION_HORIZONTAL);
        a.recycle();
    }

    public DeleteZone(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // Every dragged item is accepted; onDrop decides what actually happens.
        return true;
    }

    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo, Rect recycle) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo) {

        // The result is true only when the item is removed during this call; the non-empty folder
        // path returns false because removal waits for the dialog.
        boolean isDeleted = false;

        ItemInfo item = (ItemInfo) dragInfo;
        final long container = item.topContainer;
        // Items from container -1, and folders from container -300, are not deleted here
        if (container != -1L
                && (container != LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER || !(item instanceof UserFolderInfo))) {
            // The cast below requires that an item reporting canUninstall() be an ApplicationInfo
            // with a component in its intent.
            if (item.canUninstall()) { // 应用程序
                Utilities.uninstallPackage(mLauncher, ((ApplicationInfo) item).intent
                        .getComponent().getPackageName());
            } else if (item instanceof UserFolderInfo) { // 自定义文件夹
                // 删除屏幕上面的folder
                final View view = mLauncher.getDragLayer().getDragView();
                // The folder's on-screen view is the drag layer's current drag view, so it is
                // removed directly rather than looked up.
                final UserFolderInfo folderInfo = (UserFolderInfo) item;
                if (!folderInfo.contents.isEmpty()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mLauncher);
                    dialog.setTitle("确认删除");
                    dialog.setMessage("这是个非空文件夹，确定要删除吗？");
                    dialog.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {

                                // Runs only if the user confirms; it then repeats the removal done
                                // for an empty folder, but through removeDesktopItem instead of
                                // removeItem.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // -200: dockbar
                                    if (folderInfo.container != LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR) {
                                        ((ViewGroup) view.getParent()).removeView(view);
                                    } else {
                                        mLauncher.getDockbar().deleteItem((IIconTextView) view,
                                                folderInfo);
                                    }
                                    Launcher.getModel().removeDesktopItem(folderInfo);
                                    LauncherModel.deleteUserFolderFromDatabase(mLauncher,
                                            folderInfo);
                                }
                            });
                    dialog.setNegativeButton("取消", null);
                    dialog.show();
                    // Returned at once, before the user answers the dialog.
                    isDeleted = false;
                } else {
                    // -200: dockbar
                    if (folderInfo.container != LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    } else {
                        mLauncher.getDockbar().deleteItem((IIconTextView) view, folderInfo);
                    }
                    LauncherModel.deleteUserFolderFromDatabase(mLauncher, folderInfo);
                    // Uses topContainer rather than container, so the folder is taken out of the
                    // desktop or dockbar list that holds it.
                    removeItem(container, item);
                    isDeleted = true;
                }

            } else if (item instanceof LauncherAppWidgetInfo) {
                LauncherAppWidgetInfo launcherAppWidgetInfo = (LauncherAppWidgetInfo) item;
                // The widget id is released from the host first; a null host skips only this step,
                // and the database row and model entry are still removed.
                LauncherAppWidgetHost appWidgetHost = mLauncher.getAppWidgetHost();
                if (appWidgetHost != null) {
                    appWidgetHost.deleteAppWidgetId(launcherAppWidgetInfo.appWidgetId);
                }
                LauncherModel.deleteItemFromDesktopDatabase(mLauncher, launcherAppWidgetInfo);
                AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(mLauncher)
                        .getAppWidgetInfo(launcherAppWidgetInfo.appWidgetId);
                // If the provider is still known, its package is also offered for uninstall.
                if (appWidgetInfo != null) {
                    Utilities.uninstallPackage(mLauncher,
                            appWidgetInfo.provider.getPackageName());
                }
                Launcher.getModel().removeDesktopAppWidget(launcherAppWidgetInfo);
                isDeleted = true;
            } else if (item instanceof BrWidget || item instanceof ActionInfo) {
                // 主题的widget或者action
                LauncherModel.deleteItemFromDesktopDatabase(mLauncher, item.id);
                Launcher.getModel().removeDesktopItem(item);
                isDeleted = true;
            } else {
                // Plain shortcuts fall through here and are removed from their direct container,
                // which may be a folder.
                LauncherModel.deleteItemFromDesktopDatabase(mLauncher, item);
                removeItem(item.container, item);
                isDeleted = true;
            }
        }

        return isDeleted;
    }
    
    /**
     * Chooses the model list by container: the desktop and dockbar constants name those lists, and
     * any other value is taken as the id of a user folder that holds the item.
     */
    private void removeItem(long container, ItemInfo itemInfo) {
        if (container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP) { // desktop
            Launcher.getModel().removeDesktopItem(itemInfo);
        } else if (container == LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR) { // dockbar
            Launcher.getModel().removeDockbarItem(itemInfo);
        } else {
            UserFolderInfo folderInfo = (UserFolderInfo) Launcher.getModel().findFolderById(container);
            Launcher.getModel().removeUserFolderItem(folderInfo, itemInfo);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDragEnter(DragSource source, DropTarget lastTarget, int x, int y, int xOffset,
            int yOffset, Object dragInfo) {
        // reverseTransition flips the background between its two layers; show() resets it first,
        // so enter moves it to the highlighted state and the matching exit flips it back.
        mTransition.reverseTransition(TRANSITION_DURATION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo, DropTarget dragTarget) {
        mTransition.reverseTransition(TRANSITION_DURATION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDragStart(View v, DragSource source, Object info, int dragAction) {
        // The zone is shown whenever the drag carries an item. Over the open drawer it lies under
        // it until the move zone closes the drawer, and a drawer app dropped on it is uninstalled.
        ItemInfo item = (ItemInfo) info;
        if (item != null) {
            show((ItemInfo) info);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDragEnd() {
        dismiss();
    }

    /**
     * Can be called directly with a null info, in which case the label reads uninstall.
     */
    public void show(ItemInfo info) {
        mTrashMode = true;

        // The animations are built once, so the orientation read at construction is fixed from
        // then on.
        createAnimations();

        final int[] location = mLocation;
        getLocationOnScreen(location);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Clears the bottom and right margins before measuring, so the region matches the
        // zero-margin layout.
        params.bottomMargin = 0;
        params.rightMargin = 0;
        setLayoutParams(params);

        // The region is in screen coordinates: for example, a view at screen (0, 50) that is 480
        // by 60 gives (0, 50, 480, 110).
        mRegion.set(location[0], location[1], location[0] + getRight() - getLeft(), location[1]
                + getBottom() - getTop());
        mDragLayer.setDeleteRegion(mRegion);

        // Starts each drag from the first background layer, so the enter and exit toggles stay
        // paired.
        mTransition.resetTransition();

        if (info == null || info != null && info.canUninstall()) {
            setText(R.string.uninstall);
        } else {
            setText(R.string.delete);
        }

        // Runs before the in animation; the out animation's end listener undoes it.
        fullScreenIfNeed();

        startAnimation(mInAnimation);
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        // The flag makes repeated drag-end calls do nothing after the first.
        if (mTrashMode) {
            mTrashMode = false;
            // Clearing the region makes the drag layer stop treating any area as the delete zone.
            mDragLayer.setDeleteRegion(null);
            startAnimation(mOutAnimation);
            setVisibility(INVISIBLE);
        }
    }

    private void fullScreenIfNeed() {
        // Snapshots the current mode and top padding so cancelFullScreenIfNeed knows whether, and
        // to what, to restore.
        mFullScreen = mLauncher.isFullScreen();
        mWorkspacePaddingTop = mLauncher.getWorkspace().getPaddingTop();
        if (!mFullScreen) {
            int statusBarHeight = Utilities.getStatusBarHeight(mLauncher);
            mLauncher.fullScreen(true);
            // 调整workspace的padding，保证workspace的高度，不被压缩
            Workspace workspace = mLauncher.getWorkspace();
            workspace.setPadding(workspace.getPaddingLeft(), statusBarHeight,
                    workspace.getPaddingRight(), workspace.getPaddingBottom());
        }
    }

    private void cancelFullScreenIfNeed() {
        // Uses the snapshot from the last show(); if the launcher was already full screen, nothing
        // is changed back.
        if (!mFullScreen) {
            mLauncher.fullScreen(false);
            // 调整workspace的padding，保证workspace的高度，不被压缩
            Workspace workspace = mLauncher.getWorkspace();
            workspace.setPadding(workspace.getPaddingLeft(), mWorkspacePaddingTop,
                    workspace.getPaddingRight(), workspace.getPaddingBottom());
        }
    }

    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);
        // Lifts the top edge by 100000 pixels, so touches far above the visible zone still land
        // inside its hit rectangle.
        outRect.top = outRect.top - 100000;
    }

    private void createAnimations() {
        if (mInAnimation == null) {
            mInAnimation = new FastAnimationSet();
            AnimationSet animation = mInAnimation;
            // Both sets fade while sliding by one full view size: in from -1 (height when
            // horizontal, width otherwise) to 0, and out from 0 to -1.
            animation.setInterpolator(new AccelerateInterpolator());
            animation.addAnimation(new AlphaAnimation(0.0f, 1.0f));
            if (mOrientation == ORIENTATION_HORIZONTAL) {
                animation.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f));
            } else {
                animation.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f));
            }
            animation.setDuration(ANIMATION_DURATION);
        }
        if (mOutAnimation == null) {
            mOutAnimation = new FastAnimationSet();
            AnimationSet animation = mOutAnimation;
            animation.setInterpolator(new AccelerateInterpolator());
            animation.addAnimation(new AlphaAnimation(1.0f, 0.0f));
            if (mOrientation == ORIENTATION_HORIZONTAL) {
                animation.addAnimation(new FastTranslateAnimation(Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f));
            } else {
                animation.addAnimation(new FastTranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f, Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f));
            }
            animation.setDuration(ANIMATION_DURATION);
            // Restoring the screen mode waits until the zone has finished sliding out.
            animation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    cancelFullScreenIfNeed();
                }
            });
        }
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    /**
     * The drag layer receives the delete region in show() and dismiss(), so both need it set
     * beforehand.
     */
    public void setDragController(DragLayer dragController) {
        mDragLayer = dragController;
    }

    /**
     * Reports a matrix-only animation that never changes bounds, so the view system can treat it
     * as a pure transform during drawing.
     */
    private static class FastAnimationSet extends AnimationSet {
        FastAnimationSet() {
            super(false);
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        // Any background set here must be a TransitionDrawable, or the cast throws; the drag
        // callbacks and show() rely on mTransition.
        mTransition = (TransitionDrawable) d;
    }

    private static class FastTranslateAnimation extends TranslateAnimation {
        public FastTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue,
                int fromYType, float fromYValue, int toYType, float toYValue) {
            super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType,
                    toYValue);
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }
    }

    public void updateUiWithTheme() {
        // The themed drawable must itself be a TransitionDrawable for the cast above to succeed.
        setBackgroundDrawable(ThemeResource.getBgDrawable("bg_delete_selector"));
    }
}
