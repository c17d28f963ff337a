/*
 * Supplies a list view with a fixed set of seven launcher widget entries, each pairing a label and
 * icon with an integer action code. getView inflates or reuses a row, fills in its name and icon,
 * and wires its button so a tap passes the row's action code to
 * Launcher.getInstance().addBrWidget. When that call returns true, the activity passed to the
 * constructor is finished, which closes the picker.
 */
package com.welnotro.appwidgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;

import java.util.ArrayList;

/**
 * 插件列表的适配器
 */
public class BRWidgetAdapter extends BaseAdapter {

	// 保存内容项目的类

	public class ListItem {

		public final String text;
		public final Drawable image;
		public final int actionTag;

		/**
		 * A resource id of -1 means no icon, so image stays null and the row's icon background is
		 * cleared when it is bound.
		 */
		public ListItem(Resources res, String text, int resource, int action) {
			this.text = text;
			if (resource != -1)
				this.image = res.getDrawable(resource);
			else
				this.image = null;

			this.actionTag = action;
		}
	}

	private Context mContext;
	private Activity widgetManagerActivity;
	private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();

	/**
	 * <br>
	 * 功能简述:初始数据<br>
	 * @param context
	 * @param activity
	 */
	public BRWidgetAdapter(Context context, Activity activity) {
		mContext = context;
		widgetManagerActivity = activity;
		// 添加插件项
		Resources res = mContext.getResources();
		// Rows appear in insertion order, not sorted by action code: 2003 shows first and 2001
		// third.
		mItems.add(new ListItem(res, "秀一键清理", R.drawable.ic_brwidget_cacheclean,
				2003));
		mItems.add(new ListItem(res, "秀一键开关", R.drawable.ic_brwidget_switcher,
				2004));
		mItems.add(new ListItem(res, "秀时钟插件", R.drawable.ic_brwidget_clock,
				2001));
		mItems.add(new ListItem(res, "秀搜索插件", R.drawable.ic_search,
				2002));
		mItems.add(new ListItem(res, "秀精品推荐小插件", R.drawable.ic_sadver,
				2005));
		mItems.add(new ListItem(res, "秀每日推荐", R.drawable.ic_badver,
				2006));
		mItems.add(new ListItem(res, "天气通插件", R.drawable.ic_weather,
				2007));
		
	}

	// 返回数据长度
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids can simply be positions because the list is only filled in the constructor and never
		// changes afterwards.
		return position;
	}

	// 显示视图
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 获取当前项
		final ListItem item = (ListItem) getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.widgetitem_layout, parent, false);
		}

		TextView textView = (TextView) convertView
				.findViewById(R.id.txt_widgetname);
		ImageView imgicon = (ImageView) convertView
				.findViewById(R.id.img_widgeticon);

		textView.setTag(item);
		textView.setText(item.text);
		imgicon.setBackgroundDrawable(item.image);
		Button btn_add = (Button)convertView.findViewById(R.id.btn_usewidget);
		// A new listener is set on every bind, so a recycled row's button acts on the item it now
		// shows rather than the one it was first created for.
		btn_add.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(Launcher.getInstance().addBrWidget(item.actionTag)){
					widgetManagerActivity.finish();
				}
				
			}
		});
		
		return convertView;
	}

}
