/*
 * A TabHost subclass that only passes the context and XML attributes to its parent, so layouts can
 * name it while it behaves exactly like TabHost.
 */
package com.welnotro.store.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * 商店主界面的TabHost
 */
public class MyTabhost extends TabHost {

	public MyTabhost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
