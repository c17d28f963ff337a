/*
 * Preference row that shows the name and cover picture of a theme, starting with the theme in use.
 * setTheme loads the theme and calls notifyChanged, which rebinds the row. onCreateView appends an
 * image view as the row's last child, and onBindView puts the stored picture into that child.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welnotro.launcher.common.theme.Theme;
import com.welnotro.launcher.common.theme.ThemeFactory;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;

/**
 * 显示一个主题的预览图（主题包的 preview_1），开始时是正在使用的主题。
 */
public class PreviewPreference extends Preference {
	private Drawable mPreview;

	public PreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		setTheme(AlmostNexusSettingsHelper.getUsingThemePkg(getContext()));
	}

	public void setTheme(String packageName) {
		// A null package, or a theme that fails to load, clears both the picture and the summary.
		Theme theme = packageName == null ? null : ThemeFactory.loadTheme(getContext(), packageName);
		mPreview = theme != null ? theme.getThemeCover() : null;
		setSummary(theme != null ? theme.getThemeName() : null);
		notifyChanged();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup view = (ViewGroup) super.onCreateView(parent);
		ImageView preview = new ImageView(getContext());
		preview.setAdjustViewBounds(true);
		// Caps the picture at a quarter of the screen height, e.g. 480 px on a screen 1920 px
		// tall; the width follows the picture's aspect ratio.
		preview.setMaxHeight(view.getResources().getDisplayMetrics().heightPixels / 4);
		view.addView(preview);
		return view;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup group = (ViewGroup) view;
		((ImageView) group.getChildAt(group.getChildCount() - 1)).setImageDrawable(mPreview);
	}
}
