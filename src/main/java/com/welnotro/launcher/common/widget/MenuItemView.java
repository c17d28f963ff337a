/*
 * Text view that shows an icon above its label and scales the icon to a fixed square side when one
 * is configured.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welnotro.launcher.R;

/**
 * 菜单项：上方图标（边长 iconSize），下方文字。
 */
public class MenuItemView extends TextView {
	private int mIconSize;

	public MenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView);
		mIconSize = a.getDimensionPixelSize(R.styleable.MenuItemView_iconSize, 0);
		a.recycle();
		Drawable[] drawables = getCompoundDrawables();
		// A top drawable given in XML is passed through setIconDrawable so that it is resized to
		// iconSize too.
		if (drawables[1] != null) {
			setIconDrawable(drawables[1]);
		}
	}

	public void setIconDrawable(Drawable icon) {
		if (icon != null) {
			// An iconSize of 0 keeps the drawable's own size; a null icon clears every compound
			// drawable.
			int w = mIconSize > 0 ? mIconSize : icon.getIntrinsicWidth();
			int h = mIconSize > 0 ? mIconSize : icon.getIntrinsicHeight();
			icon.setBounds(0, 0, w, h);
		}
		setCompoundDrawables(null, icon, null, null);
	}
}
