/*
 * Extends the edit and delete contract with setters for icon, label text, colours, text size,
 * background, selector, tag, click listeners and visibility. Callers can drive any icon-and-label
 * view implementation through this one type.
 */
package com.welnotro.launcher.common.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface IIconTextView extends IDeleteView {
    public void setIconDrawable(Drawable d);
    public Object getTag();
    public void setTag(Object tag);
    public Drawable getIconDrawable();
    public void setOnClickListener(View.OnClickListener listener);
    public void setOnLongClickListener(View.OnLongClickListener listener);
    public void setSelector(Drawable d);
    public void setText(CharSequence text);
    public void setTextBg(String path);
    public void setTextColor(int color);
    public void setTextBgColor(int color);
    public void setTextFucColor(int color);
    public void setTextSize(float size);
    public void setTextVisiblely(boolean visible);
    public void setVisibility(int visibilty);
}
