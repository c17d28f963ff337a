/*
 * Draws a launcher icon with a caption under it as one custom view with no child views. onMeasure
 * works out the icon and caption rectangles from padding, icon size and font metrics. onDraw then
 * layers an optional base bitmap, the icon, an optional mask and a caption of at most two lines,
 * optionally on a rounded translucent bubble. setText and setIconAndText clear the cached line
 * split and set mTextInvalidate, so the next draw re-splits the text and recomputes the bubble. A
 * background drawable held outside View's own background is fitted to the icon and text area after
 * a size change and drawn in draw() before the content.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.welnotro.launcher.common.Utilities;

import java.util.ArrayList;

public class IconTextView4 extends View implements IIconTextView{

	/**
	 * Icon edge length in raw pixels, not scaled by density; onMeasure sizes the view and both
	 * rectangles from it.
	 */
	private int mIconSize = 72;
	/**
	 * Inset on every side of the icon, applied only when a base or mask bitmap is present so the
	 * icon sits inside that frame.
	 */
	private int mIconPadding;
	private int mIconTextMargin;
	/**
	 * Space added on each side of the icon; the caption area is wider than the icon by twice this.
	 */
	private int mIconExtraPadding;

	/**
	 * parseText never yields more than two lines, so 1 gives one truncated line and any larger
	 * value uses the multi-line drawing branches; it also scales the measured text height.
	 */
	private int mMaxLines = 1;
	private int mLineSpacing;
	private int mBubblePaddingHorizontal;
	private int mBubulePaddingVertical;

	private boolean mShowText = true;	
	private boolean mTextHCenter = true;	
	private boolean mTextVCenter = false;
	/**
	 * When true the caption sits on a rounded bubble and wraps 2 × mBubblePaddingHorizontal
	 * narrower.
	 */
	private boolean mShowTextShadow = true;

	private Bitmap mIconBitmap;
	private Bitmap mBaseBitmap;
	private Bitmap mMaskBitmap;

	private CharSequence mText;

	private TextPaint mTextPaint;
	private Paint mTextBgPaint;
	/**
	 * Cached result of parseText; null means the caption is split again on the next draw.
	 */
	private StringEntry[] mStringEntrys;

	private Rect mIconRect;
	/**
	 * Inset icon rectangle, reused on each draw instead of allocating one.
	 */
	private Rect mIconRect2;
	private RectF mTextRect;
	/**
	 * Bubble behind the caption, recomputed only while mTextInvalidate is set and reused on later
	 * draws.
	 */
	private RectF mBubbleRect;

	private float mCornerRadius = 12.0f;
	/**
	 * Set by onSizeChanged and cleared in draw() once the background bounds are refitted.
	 */
	private boolean mSizeChanged;
	private static final float CORNER_RADIUS = 12.0f;
	private Drawable mBackgroundDrawable;
	/**
	 * True from a text change until the next draw that shows text.
	 */
	private boolean mTextInvalidate;

	private int mWidth;
	private int mHeight;
	/**
	 * Measured caption height, used to center a lone line vertically when mTextVCenter is set.
	 */
	private int mTextHeight;

	/**
	 * One caption line and its measured pixel width, which onDraw uses to center it.
	 */
	private static final class StringEntry {
		CharSequence charSequence;
		float width;
	}
	public IconTextView4(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initIconTextView();
	}

	public IconTextView4(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconTextView4(Context context) {
		super(context);
		initIconTextView();
	}

	/**
	 * Builds the reusable rectangles and paints and converts dp sizes to pixels by multiplying by
	 * density and truncating, so at density 1.5 the 5 dp icon padding becomes 7 px.
	 */
	private void initIconTextView() {        
		mIconRect = new Rect();
		mIconRect2 = new Rect();

		mTextRect = new RectF();
		mBubbleRect = new RectF();

		float dens = Utilities.getDensity(getContext());

		mTextPaint = new TextPaint();
		mTextPaint.setColor(0xFFFFFFFF);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(13 * dens);
		mTextPaint.setShadowLayer(4, 0, 2, 0xDD000000);

		mTextBgPaint = new Paint(); 
		mTextBgPaint.setAntiAlias(true);
		mTextBgPaint.setColor(Color.parseColor("#B2191919"));

		mIconTextMargin = (int) (6 * dens);
		mIconExtraPadding = (int) (12 * dens);
		mIconPadding = (int) (5 * dens);
		mLineSpacing = (int) (2 * dens);
		mBubblePaddingHorizontal = (int) (5 * dens);
		mBubulePaddingVertical = (int) (2 * dens);
	}

	/**
	 * Sizes the view and fills mIconRect and mTextRect, which onDraw and draw() read without
	 * recomputing them.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int measureW = MeasureSpec.getSize(widthMeasureSpec);
		final int measureWMode = MeasureSpec.getMode(widthMeasureSpec);
		final int measureH = MeasureSpec.getSize(heightMeasureSpec);
		final int measureHMode = MeasureSpec.getMode(heightMeasureSpec);

		int w, h;
		int wPadd, hPadd;
		int textHeight;

		wPadd = getPaddingLeft() + getPaddingRight();
		hPadd = getPaddingTop() + getPaddingBottom();

		// With the caption hidden, neither the margin nor the text height counts, so the view
		// shrinks to the icon.
		final int iconTextMargin = mShowText ? mIconTextMargin : 0;

		// Preferred width, e.g. at density 2 with no padding 72 + 24·2 = 120 px.
		w = mIconSize + (mIconExtraPadding * 2) + wPadd;

		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		// Room for mMaxLines lines plus leading between them, truncated to int; e.g. ascent −24,
		// descent 6 and leading 2 give 2·30 + 1·2 = 62 px for two lines.
		textHeight = (int)(mShowText ? mMaxLines * (fontMetrics.descent - fontMetrics.ascent) +
				(mMaxLines - 1) * fontMetrics.leading : 0);

		h = mIconSize + iconTextMargin + textHeight + hPadd;
		// AT_MOST wraps to the preferred width, so the icon starts after the left padding; other
		// modes center it, e.g. a 72 px icon in 200 px starts at 64.
		if(measureWMode == MeasureSpec.AT_MOST){
			mIconRect.left = getPaddingLeft() + mIconExtraPadding;
			mIconRect.right = mIconRect.left + mIconSize;
		}else{
			mIconRect.left = (measureW - mIconSize) / 2;
			mIconRect.right = mIconRect.left + mIconSize;
		}
		mTextRect.left = mIconRect.left - mIconExtraPadding;
		mTextRect.right = mIconRect.right + mIconExtraPadding;

		// Only an exact height centers the icon-and-text block below the top padding, e.g. 250 px
		// with a 118 px block puts the icon top at 66 + paddingTop.
		if(measureHMode != MeasureSpec.EXACTLY){    		    		
			mIconRect.top = getPaddingTop();				
			mIconRect.bottom = mIconRect.top + mIconSize;
		}else{
			mIconRect.top = ((measureH - h) / 2) + getPaddingTop();
			mIconRect.bottom = mIconRect.top + mIconSize;
		}

		mTextRect.top = mIconRect.bottom + iconTextMargin;
		mTextRect.bottom = mTextRect.top + textHeight;

		// Reports the preferred size only where the spec allows: width under AT_MOST, height under
		// any mode but EXACTLY.
		setMeasuredDimension(measureWMode == MeasureSpec.AT_MOST ? w : measureW, measureHMode != MeasureSpec.EXACTLY ? h : measureH);

		mHeight = h;
		mWidth = w;
		mTextHeight = textHeight;
	}  
	
	private String[] parseText2(CharSequence text, int textWidth, TextPaint paint){
				
		ArrayList<StringEntry> stringEntries = new ArrayList<StringEntry>();
		int len = text.length();
		float widths[] = new float[len];
		paint.getTextWidths(text, 0, len, widths);
		
		float w = 0;
		boolean is_first_break = false;
		int first_break_position = 0;
		
		for (int i=0;i<len;i++){
			w += widths[i];
			if(w > textWidth){
				is_first_break = true;
				first_break_position = i;
				break;
			}
		}
		
		//first_break_position 是第一行的截断位置
		if(is_first_break){
			//是否是单行文本
			if(mMaxLines == 1){
				StringEntry s1 = new StringEntry();
				s1.charSequence = text.subSequence(0, first_break_position);
				s1.width = paint.measureText(s1.charSequence, 0, s1.charSequence.length());
				stringEntries.add(s1);
				return null;
			}else{
				is_first_break = false;
				
				//从截断位置之后重新累加宽度，查看剩余文本是否还会超出
				w = 0;
				for (int i=first_break_position+1;i<len;i++){
					w += widths[i];
					if(w > textWidth){
						is_first_break = true;
						break;
					}
				}
				
				if(!is_first_break){
					CharSequence firstString = text.subSequence(0, first_break_position);
					CharSequence secondString = text.subSequence(first_break_position, -1);
					
					//检查第一行文本有没有空格
					int spacePosition1 = firstString.toString().lastIndexOf(' ');
					if(spacePosition1 != -1 && spacePosition1 != first_break_position){
						//检查第二行文本有没有空格
						secondString.toString().indexOf(' ');
					}
				}
				
				StringEntry s1 = new StringEntry();
				s1.charSequence = text.subSequence(0, first_break_position);
				s1.width = paint.measureText(s1.charSequence, 0, s1.charSequence.length());
				stringEntries.add(s1);
				
				StringEntry s2 = new StringEntry();
				s2.charSequence = text.subSequence(first_break_position, -1);
				s2.width = paint.measureText(s2.charSequence, 0, s2.charSequence.length());
				stringEntries.add(s2);
			}
			
		}else{
			StringEntry s1 = new StringEntry();
			s1.charSequence = text;
			s1.width = paint.measureText(s1.charSequence, 0, s1.charSequence.length());
			stringEntries.add(s1);
		}
		
		return null;
		
	}
	
	
	/**
	 * Splits text into at most two lines that fit textWidth; characters beyond the second line are
	 * dropped without an ellipsis. E.g. ten 12 px characters in 100 px give lines of 8 (96 px) and
	 * 2 (24 px). Null text returns null; empty text gives one empty line of width 0.
	 */
	private static StringEntry[] parseText(CharSequence text, int textWidth, TextPaint paint) {
		if (text == null) {
			return null;
		}
		
		float[] mMeasuredWidth = new float[1];
		mMeasuredWidth[0] = 0;
		int end = text.length();
		// measure the length of the text before putting it to StringEntry.
		int mMaxWidth = paint.breakText(text,0,end,true,textWidth,mMeasuredWidth);
		// mMaxWidth is the count of characters that fit, and their width is in slot 0.
		if(mMaxWidth < end){
			StringEntry[] mStringEntrys = new StringEntry[2];
			mStringEntrys[0] = new StringEntry();
			mStringEntrys[1] = new StringEntry();

			mStringEntrys[0].width = mMeasuredWidth[0];
			mStringEntrys[0].charSequence = text.subSequence(0, mMaxWidth); 

			// Reuses the width array; the first line's width was already copied out above.
			int mMaxWidth2 = paint.breakText(text,mMaxWidth,end,true,textWidth,mMeasuredWidth);
			mStringEntrys[1].width = mMeasuredWidth[0];
			mStringEntrys[1].charSequence = text.subSequence(mMaxWidth, mMaxWidth + mMaxWidth2);
			return mStringEntrys;
		}else{
			StringEntry[] mStringEntrys = new StringEntry[1];
			mStringEntrys[0] = new StringEntry();

			mStringEntrys[0].width = mMeasuredWidth[0];
			mStringEntrys[0].charSequence = text;
			return mStringEntrys;
		}

	}

	/**
	 * Expects onMeasure to have filled mIconRect and mTextRect; drawing order gives the layering
	 * of base, icon, mask, then caption.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		int textWidth;
		
		// Thread CPU time for the log at the end; the filter below smooths bitmaps, which are
		// scaled into rectangles with null paints.
		long sss = SystemClock.currentThreadTimeMillis();
		// draw icon
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
		final boolean drawPadding = mBaseBitmap != null || mMaskBitmap != null;

		if(mBaseBitmap != null){
			canvas.drawBitmap(mBaseBitmap ,null, mIconRect, null);
		}
        
		if (mIconBitmap != null) {
			if (drawPadding) {
				mIconRect2.set(mIconRect.left + mIconPadding, mIconRect.top + mIconPadding, mIconRect.right - mIconPadding, mIconRect.bottom - mIconPadding);
				canvas.drawBitmap(mIconBitmap, null, mIconRect2, null);
			} else {
				canvas.drawBitmap(mIconBitmap, null, mIconRect, null);
			}
		}

		if(mMaskBitmap != null){
			canvas.drawBitmap(mMaskBitmap ,null, mIconRect, null);
		} 
		if (mShowText) {	 
			if(mShowTextShadow){
				// Lines wrap narrower so the bubble's horizontal padding fits inside the text
				// area.
				textWidth = (int)mTextRect.width() - 2 * mBubblePaddingHorizontal;
			}else{
				textWidth = (int)mTextRect.width();
			}
			// Splits once per text change; when mText is null the result stays null and no caption
			// is drawn.
			if(mStringEntrys == null){
				mStringEntrys = parseText(mText, textWidth, mTextPaint);
			}
			StringEntry[] strings = mStringEntrys != null ? mStringEntrys : parseText(mText, textWidth, mTextPaint);
			if (strings != null) { 
				int offset = (int) mTextRect.top;
				int left = mShowTextShadow ? ((int)mTextRect.left) + mBubblePaddingHorizontal : (int)mTextRect.left;
				
				// A centered line starts at left + hSizeUnit − width/2, e.g. 100 px wrap and a 60
				// px line give left + 20.
				int hSizeUnit = textWidth / 2;
				
				if(mMaxLines == 1){
					// The single line's measured width; with mMaxLines 1 only the first line is
					// drawn, even if the text was split.
					float textHeight = strings[0].width;
					float textX = mTextHCenter ? hSizeUnit - textHeight / 2.0f + left : left;
					// ascent() is negative, so the baseline lands one ascent below the top and the
					// glyph tops sit at mTextRect.top.
					float textY = offset - mTextPaint.ascent();
					
					if(mShowText && mShowTextShadow){
						if(mTextInvalidate){
							// The bubble hugs the line horizontally and spans the full text-area
							// height plus vertical padding.
							mBubbleRect.set(textX - mBubblePaddingHorizontal, offset - mBubulePaddingVertical, textX+textHeight+mBubblePaddingHorizontal, offset + mTextRect.height()+ mBubulePaddingVertical);
						}
						canvas.drawRoundRect(mBubbleRect, mCornerRadius, mCornerRadius, mTextBgPaint);
					}                    
					
					canvas.drawText(strings[0].charSequence, 0, strings[0].charSequence.length(), textX, textY, mTextPaint);
				}else if (strings.length == 2) {
					if(mShowText && mShowTextShadow){
						if(mTextInvalidate){
							mBubbleRect.set(mTextRect.left - mBubblePaddingHorizontal, mTextRect.top - mBubulePaddingVertical, mTextRect.right, mTextRect.bottom + mBubulePaddingVertical);
						}
						canvas.drawRoundRect(mBubbleRect, mCornerRadius, mCornerRadius, mTextBgPaint);
					}
					
					float textX = mTextHCenter ? hSizeUnit - strings[0].width / 2.0f + left : left;
					float textY = offset - mTextPaint.ascent();
					
					canvas.drawText(strings[0].charSequence, 0, strings[0].charSequence.length(), textX, textY, mTextPaint); 

					textX =  hSizeUnit - strings[1].width / 2.0f + left;
					// The second baseline sits one ascent plus mLineSpacing below the first.
					textY = mLineSpacing + textY - mTextPaint.ascent();
					
					canvas.drawText(strings[1].charSequence, 0, strings[1].charSequence.length(), textX, textY, mTextPaint);
				}else{
					
					float textX = mTextHCenter ? hSizeUnit - strings[0].width / 2.0f + left : left;
					// Reached when mMaxLines is above 1 but the text fit on one line; mTextVCenter
					// puts the baseline at half the measured text height, using integer division.
					float textY = mTextVCenter ? mTextHeight / 2 + offset : offset - mTextPaint.ascent();
					canvas.drawText(strings[0].charSequence, 0, strings[0].charSequence.length(), textX, textY, mTextPaint);
				}
			}  
			// Later draws reuse mBubbleRect until the text changes again.
			mTextInvalidate = false;
		}  
		super.onDraw(canvas);
		Log.d("cwy", ""+(SystemClock.currentThreadTimeMillis() - sss));
	}
	
	/**
	 * Takes effect at the next measure pass; no layout or redraw is requested.
	 */
	public void setIconSize(int mIconSize) {
	
		this.mIconSize = mIconSize;
	}
	public void setIconPadding(int padding){
		mIconPadding = padding;
	}

	/**
	 * Replaces all three bitmaps and the text in one step; postInvalidate lets this be called from
	 * a non-UI thread.
	 */
	public void setIconAndText(String text, Bitmap iconBitmap,Bitmap baseBitmap,Bitmap maskBitmap){		
		mIconBitmap = iconBitmap;
		mBaseBitmap = baseBitmap;
		mMaskBitmap = maskBitmap;
		mText = text;
		mStringEntrys = null;
		mTextInvalidate = true;

		postInvalidate();
	}
	public void setBitmaps(Bitmap iconBitmap,Bitmap baseBitmap,Bitmap maskBitmap){		
		mIconBitmap = iconBitmap;
		mBaseBitmap = baseBitmap;
		mMaskBitmap = maskBitmap;
		postInvalidate();
	}

	public void setIconBitmap(Bitmap iconBitmap){
		mIconBitmap = iconBitmap;
		postInvalidate();
	}

	public void setBaseBitmap(Bitmap baseBitmap){
		mBaseBitmap = baseBitmap;
		postInvalidate();
	}

	public void setMaskBitmap(Bitmap maskBitmap){
		mMaskBitmap = maskBitmap;
		postInvalidate();
	}
	
	public void setTextEx(String text){
		mText = text;
		mTextInvalidate = true;
	}
	
	@Override
	public void setText(CharSequence text) {
		mText = text;
		mStringEntrys = null;
		mTextInvalidate = true;
		postInvalidate();
	}

	@Override
	public void setTextSize(float size) {
		mTextPaint.setTextSize(size);
		postInvalidate();
	}
	
	/**
	 * Changes the measured text height and the drawing branch, but requests no layout or redraw.
	 */
	public void setMaxLines(int maxLines){
		mMaxLines = maxLines;
	}

	public void setShowText(boolean showText) {
		mShowText = showText;
	}
	/**
	 * Keeps the drawable in mBackgroundDrawable instead of handing it to View; the old one is
	 * detached and unscheduled, and its bounds carry over so the new one draws in place at once.
	 */
	@Override
	public void setBackgroundDrawable(Drawable d) {
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setCallback(null);
			unscheduleDrawable(mBackgroundDrawable);
			if (d != null) {
				d.setBounds(mBackgroundDrawable.getBounds());
			}
			mBackgroundDrawable = null;
		}
		mBackgroundDrawable = d;
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setCallback(this);
		}
		postInvalidate();
	}
	/**
	 * Lets the held background invalidate and schedule through this view, since View itself does
	 * not know about it.
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mBackgroundDrawable || super.verifyDrawable(who);
	}
	@Override
	protected void drawableStateChanged() {
		Drawable d = mBackgroundDrawable;
		// Forwards pressed and focused state so a stateful selector shows feedback.
		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
		}
		super.drawableStateChanged();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The drawable stops invalidating this view while detached; onAttachedToWindow restores
		// the callback.
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setCallback(null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        // The first layout counts as a change because the old size is 0.
        if (w != oldw || h != oldh) {
            mSizeChanged = true;
        }
	} 
	@Override
	public void draw(Canvas canvas) {
		final Drawable background = mBackgroundDrawable;
		if (background != null) {
			final int scrollX = getScrollX();
			final int scrollY = getScrollY();
			if (mSizeChanged) {
				final Rect iconRegion = mIconRect;
				final RectF textRegion = mTextRect;
				// Bounds span the text area's width and run from the top padding above the icon to
				// the bottom padding below the text.
				background.setBounds((int) textRegion.left, iconRegion.top - getPaddingTop(),
						(int) textRegion.right, (int) textRegion.bottom + getPaddingBottom());
				mSizeChanged = false;
			}
			// Translating by the scroll offset keeps the background at the view's bounds while
			// scrolled content moves; the zero check skips both translates.
			if ((scrollX | scrollY) == 0) {
				background.draw(canvas);
			} else {
				canvas.translate(scrollX, scrollY);
				background.draw(canvas);
				canvas.translate(-scrollX, -scrollY);
			}
		}
		super.draw(canvas);
	}
	
	/**
	 * Accepts only a BitmapDrawable; any other type fails the cast.
	 */
	@Override
	public void setIconDrawable(Drawable drawable) {
		setIconBitmap(((BitmapDrawable)drawable).getBitmap());
	}
	
	@Override
	public Drawable getIconDrawable() {
		return null;
	}
	@Override
	public void setTextBgColor(int color) {
		
	}
	@Override
	public void setTextColor(int color) {
		
	}
	@Override
	public void setTextBg(String color) {
		
	}
	@Override
	public void setInEdit(boolean bool) {
		
	}
	@Override
	public boolean isInEdit() {
		return false;
	}
	@Override
	public void setTextFucColor(int resid) {
	
	}
	@Override
	public void setTextVisiblely(boolean bool) {
		
	}
	@Override
	public void setDeleteDrawable(Drawable drawable) {
		
	}
	/**
	 * The selector becomes the held background, so state changes reach it through
	 * drawableStateChanged.
	 */
	@Override
	public void setSelector(Drawable drawable) {
		setBackgroundDrawable(drawable);
	}
	@Override
	public void setOnDeleteClickListener(OnDeleteClickListener listener) {
		
	}
}
