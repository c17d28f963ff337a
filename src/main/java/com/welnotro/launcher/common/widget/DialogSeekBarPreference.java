/*
 * Lets the user pick an integer in a range by dragging a seek bar in a dialog, and stores it as an
 * int preference. The seek bar runs from 0 to max minus min, so reading it adds mMin and setting
 * it subtracts mMin. The value is loaded in onSetInitialValue, shown when the dialog is bound,
 * echoed in the label while dragging, and written only on a positive close that the change
 * listener accepts.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnotro.launcher.R;

/**
 * 用对话框里的SeekBar设置一个整数，取值范围 min..max（android:max），保存为int。
 */
public class DialogSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int mMin;
	private int mMax;
	private int mValue;
	private SeekBar mSeekBar;
	private TextView mValueText;

	public DialogSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogSeekBarPreference);
		mMin = a.getInt(R.styleable.DialogSeekBarPreference_min, 0);
		a.recycle();
		mMax = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		setDialogLayoutResource(R.layout.my_seekbar_preference);
	}

	public void setMin(int min) {
		mMin = min;
		if (mValue < min) {
			mValue = min;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mValue = restorePersistedValue ? getPersistedInt(mMin) : (Integer) defaultValue;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		mValueText = (TextView) view.findViewById(R.id.icon_size);
		// The bar works in offsets from mMin: with min 10 and max 40 it spans 0..30, and progress
		// 12 means a value of 22.
		mSeekBar.setMax(mMax - mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
		// A persisted value below mMin would give a negative progress, so it is raised to 0.
		mSeekBar.setProgress(Math.max(0, getPersistedInt(mValue) - mMin));
		mValueText.setText(String.valueOf(mMin + mSeekBar.getProgress()));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && mSeekBar != null) {
			int value = mMin + mSeekBar.getProgress();
			// A listener returning false vetoes the change, and then neither mValue nor the stored
			// value changes.
			if (callChangeListener(value)) {
				mValue = value;
				persistInt(value);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mValueText.setText(String.valueOf(mMin + progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
