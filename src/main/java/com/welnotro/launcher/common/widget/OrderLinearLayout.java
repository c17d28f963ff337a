/*
 * Draws its first two children in swapped order, so child 0 is painted over child 1.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class OrderLinearLayout extends LinearLayout{

	public OrderLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	public OrderLinearLayout(Context context) {
		super(context);
		setChildrenDrawingOrderEnabled(true);
	}

	/**
	 * Maps draw steps 0 and 1 to children 1 and 0; any other step keeps its index. Expects at
	 * least two children.
	 */
	protected int getChildDrawingOrder(int childCount, int i) {
		int index = i;
		if(i == 0){
			index = 1;
		}else if(i == 1){
			index = 0;
		}else if(i == 2){
			index = 2;
		}		
		return index;
		
	}

}
