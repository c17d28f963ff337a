/*
 * A checkable LinearLayout row holding an icon and a label that are looked up by id once the
 * layout is inflated. Its checked flag is added to the drawable state, so a state-list background
 * or child can show it. The icon and text setters work only after onFinishInflate, since both
 * fields are null before it.
 */
package com.welnotro.launcher.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnotro.launcher.R;

/**
 * 快捷操作弹窗中的一项：图标 quickaction_icon 加文字 quickaction_text，可选中。
 */
public class QuickActionItem extends LinearLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;
	private ImageView mIcon;
	private TextView mText;

	public QuickActionItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated layout must contain both ids; if one is missing its field stays null and
		// the matching setter throws.
		mIcon = (ImageView) findViewById(R.id.quickaction_icon);
		mText = (TextView) findViewById(R.id.quickaction_text);
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			// refreshDrawableState makes the view call onCreateDrawableState again, which is where
			// the checked state is added.
			refreshDrawableState();
		}
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void toggle() {
		setChecked(!mChecked);
	}

	public void setImageDrawable(Drawable drawable) {
		mIcon.setImageDrawable(drawable);
	}

	public void setText(String text) {
		mText.setText(text);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_checked, which mergeDrawableStates writes into that
		// free space.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
