/*
 * Builds each item's view once and reuses it from a map keyed by the item, so a view follows its
 * item when items move. getView calls the subclass's innerGetView only on a cache miss; remove
 * drops that item's view, and clearViewCache empties the whole cache.
 */
package com.welnotro.launcher.common.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * 适配器抽象类，提供视图缓存机制
 * 
 * 注：慎重使用缓存机制，数据状态修改时务必调用<i>clearViewCache()</i>方法清空缓存
 */
public abstract class SlidingAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Keyed by the item's equals and hashCode, so equal items share one cached view.
	 */
	private HashMap<T, View> mViewCache = new HashMap<T, View>();
	private List<T> mItems;

	public SlidingAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public SlidingAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public SlidingAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		mItems = objects;
	}

	public SlidingAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public SlidingAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
		mItems = objects;
	}

	public SlidingAdapter(Context context, int textViewResourceId, T[] objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * 移动指定数据
	 * 
	 * @param newIndex
	 *            新的索引值
	 */
	public void moveItem(Object item, int newIndex) {
		super.remove((T) item);
		// Only the list constructors set mItems, so moving needs one of them; the removal above
		// bypasses the cache, so the moved item keeps its view.
		mItems.add(newIndex, (T) item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// On a hit, convertView is ignored and the stored view is returned.
		View view = mViewCache.get(getItem(position));
		if (view == null) {
			view = innerGetView(position, convertView, parent);
			mViewCache.put(getItem(position), view);
		}
		// Clears any animation left on a reused cached view before it is shown again.
		view.clearAnimation();
		return view;
	}

	public abstract View innerGetView(int position, View convertView, ViewGroup parent);

	@Override
	public void remove(T object) {
		super.remove(object);
		mViewCache.remove(object);
	}

	@Override
	public void setNotifyOnChange(boolean notifyOnChange) {
		// The argument is ignored, so automatic notification is always off.
		super.setNotifyOnChange(false);
	}

	public void clearViewCache() {
		mViewCache.clear();
	}

}
