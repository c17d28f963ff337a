/*
 * Draws a launcher icon and its label entirely on the canvas, with no child views. The constructor
 * reads styled attributes, and init sets up the paints and default drawables. onMeasure computes
 * mIconRect and mTextRect in one of two ways: in fixed mode it uses the measure spec sizes, and in
 * auto-size mode it fits the chosen drawable's aspect ratio into the space left over. onDraw lays
 * out the background, icon and foreground layers only while mSizeChanged is set. That flag is
 * raised by onSizeChanged and by the icon setters and cleared at the end of each onDraw. draw()
 * paints the state-driven selector mBgDrawable beneath everything else, and parseText2 splits the
 * label into at most two lines to fit mTextWidth.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.welnotro.launcher.R;

public class IconTextView2 extends View {
	private static final String TAG = "IconTextView";
	private Paint mPaint;
	private String mText;
	private RectF mRect;
	private Drawable mIconDrawable;
	private int mWidth;
	private int mHeight;
	private int mTextWidth;
	private int mTextHeight;
	private boolean mShowText;
	private boolean mSingleLine;
	private float mTextSize;

	private Paint mTextBgPaint;
	
	private int mOffsetY;
	
	private static final float CORNER_RADIUS = 4.0f;
	private float mCornerRadius = CORNER_RADIUS;
	private boolean mAutoSize;
	private Drawable mBgDrawable;

	private RectF mTextRect;
	
	private int mIconWidthMax;
	private int mIconWidth;
	private int mIconHeightMax;
	private int mIconHeight;
	private Rect mIconRect;
	
	private int mLineSpacing;
	private int mIconTextMargin;
	private int mIconPadding;
	private int mPaddingOfIconBg;
	private boolean mTextHCenter;
	private Drawable mIconBgDrawable;
	private Drawable mIconFgDrawable;
	private boolean mSizeChanged;
	private boolean mShowTextShadow;
	private boolean mTextVCenter;
	/**
	 * Defaults are assigned first so that both the attribute path and the null-attrs path start
	 * from the same padding, margin and spacing values.
	 */
	public IconTextView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIconPadding = 5;
		mPaddingOfIconBg = 8;
		mLineSpacing = 3;
		mIconTextMargin = 3;
		mTextHCenter = true;
		mShowTextShadow = true;
		if (attrs != null) {
			
			final TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.IIconTextView, 0, 0);
			// Attributes are read by their index in the styleable array, so reordering that
			// declaration changes which value lands in which field.
			mShowText = a.getBoolean(0, true);
			mSingleLine = a
					.getBoolean(1, true);
			int defIconSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
			Log.d(TAG, "size=" + defIconSize);
			mIconWidth = a.getDimensionPixelSize(5, defIconSize);
			mIconHeight = a.getDimensionPixelSize(6, defIconSize);
			mShowTextShadow = a.getBoolean(2, true);
			
			mLineSpacing = a.getDimensionPixelSize(3, 3);
			
			mTextVCenter = a.getBoolean(4, false);
			mAutoSize = a.getBoolean(7, false);
			a.recycle();
		} else {
			mIconWidth = mIconHeight = (int) getResources().getDimension(android.R.dimen.app_icon_size);
		}
		init();
	}

	public IconTextView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconTextView2(Context context) {
		this(context, null);
	}

	private void init() {
		mRect = new RectF();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.WHITE);
		// Initial text size scales with icon width; a 48px icon gives about 13.7px text until
		// setTextSize replaces it.
		mPaint.setTextSize(mIconWidth / 3.5f);

		mTextBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextBgPaint.setColor(Color.parseColor("#7f090002"));
		
		// A placeholder icon is drawn until setIconDrawable replaces it.
		mIconDrawable = getResources().getDrawable(R.drawable.app_dialer);
		mBgDrawable = getResources().getDrawable(R.drawable.shortcut_selector);
		// The callback lets the selector's state animations invalidate this view, paired with
		// verifyDrawable below.
		mBgDrawable.setCallback(this);
		
	}
	
	/**
	 * The replacement keeps the old drawable's bounds so it draws at the right size before the
	 * next size change refreshes them.
	 */
	public void setBackgroundDrawable(Drawable d) {
		if (mBgDrawable != null) {
            mBgDrawable.setCallback(null);
            unscheduleDrawable(mBgDrawable);
            if (d != null) {
                d.setBounds(mBgDrawable.getBounds());
            }
        }

        mBgDrawable = d;
        
        invalidate();
		
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		Log.d(TAG, "w=" + widthSize + ",h=" + heightSize);
		
		// Both rects are created once and then reused by every later measure.
		if(mTextRect == null){
			mTextRect = new RectF();
			mIconRect = new Rect();
		}
		
		if (mAutoSize) {
			// In auto-size mode the text is measured before the icon because the icon's maximum
			// height subtracts mTextHeight.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			mWidth = getMeasuredWidth();
			mHeight = getMeasuredHeight();
			measureTextRect();
			measureIconRect();
		}else{
			// Fixed mode takes the spec sizes whatever their mode, so an AT_MOST or UNSPECIFIED
			// spec is used as a literal size.
			mWidth = widthSize;
			mHeight = heightSize;
			
			if (mShowText) {
				if (!mSingleLine) {
					// Two-line height is twice the font height plus mLineSpacing; single-line is
					// descent minus ascent.
					mTextHeight = (int) ((mPaint.descent() - mPaint.ascent()) * 2 + mLineSpacing);
				} else {
					mTextHeight = (int) (mPaint.descent() - mPaint.ascent());
				}
			}else{
				mTextWidth = 0;
				mTextHeight = 0;
			}
			
			if (mShowText) {
				// Text width is the icon width plus mIconPadding on each side, e.g. 48 + 2*5 = 58.
				mTextWidth = mIconWidth + mIconPadding * 2; 
			}
			
			setMeasuredDimension(mWidth, mHeight);

			// mOffsetY is read only by the first bounds call for the icon background in onDraw.
			mOffsetY = (mHeight - mIconHeight - mTextHeight - mIconTextMargin) / 2;
		}
		
		// Icon and text are centred as one block; e.g. 100x120, icon 48, margin 3 and text height
		// 16 give icon 26,26 to 74,74 and text 21,77 to 79,93.
		int left = (mWidth - mIconWidth)/2;
		int top = (mHeight - mIconHeight - mIconTextMargin - mTextHeight)/2 ;
		mIconRect.set(left, top, left + mIconWidth, top + mIconHeight);
		left = left - mIconPadding;
		top = top + mIconHeight + mIconTextMargin;
		mTextRect.set(left, top, left + mTextWidth, top + mTextHeight);
	}
	
	private void measureTextRect(){
		if (mShowText) {
			if (!mSingleLine) {
				mTextHeight = (int) ((mPaint.descent() - mPaint.ascent())*2 + mLineSpacing);
			} else {
				mTextHeight = (int) (mPaint.descent() - mPaint.ascent());
			}
			mTextWidth = mWidth - getPaddingLeft() - getPaddingRight();
		}else{
			mTextHeight = 0;
			mTextWidth = 0;
		}
	}
	
	private void measureIconRect(){
		// Available icon area: mIconHeightMax loses padding, text height and margin, while
		// mIconWidthMax subtracts mIconPadding*2 twice.
		mIconHeightMax = mHeight - mTextHeight - mIconTextMargin - getPaddingBottom() - getPaddingTop() - mIconPadding * 2;
		mIconWidthMax = mWidth - getPaddingLeft() - getPaddingRight() - mIconPadding * 2 - mIconPadding * 2;  
		Drawable drawable = null;
		if (mIconBgDrawable != null) {
			//有背景
			drawable = mIconBgDrawable;
		} else if (mIconDrawable != null) {
			//无背景则一定要有icon
			drawable = mIconDrawable;
		} else if (mIconFgDrawable != null) {
			//都没有则尽量用前景
			drawable = mIconFgDrawable;
		}
		
		if (drawable != null) {
			int height = drawable.getIntrinsicHeight();
			int width = drawable.getIntrinsicWidth();
			// Aspect fit example: a 64x32 drawable (ratio 2) in an 80x60 area (ratio 1.33) is
			// width-bound, giving 80x40.
			float ratio = (float)width / height;
			float ratioMax = (float)mIconWidthMax / mIconHeightMax;
			if (ratio >= ratioMax) {
				//以最大可用宽度为准
				width = mIconWidthMax;
				height = (int) ((float)width  / ratio);
			}else{
				//ratio < ratioMax
				//以最大可用高度为准
				height = mIconHeightMax;
				width = (int) (height * ratio);
			}
			mIconWidth = width;
			mIconHeight = height;
		} else {
			// With no drawable at all, the icon becomes a square as wide as the available width.
			mIconWidth = mIconHeight = mIconWidthMax;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		long start = SystemClock.currentThreadTimeMillis();
		
		int leftPadding = getPaddingLeft();
		
		Drawable iconBgDrawable = mIconBgDrawable;
		Drawable iconDrawable = mIconDrawable;
		int iconPadding = mIconPadding; 
		
		if (iconBgDrawable != null) {
			// Without mSizeChanged the bounds from the previous draw are reused; of these two
			// calls the mIconRect one is the one that takes effect.
			if (mSizeChanged) {
				//大小变化时才需计算
				iconBgDrawable.setBounds(leftPadding + iconPadding, mOffsetY, leftPadding + iconPadding + mIconWidth, mOffsetY + mIconHeight);
				iconBgDrawable.setBounds(mIconRect);
			}
			iconBgDrawable.draw(canvas);
		}
		
		if (iconDrawable != null) {
			if (mSizeChanged) {
				//大小变化时才需计算
				if (iconBgDrawable != null) {
					
					// Example: a 48x48 background with padding 8 and a 32x16 icon (ratio 2 >= 1)
					// gives a 32x16 icon starting 16px below the background top.
					int padding = mPaddingOfIconBg;
					//计算放在背景里
					int height = iconDrawable.getIntrinsicHeight();
					int width = iconDrawable.getIntrinsicWidth();
					float iconRatio = (float)width / height;
					
					//iconBgDrawable一定是矩形
					Rect r = iconBgDrawable.getBounds();
					float bgWidth = r.width();
					float bgHeight = r.height();
					float bgRatio = bgWidth / bgHeight;
					if (iconRatio >= bgRatio) {
						//以背景宽为准
						width = (int)(bgWidth - padding * 2);
						height = (int) ((float)width  / iconRatio);
						
						int top = (int) (r.top + (bgHeight - height) / 2);
						
						iconDrawable.setBounds(r.left + padding, top, r.left + padding + width, top + height);
						
					}else{
						//iconRatio < bgRatio
						//以背景高为准
						height = (int)(bgHeight - padding * 2);
						width = (int) (height * iconRatio);
						
						int left = (int) (r.left + (bgWidth - width) / 2);
						iconDrawable.setBounds(left, r.top + padding, left + width, r.top + padding + height);
					}
					Log.d(TAG, iconDrawable.getBounds().toShortString());
					
				}else{
					iconDrawable.setBounds(mIconRect);
				}
			}
			iconDrawable.draw(canvas);
		}
		
		Drawable iconFgDrawable = mIconFgDrawable;
		if (iconFgDrawable != null) {
			if (mSizeChanged) {
				//大小变化时才需计算
				if (iconBgDrawable != null) {
					// The foreground matches the background if there is one, otherwise the icon,
					// otherwise mIconRect.
					iconFgDrawable.setBounds(iconBgDrawable.getBounds());
				}else if(iconDrawable != null) {
					iconFgDrawable.setBounds(iconDrawable.getBounds());
				}else{
					iconFgDrawable.setBounds(mIconRect);
				}
			}
			iconFgDrawable.draw(canvas);
		}
		
		if (mShowText && mShowTextShadow) {
			// The shadow rectangle is drawn whenever text is shown with shadow enabled, even
			// before any text is set.
			canvas.drawRoundRect(mTextRect, mCornerRadius, mCornerRadius, mTextBgPaint);
		}
		
		if (mShowText && mText != null) {
			// Text is drawn only once mText is set; parseText2 fails on null.
			String[] lines = parseText2(mText);
			
			int top = (int) mTextRect.top;
			
			if (mSingleLine) {
				if (mTextHCenter) {
					String s = lines[0];
					float textWidth = mPaint.measureText(s);
					// Subtracting ascent (which is negative) puts the top of the glyphs at the top
					// of the text rect.
					canvas.drawText(s , mWidth / 2 - textWidth / 2,
							top - mPaint.ascent(), mPaint);
				}else{
					canvas.drawText(lines[0] , getPaddingLeft(),
							top - mPaint.ascent(), mPaint);
				}
			}else{
				//不限单行
				
				if (lines.length == 2) {
					//两行
					float offsetL1 = 0;
					if (mTextHCenter) {
						offsetL1 = mWidth / 2 - mPaint.measureText(lines[0]) / 2;
					} else {
						offsetL1 = getPaddingLeft();
					}
					
					float offsetH1 = top - mPaint.ascent();
					canvas.drawText(lines[0], offsetL1,
							offsetH1, mPaint);
					
					float offsetL2 = 0;
					// The second line is always centred, whatever mTextHCenter says.
					offsetL2 = mWidth / 2 - mPaint.measureText(lines[1]) / 2;
					// The second baseline sits one ascent plus mLineSpacing below the first.
					float offsetH2 = mLineSpacing + offsetH1 - mPaint.ascent();
					
					canvas.drawText(lines[1], offsetL2,
							offsetH2, mPaint);	
				}else {
					//一行
					float offsetL = 0;
					if (mTextHCenter) {
						offsetL = mWidth / 2 - mPaint.measureText(lines[0]) / 2;
					} else {
						offsetL = getPaddingLeft();
					}
					float offsetH = 0;
					if (mTextVCenter) {
						// Vertical centring places the baseline at the middle of the text area.
						offsetH = mTextHeight / 2 + top;
					} else {
						// Without vertical centring the single line sits below mIconHeightMax in
						// auto-size mode, and at the top of the text area otherwise.
						offsetH = (mAutoSize ? mIconHeightMax + mIconTextMargin : top) - mPaint.ascent();
					}
					canvas.drawText(lines[0] , offsetL,
							offsetH, mPaint);
				}
			}
		}
		// Clearing the flag here means draw() must set the background bounds before super.draw
		// reaches onDraw.
		mSizeChanged = false;
		Log.d(TAG, "" + (SystemClock.currentThreadTimeMillis() - start));
	}
	
	/**
	 * Estimates the line count as total width over mTextWidth, capped at 2, and breaks at the last
	 * space before a proportional index; e.g. width 116 over 58 gives tmp 2, so a 20-character
	 * text breaks near index 10.
	 */
	private String[] parseText(String text){
		float textWidth = mPaint.measureText(text);
		float tmp = textWidth / mTextWidth; 
		int lineCount = (int) Math.min(2, 1 + tmp);
		int length = text.length();
		int maxLength = length;
		if (lineCount == 2) {
			maxLength = (int) (maxLength / tmp);
		}
		String[] result = null;
		if (!mSingleLine) {
			//不限制单行 
			if (lineCount == 2) {
				int last = text.lastIndexOf(" ", maxLength);
				int spacePosition = maxLength;
				if (last != -1) {
					//存在一个空格
					spacePosition = last;
				}
				result = new String[2];
				result[0] = text.substring(0, spacePosition);
				
				if (last != -1) {
					//存在一个空格
					spacePosition++;
				}
				
				// The second line is capped at twice the break position or the end of the text,
				// whichever is smaller.
				int maxLength2 = Math.min(length, spacePosition + spacePosition);
				result[1] = text.substring(spacePosition, maxLength2);
			}else{
				//只有一行
				result = new String[] { text };
			}
		} else {
			result = new String[1];
			result[0] = text.substring(0, maxLength - 1) + "..";
		}
		return result;
	}
	
	private String[] parseText2(String text){
		int length = text.length();
		float[] widths = new float[length];
		// Per-character advances let the break be found exactly instead of estimated from the
		// total width.
		mPaint.getTextWidths(text, widths);
		int maxWidth = mTextWidth;
		int index = 0;
		float sum = 0;
		boolean hasBreak = false;
		for (int i = 0; i < length; i++) {
			sum += widths[i];
			if (sum > maxWidth) {
				// Example: 20 characters of 10px with mTextWidth 58 overflow at i=5, so the first
				// line is the first 5 characters.
				index = i;
				hasBreak = true;
				break;
			}
		}
		
		String[] result = null; 
		if (!hasBreak) {
			//只有一行
			result = new String[] { text };
		}else {
			if (!mSingleLine) {
				//不限单行 
				int index2 = index;
				sum = 0;
				hasBreak = false;
				// The second scan starts after the overflowing character, which is still included
				// in line two; in the example it overflows at i=11, so line two is characters 5 to
				// 8 plus "..".
				for (int i =index + 1; i < length; i++) {
					sum += widths[i];
					if (sum > maxWidth) {
						index2 = i - 1;
						hasBreak = true;
						break;
					}
				}
				if (!hasBreak) {
					result = new String[] { text.substring(0, index) , text.substring(index)};
				}else{
					index2 = index2 - 1;
					result = new String[] { text.substring(0, index) , text.substring(index, index2) + ".." };
				}
			} else {
				// Single-line overflow keeps the characters before the one prior to the break and
				// appends "..".
				result = new String[] { text.substring(0, Math.max(0, index - 1)) + ".." };
			}
		}
		return result;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// The flag is raised only on a real change, so repeated layouts at the same size keep the
		// cached bounds.
		if(oldw != w || oldh != h) {
			mSizeChanged = true;
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Without this the selector's invalidate requests would be ignored.
		return who == mBgDrawable || super.verifyDrawable(who);
	}
	
	@Override
	protected void drawableStateChanged() {
		Drawable d = mBgDrawable;
        if (d != null && d.isStateful()) {
            // Pushes pressed and focused state into the selector so it shows the matching state.
            d.setState(getDrawableState());
        }
        super.drawableStateChanged();
	}
	
	@Override
	public void draw(Canvas canvas) {

		final Drawable background = mBgDrawable;
		if (background != null) {

			final int scrollX = getScrollX();
			final int scrollY = getScrollY();
			
			if(mSizeChanged){
				// Bounds are refreshed here before super.draw runs onDraw, which is where
				// mSizeChanged is cleared.
				background.setBounds(0, 0, getRight() - getLeft(), getBottom() - getTop());
			}

			if ((scrollX | scrollY) == 0) {
				background.draw(canvas);
			} else {
				// Translating by the scroll offset keeps the background fixed to the view's bounds
				// while its content scrolls.
				canvas.translate(scrollX, scrollY);
				background.draw(canvas);
				canvas.translate(-scrollX, -scrollY);
			}
		}
		
		super.draw(canvas);
	}
	

	public Drawable getIconDrawable() {
		return mIconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.mIconDrawable = iconDrawable;
		// Setting the flag gives the new drawable fresh bounds on the next draw; otherwise it
		// would keep whatever bounds it already had.
		mSizeChanged = true;
		invalidate();
	}
	
	public void setIconResource(int resid) {
		setIconDrawable(getResources().getDrawable(resid));
	}
	
	public void setIconBitmap(Bitmap b) {
		setIconDrawable(new BitmapDrawable(b));
	}

	public CharSequence getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
		// A hidden label skips the redraw; the text is still stored for when it is shown.
		if (mShowText) {
			invalidate();
		}
	}
	
	public void setText(CharSequence text) {
		// Styled text is drawn as its plain characters.
		setText(text == null ? null : text.toString());
	}
	
	public void setShowText(boolean show) {
		// Neither this nor setSingleLine requests a layout, so text rects change only at the next
		// measure.
		this.mShowText = show;
	}

	public float getTextSize() {
		return mTextSize;
	}

	public void setTextSize(float size) {
		this.mTextSize = size;
		mPaint.setTextSize(size);
		// A new size changes the font metrics behind mTextHeight, so a new measure is requested
		// rather than just a redraw.
		requestLayout();
	}
	
	public void setTextColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public boolean isSingleLine() {
		return mSingleLine;
	}

	public void setSingleLine(boolean singleLine) {
		this.mSingleLine = singleLine;
	}

	public int getTextHeight() {
		return mTextHeight;
	}
	
	public void setIconBgDrawable(Drawable d) {
		mIconBgDrawable = d;
		// In auto-size mode the choice of drawable that sizes the icon is made in measure, so it
		// follows the layers present at the last measure.
		mSizeChanged = true;
		
		invalidate();
	}
	
	public void setIconFgDrawable(Drawable d) {
		mIconFgDrawable = d;
		mSizeChanged = true;
		
		invalidate();
	}
	
	public void setIconBgAndFg(Drawable iconBg, Drawable iconFg) {
		mIconBgDrawable = iconBg;
		mIconFgDrawable = iconFg;
		mSizeChanged = true;
		
		invalidate();
	}

}
