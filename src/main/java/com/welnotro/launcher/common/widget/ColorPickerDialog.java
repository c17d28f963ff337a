package com.welnotro.launcher.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnotro.launcher.R;

/**
 * 颜色选择对话框：色环的角度是色相、离圆心的距离是饱和度，两条滑杆调亮度和透明度；
 * 中间的圆显示当前颜色，点击它确认。
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener mListener;
	private final float[] mHsv = new float[3];
	private int mAlpha;
	private ColorWheel mWheel;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mAlpha = Color.alpha(initialColor);
		Color.colorToHSV(initialColor, mHsv);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pref_dialog_title_color_picker);
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = context.getResources().getDimensionPixelSize(R.dimen.color_picker_center) / 2;
		layout.setPadding(pad, pad, pad, pad);
		TextView message = new TextView(context);
		message.setText(R.string.pref_dialog_message_color_picker);
		layout.addView(message);
		mWheel = new ColorWheel(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
		layout.addView(mWheel, lp);
		TextView value = new TextView(context);
		value.setText("亮度");
		layout.addView(value);
		layout.addView(newSeekBar(context, (int) (mHsv[2] * 255), false));
		TextView alpha = new TextView(context);
		alpha.setText(R.string.pref_dialog_color_picker_alpha);
		layout.addView(alpha);
		layout.addView(newSeekBar(context, mAlpha, true));
		setContentView(layout);
	}

	private SeekBar newSeekBar(Context context, int progress, final boolean alpha) {
		SeekBar bar = new SeekBar(context);
		bar.setMax(255);
		bar.setProgress(progress);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
				if (alpha) {
					mAlpha = p;
				} else {
					mHsv[2] = p / 255f;
				}
				mWheel.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		return bar;
	}

	private int getColor() {
		return Color.HSVToColor(mAlpha, mHsv);
	}

	private class ColorWheel extends View {
		private final int mRadius;
		private final int mCenterRadius;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean mTrackingCenter;

		ColorWheel(Context context) {
			super(context);
			mRadius = context.getResources().getDimensionPixelSize(R.dimen.color_picker_radius);
			mCenterRadius = context.getResources().getDimensionPixelSize(R.dimen.color_picker_center);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mRadius * 2, mRadius * 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.translate(mRadius, mRadius);
			int[] hues = new int[] { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF,
					0xFFFF0000 };
			mPaint.setShader(new SweepGradient(0, 0, hues, null));
			canvas.drawCircle(0, 0, mRadius, mPaint);
			mPaint.setShader(new RadialGradient(0, 0, mRadius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
			canvas.drawCircle(0, 0, mRadius, mPaint);
			mCenterPaint.setColor(getColor());
			canvas.drawCircle(0, 0, mCenterRadius, mCenterPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - mRadius;
			float y = event.getY() - mRadius;
			float r = (float) Math.sqrt(x * x + y * y);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTrackingCenter = r <= mCenterRadius;
				if (mTrackingCenter) {
					return true;
				}
			case MotionEvent.ACTION_MOVE:
				if (!mTrackingCenter) {
					float hue = (float) Math.toDegrees(Math.atan2(y, x));
					mHsv[0] = hue < 0 ? hue + 360 : hue;
					mHsv[1] = Math.min(1f, r / mRadius);
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTrackingCenter && r <= mCenterRadius) {
					mListener.colorChanged(getColor());
					dismiss();
				}
				mTrackingCenter = false;
				break;
			}
			return true;
		}
	}
}
