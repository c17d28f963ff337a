package com.welnotro.launcher.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Array adapter that keeps one cached view per item instead of recycling views,
 * and never notifies automatically on change.
 */
public abstract class BaseSlidingAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Set only by the List constructors. With an array constructor it stays null and moveItem
	 * throws.
	 */
	private List<T> mItems;
	public BaseSlidingAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public BaseSlidingAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public BaseSlidingAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		mItems = objects;
	}

	public BaseSlidingAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public BaseSlidingAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
		mItems = objects;
	}

	public BaseSlidingAdapter(Context context, int textViewResourceId, T[] objects) {
		super(context, textViewResourceId, objects);
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 * moves item in list
	 * @param o item to move
	 * @param to new position
	 */
	public void moveItem(Object o, int to) {
		// super.remove is used so the item's cached view is kept when it moves. The list stored in
		// mItems must be the same list the adapter displays, or the item will not reappear.
		super.remove((T)o);
		mItems.add(to, (T) o);
	}

	/**
	 * Cache of views, one per item
	 */
	private HashMap<T, View> mViewCache = new HashMap<T, View>();

	/**
	 * wrapper getting view with inner caching views
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are cached by item, so items equal under equals() share one view. A convertView is
		// never handed to innerGetView, since it is already cached for another item.
		View v = mViewCache.get(getItem(position));
		if (v == null) {
			v = innerGetView(position, null, parent);
			mViewCache.put(getItem(position), v);
		}
		v.clearAnimation(); // drop any animation left on the cached view
		Log.d("SlidingAdapter", v.toString()); 
		return v;
	}

	/**
	 * removes element and its view from cache
	 */
	@Override
	public void remove(T object) {
		super.remove(object);
		// Dropping the cached view means a re-added item gets a fresh view.
		mViewCache.remove(object);
	}

	// automatic notification is always turned off, whatever is passed
	@Override
	public void setNotifyOnChange(boolean val) {
		super.setNotifyOnChange(false);
	}

	/**
	 * creates the view for an item; called by "getView" when it is not cached yet
	 * @param position item position
	 * @param convertView old view to reuse, if any
	 * @param parent parent view
	 * @return the new view
	 */
	public abstract View innerGetView(int position, View convertView, ViewGroup parent);
}
