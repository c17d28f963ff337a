/*
 * Contract for views with a switchable edit state, a delete-click listener and a settable delete
 * drawable.
 */
package com.welnotro.launcher.common.widget;

import android.graphics.drawable.Drawable;

public interface IDeleteView {
    public void setInEdit(boolean editable);
    public boolean isInEdit();
    public void setOnDeleteClickListener(OnDeleteClickListener listener);
    public void setDeleteDrawable(Drawable d);
}
