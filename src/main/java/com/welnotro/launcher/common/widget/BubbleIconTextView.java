/*
 * Draws an app label with a rounded background "bubble" behind its first text line and an optional
 * number badge over the top-left corner. setTag reads the badge number from NotificationBean for
 * dialer and messaging apps and passes it to setCounter. setCounter creates or releases the badge
 * drawable and paint. onDraw paints the bubble first, then the superclass content, then the badge.
 * Label colour, size and the hidden-name mode come from static Workspace settings on every
 * setText, setTextColor and draw.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.AppsMap;
import com.welnotro.launcher.bean.NotificationBean;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.view.Workspace;

public class BubbleIconTextView extends IconTextView3 {
    private static final float PADDING_H = 5.0f;
    private static final float PADDING_V = 1.0f;
    private Paint mPaint;
    private final RectF mRect = new RectF();
    private float mCornerRadius;
    private float mPaddingH, mPaddingV;
    /**
     * Badge number. A positive value means mCountDrawable and mCountPaint have been created, and
     * onDraw depends on that without null checks.
     */
    private int mCount;
    private Drawable mCountDrawable;
    /**
     * Corner radius in dp, turned into pixels once in init.
     */
    private float mCustomCornerRadius = 6;
    private TextPaint mCountPaint;
    
    public BubbleIconTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BubbleIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleIconTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Converts the dp constants to pixels with the screen density. At density 2.0 the corner
     * radius is 12px, horizontal padding 10px and vertical padding 2px.
     */
    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Workspace.deskTextBgColor);
        final float scale = getContext().getResources().getDisplayMetrics().density;
        mCornerRadius = mCustomCornerRadius * scale;
        mPaddingH = PADDING_H * scale;
        mPaddingV = PADDING_V * scale;
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (tag != null && tag instanceof ApplicationInfo) {
            NotificationBean notificationBean = NotificationBean.getInstance();
            if (notificationBean.getNotificationsEnabled()) {
                Intent intent = ((ApplicationInfo) tag).intent;
                if (AppsMap.getInstance().isDialApp(intent)) {
                    setCounter(notificationBean.getMissedCallCount());
                } else if (AppsMap.getInstance().isMmsApp(intent)) {
                    setCounter(notificationBean.getNewMmsCount());
                }
            }
        } else {
            setCounter(0);
        }
    }

    /**
     * Creates the badge resources the first time a positive count arrives and reuses them after
     * that. A zero or negative count releases them, so mCount and the resources stay in step for
     * onDraw.
     */
    public void setCounter(int count) {
        mCount = count;
        if (count > 0) {
            if (mCountDrawable == null) {
                mCountDrawable = ThemeResource.getIcDrawable("app_counter");
                int size = (int) (getResources().getDimension(
                        R.dimen.notification_size));
                // Bounds start at the origin, so the badge sits at the view's top-left corner in a
                // square of the notification_size dimension.
                mCountDrawable.setBounds(0, 0, size, size);

            }
            if (mCountPaint == null) {
                mCountPaint = new TextPaint();
                mCountPaint.setAntiAlias(true);
                mCountPaint.setColor(ThemeResource
                        .getColor("app_counter_text_color"));
                mCountPaint.setTypeface(Typeface.DEFAULT_BOLD);
                // A freshly built TextPaint has density 1.0, so this comes to 20 pixels.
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

        // postInvalidate schedules the redraw safely even when the count arrives from a thread
        // other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getText().length() > 0) {
            // No text bubble when the app name is hidden (modes "2" and "3")
            if(!Workspace.hideAppName.equals("3") && !Workspace.hideAppName.equals("2")) {
            	final Layout layout = getLayout();
                final RectF rect = mRect;
                final int left = getCompoundPaddingLeft();
                final int top = getExtendedPaddingTop();
                // The rectangle wraps only the first layout line, padded on every side. Its right
                // edge is capped at the visible width plus scroll offset, so a long label's bubble
                // never runs past the view's right side.
                rect.set(left + layout.getLineLeft(0) - mPaddingH, top
                        + layout.getLineTop(0) - mPaddingV,
                        Math.min(left + layout.getLineRight(0) + mPaddingH,
                                getScrollX() + getRight() - getLeft()), top
                                + layout.getLineBottom(0) + mPaddingV);
                // The colour is read again on every draw so a change to Workspace.deskTextBgColor
                // shows on the next frame without rebuilding the view.
                mPaint.setColor(Workspace.deskTextBgColor);
                canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mPaint);
            }
        }
        // The superclass draws after the bubble so the label lands on top of it, and the badge
        // comes after both so it covers the icon.
        super.onDraw(canvas);
        if (mCount > 0) {
            mCountDrawable.draw(canvas);
            int size = mCountDrawable.getBounds().width();
            String countString = Integer.toString(mCount);
            float textWidth = mCountPaint.measureText(countString);
            Paint.FontMetrics fm = mCountPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top;
            // Centres the number in the badge square. fm.ascent is negative, so subtracting it
            // moves down to the baseline. With size 40, textWidth 12, top -30, bottom 8 and ascent
            // -28, the text starts at x 14 and baseline y 29.
            canvas.drawText(countString, size / 2 - textWidth / 2, size / 2
                    - textHeight / 2 - fm.ascent, mCountPaint);
        }
    }
    
    @Override
    public void setTextColor(ColorStateList colors) {
        // Always use the workspace text color
    	super.setTextColor(Workspace.deskTextColor);
    }
    
    /**
     * setTextSize(float) interprets Workspace.deskTextSize in scaled pixels.
     */
    public void setTextSz() {
        setTextSize(Workspace.deskTextSize);
    }

    @Override
    public void setText(java.lang.CharSequence text, TextView.BufferType type) {
        if(Workspace.hideAppName.equals("3")) {
            super.setText("", type);
            setTextSz();
        } 
        else {
            super.setText(text, type);
            setTextSz();
        }
    }
    
   
}
