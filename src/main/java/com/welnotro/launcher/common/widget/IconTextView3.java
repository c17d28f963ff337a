/*
 * A launcher icon label that draws its icon above the text and, while pressed or focused, paints a
 * blurred coloured glow behind that icon. drawableStateChanged builds or drops the glow through
 * createBlurBack, and setFrame marks its bounds stale. draw recomputes those bounds from the text
 * layout, paints the glow, then the TextView, then, in edit mode, a delete badge in the top-right
 * corner. onTouchEvent uses the badge rectangle stored by draw to tell a delete tap from an
 * ordinary click, so badge taps are recognised only after the badge has been drawn once.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;

public class IconTextView3 extends TextView implements IIconTextView {

        private OnDeleteClickListener mDeleteClickListener;
        private boolean mInEditMode;
        private boolean mCheckTap;
        private Drawable mDeleteDrawable;
        private Drawable mBackground;
        /**
         * Blur radius in pixels, also used as the padding added on every side of the glow bitmap
         * and its bounds.
         */
        private int mBlurRadius;
        /**
         * Intrinsic icon height, recorded when the glow is built. draw uses it as both the width
         * and the height of the icon area.
         */
        private int mIconSize;
        /**
         * Set by setFrame and by a newly built glow, and cleared once draw has recomputed the glow
         * bounds.
         */
        private boolean mBackgroundSizeChanged;
        private Paint mPaint;
        /**
         * Stays empty until the first edit-mode draw with a delete drawable. contains() is false
         * on an empty rect, so no delete tap can arm before then.
         */
        private Rect mDeleteRect;

        public IconTextView3(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        public IconTextView3(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public IconTextView3(Context context) {
            super(context);
            init();
        }

        private void init() {
            // For example, a density of 1.5 gives 10.5, which is truncated to 10 pixels.
            mBlurRadius = (int) (7 * Utilities.getDensity(getContext()));
            mPaint = new Paint();
            mPaint.setColor(Color.parseColor("#BAAE00"));
            // The mask filter matters because this paint is passed to extractAlpha, which applies
            // the blur. The colour set here is replaced in createBlurBack.
            mPaint.setMaskFilter(new BlurMaskFilter(mBlurRadius, BlurMaskFilter.Blur.NORMAL));
            mDeleteRect = new Rect();
        }

        public void setIconDrawable(Drawable drawable) {
            // The icon sits in the top slot, index 1, which getIconDrawable and createBlurBack
            // read back.
            setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }

        // Builds a blurred glow of the top icon, shown only while pressed or focused, in the
        // highlight colours of the settings
        private StateListDrawable createBlurBack() {
            Drawable iconDrawable = getCompoundDrawables()[1];
            StateListDrawable ret = null;
            if (iconDrawable != null) {
                mPaint.setColor(isPressed() ? AlmostNexusSettingsHelper.getHighlightsColor(getContext())
                        : AlmostNexusSettingsHelper.getHighlightsColorFocus(getContext()));
                Bitmap bitmap;
                bitmap = Utilities.drawable2Bitmap(iconDrawable);
                // The bitmap is enlarged by the radius on each side; a 48x48 icon with radius 10
                // gives 68x68.
                Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth() + mBlurRadius * 2, bitmap.getHeight()
                        + mBlurRadius * 2, Bitmap.Config.ARGB_8888);
                Canvas alphaCanvas = new Canvas(alphaBitmap);
                // extractAlpha fills the offset array, which is not read afterwards. The blurred
                // alpha, which reaches past the icon by about the radius, is drawn at the origin
                // of the enlarged canvas.
                alphaCanvas.drawBitmap(
                        bitmap.extractAlpha(mPaint, new int[] { -mBlurRadius, -mBlurRadius }),
                        0.0f,
                        0.0f,
                        mPaint);

                BitmapDrawable drawable = new BitmapDrawable(alphaBitmap);

                ret = new StateListDrawable();
                // Only one state is registered, chosen from the current press state. This works
                // because the glow is rebuilt on every state change.
                ret.addState(new int[] { isPressed() ? android.R.attr.state_pressed : android.R.attr.state_focused }, drawable);

                mIconSize = iconDrawable.getIntrinsicHeight();
            }
            return ret;
        }

        @Override
        public void setTextBgColor(int color) {
        }

        public Drawable getIconDrawable() {
            return getCompoundDrawables()[1];
        }

        public void setDeleteDrawable(Drawable d) {
            mDeleteDrawable = d;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Stays true only on the delete-tap path, which consumes the UP; every other edit-mode
            // event returns TextView's own result.
            boolean ret = true;
            if (!mInEditMode) {
                ret = super.onTouchEvent(ev);
            } else {
                int action = ev.getAction();
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A DOWN inside the badge arms the delete tap.
                    mCheckTap = mDeleteRect.contains(x, y);
                    break;
                // While the tap started on the delete area, UP fires the listener and passes
                // TextView a cancel instead of the UP, so no normal click happens; otherwise it
                // falls through to CANCEL and clears the flag.
                case MotionEvent.ACTION_UP:
                    if (mCheckTap) {
                        mCheckTap = false;
                        if (mDeleteClickListener != null) {
                            mDeleteClickListener.onDeleteClick(this);
                        }
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        return ret;
                    }
                case MotionEvent.ACTION_CANCEL:
                    mCheckTap = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Leaving the badge disarms the tap, and moving back inside does not re-arm
                    // it.
                    if (!mDeleteRect.contains(x, y)) {
                        mCheckTap = false;
                    }
                    break;
                }

                // Every other edit-mode event still reaches TextView, so press state, and with it
                // the glow, keep tracking the finger.
                ret = super.onTouchEvent(ev);
            }
            return ret;
        }

        @Override
        public void draw(Canvas canvas) {
            final Drawable background = mBackground;
            if (background != null) {
                final int scrollX = getScrollX();
                final int scrollY = getScrollY();

                if (mBackgroundSizeChanged) {
                    int left, right, top, bottom;
                    // The icon's bottom edge is the top of the first text line minus the drawable
                    // padding. With padding top 60, line top 0, drawable padding 4, icon 48, width
                    // 100 and radius 10, this gives the icon area (26,8,74,56) and glow bounds
                    // (16,-2,84,66).
                    bottom = getExtendedPaddingTop() + getLayout().getLineTop(0) - getCompoundDrawablePadding();
                    top = bottom - mIconSize;
                    left = (getRight() - getLeft() - mIconSize) / 2;
                    right = left + mIconSize;

                    background.setBounds(left - mBlurRadius, top - mBlurRadius, right + mBlurRadius, bottom
                            + mBlurRadius);
                    mBackgroundSizeChanged = false;
                }

                // The translation cancels the view's scroll, so the glow stays fixed to the view
                // instead of moving with scrolled content.
                if ((scrollX | scrollY) == 0) {
                    background.draw(canvas);
                } else {
                    canvas.translate(scrollX, scrollY);
                    background.draw(canvas);
                    canvas.translate(-scrollX, -scrollY);
                }
            }

            // The glow is drawn first so that the icon and text cover it.
            super.draw(canvas);

            if (mInEditMode) {

                if (mDeleteDrawable != null) {
                    final Drawable drawable = mDeleteDrawable;
                    final int right = getRight() - getLeft();
                    // The badge is placed in the top-right corner at its intrinsic size. This rect
                    // is rewritten on each edit-mode draw and hit-tested by onTouchEvent.
                    mDeleteRect.set(right - drawable.getIntrinsicWidth() + 0, 0, right + 0, 0
                            + drawable.getIntrinsicHeight() + 0);
                    drawable.setBounds(mDeleteRect);
                    drawable.draw(canvas);
                }
            }
        }

        public void setOnDeleteClickListener(OnDeleteClickListener listener) {
            mDeleteClickListener = listener;
        }

        @Override
        public void setInEdit(boolean inEdit) {
            mInEditMode = inEdit;
            // Redraws so the badge appears or disappears. The old rect is left as is, but it is
            // only tested in edit mode.
            invalidate();
        }

        @Override
        public boolean isInEdit() {
            return mInEditMode;
        }

        @Override
        public void setSelector(Drawable drawable) {
        }

        @Override
        protected boolean setFrame(int l, int t, int r, int b) {
            // Only a real change of position or size forces the glow bounds to be recomputed.
            if (getLeft() != l || getRight() != r || getTop() != t || getBottom() != b) {
                mBackgroundSizeChanged = true;
            }
            return super.setFrame(l, t, r, b);
        }

        @Override
        protected boolean verifyDrawable(Drawable who) {
            // Accepting the glow lets its invalidations, routed through the callback set in
            // drawableStateChanged, redraw this view.
            return mBackground == null ? super.verifyDrawable(who) : who == mBackground || super.verifyDrawable(who);
        }

        @Override
        protected void drawableStateChanged() {
            Drawable d = mBackground;

            // A new glow is built from the current icon on every state change while pressed or
            // focused, so a changed icon shows up on the next press; it is dropped, and its
            // callback cleared, as soon as the view is released and unfocused.
            if (isPressed() || isFocused()) {
                mBackground = createBlurBack();
                if (mBackground != null) {
                    mBackgroundSizeChanged = true;
                    mBackground.setCallback(this);
                    invalidate();
                }
            } else {
                if (d != null) {
                    d.setCallback(null);
                    unscheduleDrawable(d);
                    mBackground = null;
                    invalidate();
                }
            }
            // The field is re-read because the block above may have replaced or cleared it.
            d = mBackground;
            if (d != null && d.isStateful()) {
                // Without the current state, the state list would match no entry and show nothing.
                d.setState(getDrawableState());
            }

            super.drawableStateChanged();
        }

        @Override
        public void setTextFucColor(int color) {
        }

        @Override
        public void setTextBg(String url) {
        }

        @Override
        public void setTextVisiblely(boolean isVisibly) {
            // Hiding clears the text itself, so passing true afterwards does not bring it back.
            if(!isVisibly){
                setText("");
            }
        }
}
