/*
 * Draws a text label with a filled, rounded rectangle behind its first line, colored from the
 * desktop text background setting. init reads that color and scales the corner radius and padding
 * by screen density. onDraw paints the rectangle before letting TextView draw the text over it,
 * unless drawing is turned off through setDrawBg; setIsTextBgColor swaps the paint color and
 * redraws.
 */
package com.welnotro.appwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.utiles.LogUtile;

public class IconTitle extends TextView {
    
    private Paint mPaint;
    private float mCornerRadius;
    private final RectF mRect = new RectF();
    private float mPaddingH;
    private float mPaddingV;
    private float mCustomCornerRadius = 6.0f;
    private boolean isDrawBg = true;//默认是画背景的
    private int isTextBgColor = 0;//背景颜色
    
    private static final float PADDING_H = 5f;
    private static final float PADDING_V = 1f;
    private Context context;
    public IconTitle(Context context) {
        super(context);
        // context must be assigned before init, because init reads the color setting through this
        // field.
        this.context = context;
        init();
        LogUtile.setDlog("IconTitle不带属性的");
    }
    
    public IconTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        LogUtile.setDlog("IconTitle带属性的");
    }
    
    //初始化
    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        isTextBgColor = AlmostNexusSettingsHelper.getDesktopTextBgColor(context);
        mPaint.setColor(isTextBgColor);//背景颜色
        
        final float density = getContext().getResources().getDisplayMetrics().density;
        // At density 2 the radius is 12 px, the horizontal padding 10 px and the vertical padding
        // 2 px.
        mCornerRadius = mCustomCornerRadius  * density;
        mPaddingH = PADDING_H * density;
        mPaddingV = PADDING_V * density;
    }
    
    //重写父类的onDraw() 方法
    @Override
    protected void onDraw(Canvas canvas) {
        if(isDrawBg){//如果要画背景的话
            final Layout layout = getLayout();
            final int l = getCompoundPaddingLeft();
            final int t = getExtendedPaddingTop();
        
            // Only the first text line is measured, so a multi-line title gets a box around its
            // first line alone. The left edge subtracts the scaled padding and then adds back the
            // unscaled 5, which leaves 5 px of margin at density 2. The right edge is capped at
            // the view's width plus its horizontal scroll.
            mRect.set(
                        l + layout.getLineLeft(0) - mPaddingH + PADDING_H,//左边再加5像素
                        layout.getLineTop(0) + t - mPaddingV,
                        Math.min(l + layout.getLineRight(0) + mPaddingH, getScrollX() + getRight() - getLeft()),//Math.min(), min()--返回两个参数中最小的一个。
                        layout.getLineBottom(0) + t + mPaddingV);
            
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        }
        super.onDraw(canvas);
    }
    
    public boolean isDrawBg() {
        return isDrawBg;
    }
    //是否画背景
    public void setDrawBg(boolean isDrawBg) {
        this.isDrawBg = isDrawBg;
    }

    public int getIsTextBgColor() {
        return isTextBgColor;
    }

    public void setIsTextBgColor(int isTextBgColor) {
        this.isTextBgColor = isTextBgColor;
        mPaint.setColor(this.isTextBgColor);
        invalidate();//更新
    }
    
    
}
