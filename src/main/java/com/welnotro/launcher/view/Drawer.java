/*
 * Declares the contract a drawer view must meet, so callers can drive it without knowing its
 * concrete class. Callers give it an adapter, item click and long-click listeners, a launcher and
 * a drag controller, grid sizing by columns, rows and page margin, and a preview pager. It also
 * takes edit-mode settings with a delete image and listener, a selector, and text filtering, and
 * it inherits the UserFolder.AnchorSpace contract.
 */
package com.welnotro.launcher.view;

import android.graphics.drawable.Drawable;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;
import com.welnotro.launcher.common.widget.SecondOnItemLongClickListener;

public interface Drawer extends UserFolder.AnchorSpace {

    public void setAdapter(ArrayAdapter<?> adapter);

    public void setSecondOnItemLongClickListener(SecondOnItemLongClickListener listener);

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener);

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener);

    public void setLauncher(Launcher launcher);

    public void setDragger(DragController dragger);

    public void setNumColumns(int numColumns);

    public void setNumRows(int numRows);

    public void blockLayouts();

    public void requestLayout();

    public void setPageHorizontalMargin(int pageHorizontalMargin);

    public PreviewPager getPreviewPager();

    public void setPreviewPager(PreviewPager previewPager);

    public boolean hasFocus();

    public boolean requestFocus();

    /**
     * Unlike FolderSlidingView, this contract takes the delete image as a String rather than a
     * Drawable.
     */
    public void setDeleteDrawable(String drawable);

    public void setInEdit(boolean inEdit);

    public void setOnDeleteClickListener(OnDeleteClickListener listener);

    public void setSelector(Drawable selector);

    public ArrayAdapter<?> getAdapter();

    public void setTextFilterEnabled(boolean textFilterEnabled);

    public void clearTextFilter();

    /**
     * 更新应用列表
     */
    public void updateAppList();

}
