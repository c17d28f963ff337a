/*
 * Declares the contract for a paged view that shows a user folder's contents. It is generic in its
 * ArrayAdapter type, so getAdapter returns the same type that setAdapter accepts. Callers supply
 * the launcher, the drag controller, the folder and its info, edit-mode delete settings, a preview
 * pager and the row count, and they can jump to a page with snapToScreen.
 */
package com.welnotro.launcher.view;

import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.adapter.FolderSlidingAdapter;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;
import com.welnotro.launcher.model.UserFolderInfo;

public interface FolderSlidingView<A extends ArrayAdapter> {

    public void setLauncher(Launcher launcher);

    public void setDragger(DragController dragger);

    public void setFolder(UserFolder folder);

    public void setFolderInfo(UserFolderInfo folderInfo);

    public void setAdapter(A adapter);

    public A getAdapter();

    public void setDeleteDrawable(Drawable drawable);

    public void setInEdit(boolean inEdit);

    public void setOnDeleteClickListener(OnDeleteClickListener listener);

    public void snapToScreen(int whichScreen);

    public void setPreviewPager(PreviewPager previewPager);

    public void setNumRows(int numRows);

}
