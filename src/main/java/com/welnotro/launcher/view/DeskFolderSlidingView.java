/*
 * Sliding grid inside a desk folder that shows the folder's items and saves their order when one
 * is dragged to a new position. Whether app names are shown comes from a stored setting and is
 * applied both to any adapter already present and to each adapter set later. Each cell gets the
 * themed delete button and follows the current edit mode.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.FolderSlidingAdapter;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.widget.IDeleteView;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.model.ItemInfo;

public class DeskFolderSlidingView extends BaseFolderSlidingView<FolderSlidingAdapter> {
    
    private boolean mShowAppName;

    public DeskFolderSlidingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DeskFolderSlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeskFolderSlidingView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Names are hidden only when the stored setting equals "3".
        boolean showAppName = !AlmostNexusSettingsHelper.getShowDesktopAppName(getContext()).equals("3");
        setShowAppName(showAppName);
    }

    public void setShowAppName(boolean show) {
        FolderSlidingAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.setShowAppName(show);
            adapter.notifyDataSetChanged();
        }
        // Kept so that an adapter supplied later through setAdapter receives the same flag.
        mShowAppName = show;
    }
    
    @Override
    public void setAdapter(FolderSlidingAdapter adapter) {
        if (adapter != null) {
            adapter.setShowAppName(mShowAppName);
        }
        super.setAdapter(adapter);
    }
    
    @Override
    protected View obtainView(int position) {
        View v = super.obtainView(position);
        IDeleteView deleteView = (IDeleteView) v;
        deleteView.setOnDeleteClickListener(mDeleteClickListener);
        deleteView.setDeleteDrawable(ThemeResource.getIcDrawable("app_delete"));
        // The add-app cell never enters edit mode, so it shows no delete button.
        if (!(v.getTag() instanceof FolderSlidingAdapter.AddApp)) {
            deleteView.setInEdit(mInEdit);
        }
        return v;
    }
    
    @Override
    protected void onSwapItem(ItemInfo dragInfo, int fromIndex, int toIndex) {
        FolderSlidingAdapter adapter = mAdapter;
        // Renumbers only the range between the two indexes, inclusive: a move from 2 to 5 writes
        // cellX 2, 3, 4 and 5 to the items now at those positions and saves each one.
        boolean toRight = fromIndex < toIndex;
        int start = toRight ? fromIndex : toIndex;
        int end = toRight ? toIndex : fromIndex;
        for (int i = start; i <= end; i++) {
            ItemInfo item = adapter.getItem(i);
            item.cellX = i;
            LauncherModel.updateItemInDesktopDatabase(mLauncher, item);
        }
        // The icon preview is refreshed only when a position actually changed.
        if (start != end) {
            mFolder.updateFolderIcon();
        }
    }
    
    @Override
    public void onDropCompleted(View target, boolean success) {
        // An item dropped outside this view while the folder is closed is removed from the folder;
        // a failed drop only shows a message, and the drag item is cleared in every case.
        if (target != this && !mFolder.isShowing() && success) {
            mFolder.removeAndUpdateFolderIcon(mDragInfo);
            mLauncher.exitEditModeIfNeed();
        } else if (!success) {
            Toast.makeText(mLauncher, R.string.t_movefailed, Toast.LENGTH_SHORT).show();
        }
        mDragInfo = null;
    }
}
