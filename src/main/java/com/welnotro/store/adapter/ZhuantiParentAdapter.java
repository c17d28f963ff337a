/*
 * List-adapter base like StoreAdapter but holding Zhuanti items, with its own static mPicCache.
 * Subclasses build rows and handle loader messages; this class orders cached ids newest first for
 * eviction, tracks pending ImageLoader jobs by id and forwards Handler messages.
 */
package com.welnotro.store.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.welnotro.store.model.Zhuanti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ZhuantiParentAdapter extends BaseAdapter {
	
	protected List<Zhuanti> mResources;

	protected LayoutInflater mInflater;

	protected Context mContext;

	protected static final int MAX_BITMAP = 12;

	protected List<Integer> mIconIds;

	protected HashMap<Integer, ImageLoader> mWorkers;

	/**
	 * One map for all ZhuantiParentAdapter instances, separate from the caches of the other
	 * adapter bases.
	 */
	public static HashMap<Integer, Bitmap> mPicCache = new HashMap<Integer, Bitmap>();

	protected WorkerPool mWorkerPool;

	protected AbsListView mListView;

	public ZhuantiParentAdapter(Context context, List<Zhuanti> resources) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mResources = resources;
		mIconIds = new ArrayList<Integer>();
		mWorkers = new HashMap<Integer, ImageLoader>();
	}

	/**
	 * Bound at construction to the creating thread's Looper; every message is handed to the
	 * subclass without filtering.
	 */
	protected Handler mImageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ZhuantiParentAdapter.this.handleMessage(msg);
		}
	};

	public abstract void handleMessage(Message msg);

	public abstract View getViewImpl(int position, View convertView,
			ViewGroup parent);

	public void setWorkerPool(WorkerPool workerPool) {
		mWorkerPool = workerPool;
	}

	/**
	 * On a hit the id is moved to position 0 of mIconIds; on a miss null is returned and the order
	 * is left unchanged.
	 */
	protected Bitmap getBitmap(int id){
		Bitmap bitmap = null;
		Integer integerId = new Integer(id);
		bitmap = mPicCache.get(integerId);
		if (bitmap != null) {
			mIconIds.remove(integerId);
			mIconIds.add(0, integerId);
		}
		return bitmap;
	}
	
	/**
	 * When mIconIds holds more than MAX_BITMAP ids, every id past index MAX_BITMAP - 1 is removed
	 * together with its bitmap. Example: 15 ids give delIndex 3, removing indexes 14, 13 and 12,
	 * leaving 12 before the new id goes to the front.
	 */
	protected void addBitmap(int id, Bitmap bitmap){
		Integer integerId = new Integer(id);
		int size = mIconIds.size();
		if (size > MAX_BITMAP) {
			int delIndex = size - MAX_BITMAP;
			for (int i = delIndex - 1; i >= 0; i--) {
				Integer delId = mIconIds.remove(i + MAX_BITMAP);
				mPicCache.remove(delId);
			}
		}
		mIconIds.add(0, integerId);
		mPicCache.put(integerId, bitmap);
	}
	public int getCount() {
		return mResources.size();
	}

	public Object getItem(int position) {
		return mResources.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewImpl(position, convertView, parent);
	}

	/**
	 * A missing entry is ignored; otherwise the job is cancelled through the pool and forgotten.
	 */
	protected void removeWorker(int id) {
		ImageLoader worker = mWorkers.get(id);
		if (worker != null) {
			mWorkerPool.remove(worker);
			mWorkers.remove(id);
		}
	}
}
