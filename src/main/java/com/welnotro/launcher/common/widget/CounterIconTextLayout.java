/*
 * Layout that overlays a number badge at its top-left corner. setCounter keeps the count together
 * with a lazily built badge drawable and text paint, and draw paints the badge on top of the
 * children whenever the count is positive.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ThemeResource;

public class CounterIconTextLayout extends IconTextLayout {

    private int mCount;
    private Drawable mCountDrawable;
    private TextPaint mCountPaint;

    public CounterIconTextLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Each constructor turns drawing on because a ViewGroup skips its own drawing by default,
        // and without it the badge would never paint.
        setWillNotDraw(false);
    }

    public CounterIconTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CounterIconTextLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /**
     * A positive count creates the badge drawable and paint on first use and keeps them after
     * that. Zero or less releases both, so draw can rely on mCount > 0 meaning they exist.
     */
    public void setCounter(int count) {
        mCount = count;
        if (count > 0) {
            if (mCountDrawable == null) {
                mCountDrawable = ThemeResource.getIcDrawable("app_counter");
                int size = (int) (getResources().getDimension(
                        R.dimen.notification_size));
                // Bounds start at the origin, putting the badge in the top-left corner with the
                // notification_size dimension as its side.
                mCountDrawable.setBounds(0, 0, size, size);

            }
            if (mCountPaint == null) {
                mCountPaint = new TextPaint();
                mCountPaint.setAntiAlias(true);
                mCountPaint.setColor(ThemeResource
                        .getColor("app_counter_text_color"));
                mCountPaint.setTypeface(Typeface.DEFAULT_BOLD);
                // A new TextPaint has density 1.0, so the count text is 20 pixels.
                mCountPaint.setTextSize(20 * mCountPaint.density);
            }
        } else {
            if (mCountDrawable != null) {
                mCountDrawable.setCallback(null);
                mCountDrawable = null;
            }

            if (mCountPaint != null) {
                mCountPaint = null;
            }
        }

        // postInvalidate queues the redraw and can be called from any thread.
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super.draw keeps the badge above every child view.
        super.draw(canvas);
        if (mCount > 0) {
            mCountDrawable.draw(canvas);
            int size = mCountDrawable.getBounds().width();
            String countString = Integer.toString(mCount);
            float textWidth = mCountPaint.measureText(countString);
            Paint.FontMetrics fm = mCountPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top;
            // Centres the digits in the badge square. Subtracting the negative ascent turns the
            // top of the text box into a baseline. With size 40, width 12, top -30, bottom 8 and
            // ascent -28, this gives x 14 and y 29.
            canvas.drawText(countString, size / 2 - textWidth / 2, size / 2
                    - textHeight / 2 - fm.ascent, mCountPaint);
        }
    }

}
