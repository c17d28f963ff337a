/*
 * Adapter for a grid of subclass cells, each showing a name and a total. The row count is padded
 * up to the next multiple of 3, so the last grid line is always full. Padding cells are disabled
 * and get no text, and cells alternate between two backgrounds by position parity.
 */
package com.welnotro.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.store.model.ResourceSubclass;

import java.util.List;

/**
 * 分类适配器
 */
public class ClassVolAdapter extends BaseAdapter {

	private List<ResourceSubclass> list;
	private Context mContext;
	private int pos = 0;

	/**
	 * Only real entries are clickable; the padding cells added by the constructor return false
	 * here.
	 */
	public boolean isEnabled(int position) {
		return position < list.size();
	}

	public ClassVolAdapter(Context context, List<ResourceSubclass> list) {
		
		this.list = list;
		// Rounds the count up to a multiple of 3: 4 items give 4 % 3 = 1, so pos = 6; 5 items give
		// 5 % 3 = 2, so pos = 6; 6 items stay 6.
		switch (list.size() % 3) {
		case 0:
			pos = list.size();
			break;
		case 1:
			pos = list.size() + 2;
			break;
		case 2:
			pos = list.size() + 1;
			break;
		}
		
		mContext = context;

	}

	public int getCount() {
		return pos;
	}

	public Object getItem(int position) {

		return 0;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View convertView;
		convertView = view;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.vol_item, null);
		}
		TextView className = (TextView) convertView
				.findViewById(R.id.className);
		TextView numTotal = (TextView) convertView.findViewById(R.id.numTotal);
		// Padding positions skip this block, so they show whatever the inflated layout holds.
		if (position < list.size() ) {
				className.setText(list.get(position).getClassName());
				numTotal.setText(list.get(position).getTotal() + "");
		}	
		

		// Even positions get the first background and odd positions the second, padding cells
		// included.
		switch (position % 2) {
		case 0:
			convertView.setBackgroundResource(R.drawable.vol_item_bg1);
			break;
		case 1:
			convertView.setBackgroundResource(R.drawable.vol_item_bg2);
			break;
		}
		return convertView;
	}

}
