/*
 * A ListView subclass that only passes the context and XML attributes to its parent, so layouts
 * can name it while it behaves exactly like ListView.
 */
package com.welnotro.store.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 专题和搜索结果的列表
 */
public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
