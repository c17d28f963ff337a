/*
 * Hosts an inflated TextView (child 0), which shows the icon as its top compound drawable, and an
 * ImageView delete button (child 1). Icon and delete drawables set before inflation are kept in
 * fields and applied in onFinishInflate. The text, colour and size setters use mTextView directly,
 * so they need inflation to have run first. Height comes from the drawer item height setting
 * rather than from the children. The delete button is shown only in edit mode, and a click on it
 * is passed to the delete listener with this layout as argument.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.launcher.config.AlmostNexusSettingsHelper;

public class IconTextLayout extends ViewGroup implements IIconTextView,View.OnClickListener{
	protected TextView mTextView;
    protected ImageView mDeleteButton;
    private OnDeleteClickListener mDeleteClickListener;
    private Drawable mDeleteDrawable;
    private Drawable mIconDrawable;
    
    /**
     * Drawer item height read during onMeasure and reused by onLayout as the text view's height,
     * so layout depends on a prior measure pass.
     */
    private int mIconTextHeight;

	public IconTextLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
    }

    public IconTextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextLayout(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Relies on the child order in the inflated XML; any other order or child type fails these
        // casts.
        mTextView = (TextView) getChildAt(0);
        mTextView.setCompoundDrawablesWithIntrinsicBounds(null, mIconDrawable, null, null);
        mDeleteButton = (ImageView) getChildAt(1);
        mDeleteButton.setImageDrawable(mDeleteDrawable);
        mDeleteButton.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button counted in onMeasure while edit mode is off.
        mDeleteButton.setVisibility(View.INVISIBLE);
        // Clears the ViewGroup default of skipping onDraw for this view.
        setWillNotDraw(false);
        requestDisallowInterceptTouchEvent(false);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
        final int count = getChildCount();
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

            	measureChildren(widthMeasureSpec, heightMeasureSpec);

                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }
        
        mIconTextHeight = AlmostNexusSettingsHelper.getDrawerItemHeight(getContext());
        
        maxWidth += getPaddingLeft() + getPaddingRight();
        // Child heights are discarded here; e.g. an item height of 96 with 4px top and bottom
        // padding asks for 104, then resolveSize fits that to the parent spec.
        maxHeight = mIconTextHeight + getPaddingTop() + getPaddingBottom();
        
        // Report our final dimensions.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));

    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        
        final int textWidth = mTextView.getMeasuredWidth();
        final int textHeight = mIconTextHeight;
        
        final int deleteWidth = mDeleteButton.getMeasuredWidth();
        final int deleteHeight = mDeleteButton.getMeasuredHeight();
        
        // Center the text both horizontally and vertically
        int left = (width - textWidth) / 2;
        // Example: a 100x120 box, text width 60 and item height 100 give the text the rectangle
        // 20,10 to 80,110.
        int top = (height - textHeight) / 2;
        int right = left + textWidth;
        int bottom = top + textHeight;
        
        mTextView.layout(left, top, right, bottom);
        
        // The button sits in the text's top-right corner, so a 24px wide button spans x 56 to 80
        // in the example above.
        mDeleteButton.layout(right - deleteWidth, top, right, top + deleteHeight);
    }

    @Override
	public void setInEdit(boolean inEdit) {
    	if(inEdit){
    		mDeleteButton.setVisibility(View.VISIBLE);
    	}else{
    		mDeleteButton.setVisibility(View.INVISIBLE);
    	}
	}

	@Override
	public boolean isInEdit() {
		return false;
	}

	@Override
	public void setIconDrawable(Drawable iconDrawable) {
		if(mTextView != null){
			mTextView.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
		}
		mIconDrawable = iconDrawable;
	}
	
	@Override
	public void setDeleteDrawable(Drawable drawable) {
		if(mDeleteButton != null){
			// After inflation the drawable becomes the button's background; before inflation it is
			// kept and applied as the image in onFinishInflate.
			mDeleteButton.setBackgroundDrawable(drawable);
		}
		
		this.mDeleteDrawable = drawable;
	}

	@Override
	public void setSelector(Drawable acticeDrawable) {

	}

	@Override
	public void setTextBgColor(int bgColor) {

	}

	@Override
	public void setText(CharSequence text) {
		mTextView.setText(text);
	}

	@Override
	public void setTextColor(int color) {
		mTextView.setTextColor(color);
	}

	@Override
	public void setTextBg(String path) {

	}

	@Override
	public void setTextVisiblely(boolean isShow) {
		// Hiding only clears the text, and showing again restores nothing, so the caller must set
		// the text again.
		if(!isShow){
			mTextView.setText("");
		}
	}

	@Override
	public void setTextSize(float fontTextSize) {
		mTextView.setTextSize(fontTextSize);
	}

	@Override
	public void setTextFucColor(int color) {
		
	}

	@Override
	public void onClick(View v) {
		if (v == mDeleteButton) {
			// The listener receives this layout, not the button, so the handler can tell which
			// item asked for deletion.
			mDeleteClickListener.onDeleteClick(this);	
			
			Log.d("cwy_view","selected="+v.isSelected()+",pressed="+v.isPressed()+",focused="+v.isFocused() );
		}
	}

	@Override
	public void setOnDeleteClickListener(OnDeleteClickListener dListener) {
		mDeleteClickListener = dListener;
	}
 
	@Override
	public Drawable getIconDrawable() {
		return mIconDrawable;
	}
	
	/**
	 * Empty override so the pressed state of this layout is not passed down to the text view or
	 * the delete button.
	 */
	protected void dispatchSetPressed(boolean pressed) {
	}
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

}
