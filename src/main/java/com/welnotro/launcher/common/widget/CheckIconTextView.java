/*
 * Text-view version of the lock marker: after the normal drawing, it paints a lock drawable at the
 * top-right corner of the top compound icon while checked is true.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welnotro.launcher.R;

public class CheckIconTextView extends IconTextView3 {

    private Drawable mCheckDrawable;
    private boolean mChecked;

    public CheckIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CheckIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckIconTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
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
        if (mChecked) {
            if (mCheckDrawable != null) {
                int width = getWidth();
                // Needs a top compound drawable (index 1) whenever checked is true; its width sets
                // the lock size at half the icon.
                int iconSize = getCompoundDrawables()[1].getBounds().width();
                int lockSize = iconSize / 2;
                int right = (width - iconSize) / 2 + iconSize + 5;
                // Coordinates are relative to this view, so only the top padding is used here,
                // unlike the layout version, which adds the child's getTop.
                int bottom = getExtendedPaddingTop() + 3;
                mCheckDrawable.setBounds(right - lockSize, bottom - lockSize,
                        right, bottom);
                mCheckDrawable.draw(canvas);
            }
        }
    }

}
