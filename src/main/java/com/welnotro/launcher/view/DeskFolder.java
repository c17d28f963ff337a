/*
 * Desk folder view that opens from a folder icon and lets the user add apps through a separate
 * picker screen or delete them one at a time. The picker gets its preselected list, title and
 * listener through static fields of AppListActivity. setAppsFromAddWindow replaces the folder's
 * contents and database rows with a new list and rebuilds the sliding drawer.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.FolderSlidingAdapter;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.context.AppListActivity;
import com.welnotro.launcher.model.ItemInfo;

import java.util.ArrayList;

public class DeskFolder extends UserFolder {

    public DeskFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DeskFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeskFolder(Context context) {
        super(context);
    }

    public static UserFolder fromXml(Context context, View anchor, AnchorSpace anchorSpace) {
        // The layout root must be a DeskFolder, and the context must be the Launcher activity, or
        // the casts throw.
        DeskFolder retFolder = (DeskFolder) LayoutInflater.from(context).inflate(R.layout.folder_desk, null);
        retFolder.mLauncher = (Launcher) context;
        retFolder.setAnchorView(anchor, anchorSpace);
        return retFolder;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The drawer, indicator dots and delete icon are all taken from the current theme.
        mDrawer.setDeleteDrawable(ThemeResource.getIcDrawable("app_delete"));
        PreviewPager previewPager = (PreviewPager) findViewById(R.id.folder_drawer_indicator);
        previewPager.setDotDrawable("pager_dots");
        mDrawer.setPreviewPager(previewPager);
    }

    @Override
    public void openAddWindow() {
        super.openAddWindow();
        // The picker shares the live contents list, not a copy, so it sees the current members as
        // checked.
        AppListActivity.sCheckedList = mFolderInfo.contents;
        AppListActivity.sResultConfirmListener = this;
        AppListActivity.sTitle = "添加应用";
        Intent intent = new Intent(mLauncher, AppListActivity.class);
        // NEW_TASK is set on the intent used to start the picker.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mLauncher.startActivity(intent);
    }

    @Override
    public void onDeleteClick(View v) {
        // Each cell's tag carries its ItemInfo; the view is removed before the folder icon is
        // updated and the database row deleted.
        ItemInfo itemInfo = (ItemInfo) v.getTag();
        Utilities.removeView(v);
        removeAndUpdateFolderIcon(itemInfo);
        LauncherModel.deleteItemFromDatabase(mLauncher, itemInfo);
    }

    @Override
    public void setAppsFromAddWindow(ArrayList<ItemInfo> list) {
        // The old contents and their rows are cleared first, so the new list replaces the old one
        // rather than merging with it.
        mFolderInfo.contents.clear();
        LauncherModel.deleteUserFolderContentsFromDatabase(mLauncher, mFolderInfo);

        for (ItemInfo item : list) {
            // apps picked from the list are the drawer's own items: the folder keeps copies
            mFolderInfo.contents.add(item.container == mFolderInfo.id ? item : item.copy());
        }

        int size = list.size();
        // Row i is saved at position i, so a list of three items gets positions 0, 1 and 2 in the
        // folder.
        for (int i = 0; i < size; i++) {
            final ItemInfo itemInfo = mFolderInfo.contents.get(i);
            LauncherModel
                    .addItemToDesktopDatabase(mLauncher, itemInfo, mFolderInfo.id, -1, i, -1, false);
        }

        mFolderInfo.updateContentThumbnail();
        mFolderIcon.setIconDrawable(mFolderInfo.getCloseIcon());
        
        // The adapter gets a snapshot copy and the live list, then the drawer returns to its first
        // page.
        FolderSlidingAdapter adapter = new FolderSlidingAdapter(getContext(), new ArrayList<ItemInfo>(mFolderInfo.contents), mFolderInfo.contents, R.layout.item_folder);
        mDrawer.setAdapter(adapter);
        mDrawer.getAdapter().notifyDataSetChanged();
        mDrawer.snapToScreen(0);
    }

    @Override
    public void onDropCompleted(View target, boolean success) {
        super.onDropCompleted(target, success);
    }
}
