/*
 * Layout version of the "locked" marker: after IconTextLayout draws its children, it paints a lock
 * drawable over the top-right corner of the inner text view's top icon while setChecked(true) is
 * in effect.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welnotro.launcher.R;

public class CheckIconTextLayout extends IconTextLayout {

    private Drawable mCheckDrawable;
    private boolean mChecked;

    public CheckIconTextLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CheckIconTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckIconTextLayout(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        // A ViewGroup skips its own drawing by default, so this is needed for the overlay to be
        // drawn.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        mCheckDrawable = getResources().getDrawable(R.drawable.task_lock);
    }

    public void setCheckDrawable(Drawable d) {
        mCheckDrawable = d;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    

    @Override
    public void draw(Canvas canvas) {
        // Painting after super.draw puts the lock above every child view.
        super.draw(canvas);
        if (mChecked) {
            if (mCheckDrawable != null) {
                int width = getWidth();
                // Index 1 of getCompoundDrawables is the top drawable, so the inner text view must
                // carry a top icon whenever checked is true.
                int iconSize = mTextView.getCompoundDrawables()[1].getBounds()
                        .width();
                int lockSize = iconSize / 2;
                // The lock is half the icon's size, with its right edge 5px past the horizontally
                // centred icon and its bottom 3px below the text view's top padding. With width
                // 100 and iconSize 48, bounds run from x 55 to 79.
                int right = (width - iconSize) / 2 + iconSize + 5;
                int bottom = mTextView.getTop()
                        + mTextView.getExtendedPaddingTop() + 3;
                mCheckDrawable.setBounds(right - lockSize, bottom - lockSize,
                        right, bottom);
                mCheckDrawable.draw(canvas);
            }
        }
    }

}
