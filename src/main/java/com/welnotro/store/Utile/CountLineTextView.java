/*
 * A TextView that calls a registered listener after every layout pass, passing itself and the
 * integer given at registration, so the caller can read values that only exist once the text has
 * been measured and placed.
 */
package com.welnotro.store.Utile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountLineTextView extends TextView  {

	
	
	public CountLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CountLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
    
      
        
	}

	public CountLineTextView(Context context){
		super(context);
		
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// With no listener this behaves like a plain TextView; with one, the callback runs on
		// every layout, whether or not changed is true.
		if(countListener!=null ){
			
			countListener.onCount(this,this.type);
		}
		
	}
	
	CountListener countListener;
	int type;
	public interface CountListener{
		public void onCount(TextView tv,int type);
	}
	public void setCountListener(CountListener countListener,int type ) {
		this.countListener = countListener;
		this.type=type;
	}
}
